/*
 * Shows a date picker that offers no day later than eighteen years before today and passes the
 * chosen date to a listener. setDate and setOnDateSetListener are called before the dialog is
 * shown. onCreateDialog builds the bound that onDateSet also uses to clamp the result.
 */
package com.talbevan.meet4u;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private Date date;
	private OnDateSetListener listener;
	private Calendar maxCalendar;
	
	public static interface OnDateSetListener {
		public void onDateSet(Date date);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int day;
		int month;
		int year;
		
		// With no preset date, the picker opens on today's month and day, twenty years back.
		if(date != null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			year -= 20;
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		
		// Kept in a field because onDateSet clamps against it.
		maxCalendar = Calendar.getInstance();
		maxCalendar.add(Calendar.YEAR, -18);
		
		DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);
		picker.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
		
		return picker;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// The month is zero-based, as the dialog passes it, and the time of day is the current
		// one. So a pick on the bound day made after time has passed lands after the bound and is
		// replaced by the bound itself.
		cal.set(year, month, day);
		if(cal.after(maxCalendar)) {
			cal.setTimeInMillis(maxCalendar.getTimeInMillis());
		}
		if(listener != null){
			listener.onDateSet(cal.getTime());
		}
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}
	
}
