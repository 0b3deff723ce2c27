/*
 * Profile editing screen for the signed-in user. It shows name, birthday, height, status, location
 * and server-defined extended fields, and on pause sends what changed. onCreateView binds the
 * views and shows a loading state. onResume, or updateContact once a loaded user arrives, fills
 * the form and builds one controller per extended field. Each controller remembers the state first
 * shown and writes later edits into the user's extended values. onPause compares the form with the
 * user, updates the user and sends one edit command with null for every unchanged part.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talbevan.ClickTimeLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFragment extends Fragment implements ContactUpdatable {
	/**
	 * Used only to render the birthday label.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * One per extended field: hasChanges is asked first, and appendChanges adds that field's JSON
	 * entries only when it returns true.
	 */
	private interface FieldController {

        void appendChanges(JSONArray fields);

        boolean hasChanges();
    }
	
	private User user;
	private EditText nameEdit;
	private TextView birthdayView;
	private EditText heightEdit;
	private EditText statusEdit; 
	private View detailsGroup;
	private View loadingView;
	private View premiumView;
	private LinearLayout detailsTable;
	private TextView locationView;
	private AtomicBoolean clickLock; 

	/**
	 * Rebuilt by updateExtraDetails; while it is still null, onPause sends no extended changes.
	 */
	private List<FieldController> controllers;
	/**
	 * The birthday shown in the form, set from the user or from the picker and compared with the
	 * user's birthday on pause.
	 */
	private Date birthday;
	/**
	 * The single detail left expanded by the header listener.
	 */
	private ExpandableDetailView lastOpenedDetail;
	private Button addPhotoButton;

	/**
	 * Acts as an accordion: tapping the open detail toggles it, and tapping another shrinks the
	 * previous one and expands the new one; each header's tag is its own detail view.
	 */
	private View.OnClickListener openDetailListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag instanceof ExpandableDetailView){
				if(tag == lastOpenedDetail){
					if(lastOpenedDetail.isExpanded()){
						lastOpenedDetail.shrink();
					} else {
						lastOpenedDetail.expand();
					}
				} else {
					if(lastOpenedDetail != null){
						lastOpenedDetail.shrink();
					}
					lastOpenedDetail = (ExpandableDetailView) tag;
					lastOpenedDetail.expand();
				}
			}
		}
	};

	public EditFragment() {
		clickLock = new AtomicBoolean(false);
	}

	private void updateExtraDetails() {
		if(getActivity() == null){
			return;
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Fields with no values are skipped, and a field that is not a check, combo, text or
		// number kind gets no view and no controller.
		List<User.ExtendedField> details = user.getExtendedFields();
		
		controllers = new ArrayList<EditFragment.FieldController>();
		// Each call builds the fields afresh, e.g. when onResume and then updateContact both build them.
		detailsTable.removeAllViews();
		
		if(details != null){
			for (User.ExtendedField field : details) {
				List<User.ExtendedValue> values = field.getValues();
				if(values == null || values.size() == 0){
					continue;
				}

				boolean isOn = field.isOn();
				
				ExpandableDetailView detailView = (ExpandableDetailView) inflater.inflate(R.layout.detail, detailsTable, false);
				detailView.findViews();
				detailView.setCaption(field.getCaption());
				
				FieldController controller = null;
				View valueView = null;
				if(field.isCheck()){
					LinearLayout checksGroup = new LinearLayout(getActivity());
					checksGroup.setOrientation(LinearLayout.VERTICAL);
					valueView = checksGroup;
					CheckFieldController fieldController = new CheckFieldController(field);
					controller = fieldController;
					for (User.ExtendedValue state : values) {
						// The checked state is set before register attaches the listener, so the
						// starting state becomes the baseline without firing onCheckedChanged.
						CheckBox cb = (CheckBox)inflater.inflate(R.layout.detail_check, checksGroup, false);
						cb.setText(state.getValue());
						cb.setChecked(state.isOn());
						checksGroup.addView(cb);

						fieldController.register(cb, state);
					}
				} else if(field.isCombo()){
					RadioGroup group = new RadioGroup(getActivity());
					group.setOrientation(LinearLayout.VERTICAL);
					valueView = group;
					ComboFieldController fieldController = new ComboFieldController(field);
					controller = fieldController;
					for (User.ExtendedValue state : values) {
						RadioButton rb = (RadioButton)inflater.inflate(R.layout.detail_combo, group, false);
						// The button joins the group before it is checked, so the RadioGroup keeps
						// a single checked child.
						group.addView(rb);
						rb.setText(state.getValue());
						rb.setChecked(state.isOn());

						fieldController.register(rb, state);
					}
				} else if(field.isText()) {
					EditText editText = (EditText)inflater.inflate(R.layout.detail_edit, detailView, false);
					valueView = editText;
					TextFieldController fieldController = new TextFieldController(field);
					controller = fieldController;
					// Text is filled only for switched-on fields; register then takes the shown
					// text, empty or not, as the baseline, and always binds the first value.
					if(isOn){
						editText.setText(values.get(0).getValue());
					}
					fieldController.register(editText, values.get(0));
				} else if(field.isNumber()){
					EditText editText = (EditText)inflater.inflate(R.layout.detail_number, detailView, false);
					valueView = editText;
					TextFieldController fieldController = new TextFieldController(field);
					controller = fieldController;
					if(isOn){
						editText.setText(values.get(0).getValue());
					}
					fieldController.register(editText, values.get(0));
				}
				
				if(valueView != null && controller != null){
					controllers.add(controller);
					
					detailView.setValueView(valueView);
					detailView.setHeaderTag(detailView);
					detailView.setHeaderClickListener(openDetailListener);
					detailsTable.addView(detailView);
				}
			}
		}
	}
	
	private void updateInfo(){
		if(getActivity() == null){
			return;
		}
		
		// Height and birthday are written only when set, and status only when non-empty; e.g.
		// height 0 leaves the box as it was.
		String name = user.getName();
		nameEdit.setText(name);
		
		// Replaces any date picked but not yet saved.
		birthday = user.getBirthday();
		if(birthday != null) {
			birthdayView.setText(DATE_FORMATTER.format(birthday));
		}
		
		int height = user.getHeight();
		if(height > 0){
			heightEdit.setText(Integer.toString(height));
		}
		
		String status = user.getStatus();
		if(!TextUtils.isEmpty(status)){
			statusEdit.setText(status);
		}
		
		if(user.isPremium()) {
			premiumView.setVisibility(View.VISIBLE);
		} else {
			premiumView.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_fragment, container, false);
		
		MeetApp app = MeetApp.getInstance();
		final SessionState sessionState = app.getSessionState();
		// The session user fills the basic form at once; extended fields wait for onResume or
		// updateContact.
		user = sessionState.getUser();
		
		locationView = FindView.id(v, R.id.location);
		locationView.setText(user.getLocation());
		
		nameEdit = FindView.id(v, R.id.name_edit);
		
		statusEdit = FindView.id(v, R.id.status_edit);
		
		birthdayView = FindView.id(v, R.id.date_edit);
		// The picker opens on the form's current birthday and writes the choice only into the
		// form; saving happens on pause.
		birthdayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerFragment picker = new DatePickerFragment();
				picker.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
					
					@Override
					public void onDateSet(Date date) {
						birthday = date;
						birthdayView.setText(DATE_FORMATTER.format(birthday));
					}
				});
				picker.setDate(birthday);
				picker.show(EditFragment.this.getFragmentManager(), "datePicker");
			}
		});
		
		heightEdit = FindView.id(v, R.id.height_edit);
		
		addPhotoButton = FindView.id(v, R.id.add_photo_btn);
		addPhotoButton.setOnClickListener(new ClickTimeLockListener() {
			
			@Override
			public void onLockedClick(View v) {
				AddPhotoDialog.show(getActivity());
			}
		});
		
		loadingView = FindView.id(v, R.id.loading);
		detailsGroup = FindView.id(v, R.id.info_group);
		detailsTable = FindView.id(v, R.id.details_table);
		premiumView = FindView.id(v, R.id.premium);
		
		updateInfo();
		// Details stay hidden until onResume finds the user fully loaded or updateContact delivers
		// one.
		loadingView.setVisibility(View.VISIBLE);
		detailsGroup.setVisibility(View.GONE);
		
		return v;
	}

	@Override
	public void onPause() {
		// Each stays null when unchanged, so the edit command carries only changed values.
		String postName = null;
		Date postBirthday = null;
		Integer postHeight = null;
		String postStatus = null;
		String postExtendedFields = null;
		
		String newName = nameEdit.getText().toString();
		// The user object is updated as each change is found, so later comparisons start from what
		// was sent.
		if(!newName.equals(user.getName())){
			postName = newName;
			user.setName(postName);
		}
		
		// A null birthday is never sent.
		if(birthday != null && !birthday.equals(user.getBirthday())){
			postBirthday = birthday;
			user.setBirthday(postBirthday);
		}
		
		int newHeight;
		// Text that is not a number, empty text included, counts as 0; e.g. empty text with a
		// stored height of 0 is no change, while with a stored 170 it sends 0.
		try {
			newHeight = Integer.valueOf(heightEdit.getText().toString());
		} catch(NumberFormatException e) {
			newHeight = 0;
		}
		if(!((Integer)newHeight).equals(user.getHeight())){
			postHeight = newHeight;
			user.setHeight(postHeight);
		}
		
		String newStatus = statusEdit.getText().toString();
		// A missing status shows as empty text, which counts as unchanged.
		if(!newStatus.equals(user.getStatus() == null ? "" : user.getStatus())){
			postStatus = newStatus;
			user.setStatus(postStatus);
		}
		
		// Builds {"version": ..., "fields": [...]} from the extended version and the entries of
		// every changed controller; on a JSON error the extended part stays null.
		if(controllers != null){
			boolean needSend = false;
			JSONArray fieldsArray = new JSONArray();
			
			for (FieldController controller : controllers) {
				if(controller.hasChanges()){
					needSend = true;
					controller.appendChanges(fieldsArray);
				}
			}
			
			if(needSend){
				JSONObject changes = new JSONObject();
				try {
					changes.put("version", user.getExtendedVersion());
					changes.put("fields", fieldsArray);
					postExtendedFields = changes.toString();
				} catch (JSONException e) {
					Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
				}
			}
		}
		
		// The command goes out on every pause, even when every part is null; the host activity is
		// cast to MeetActivity.
		MeetActivity activity = (MeetActivity) getActivity();
		activity.disableWaitForNextCommand();
		activity.backend.sendEditProfileCommand(
				postName, 
				postBirthday,
				postHeight,
				postStatus,
				postExtendedFields,
				new BaseHttpCommandListener(activity));
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A user that is not fully loaded leaves the form waiting for updateContact.
		if(user.isFullyLoaded()){
			updateInfo();
			loadingView.setVisibility(View.GONE);
			detailsGroup.setVisibility(View.VISIBLE);
			updateExtraDetails();
		} else {
			loadingView.setVisibility(View.VISIBLE);
			detailsGroup.setVisibility(View.GONE);
		}
		clickLock.set(false);
	}

	@Override
	public void updateContact(User contact) {
		// Replaces the edited user, so the next onPause compares against this object.
		user = contact;
		
		updateInfo();
		loadingView.setVisibility(View.GONE);
		detailsGroup.setVisibility(View.VISIBLE);
		updateExtraDetails();
	}

	/**
	 * Handles a group of check boxes for one field and keeps each box's starting state, so only
	 * boxes whose state differs are sent.
	 */
	private static class CheckFieldController implements CompoundButton.OnCheckedChangeListener, FieldController {
		private final User.ExtendedField field;
		private final Map<CompoundButton, User.ExtendedValue> valuesByButton;
		private final Map<CompoundButton, Boolean> initialStates;

		private CheckFieldController(User.ExtendedField field) {
			valuesByButton = new HashMap<>();
			initialStates = new HashMap<>();
			this.field = field;
		}

		@Override
		public void appendChanges(JSONArray fieldsArray) {
			// Emits one entry per changed box with the field id, value id and new flag; HashMap
			// iteration gives no fixed entry order.
			for (Map.Entry<CompoundButton, Boolean> entry : initialStates.entrySet()) {
				CompoundButton button = entry.getKey();
				Boolean originalState = entry.getValue();
				User.ExtendedValue state = valuesByButton.get(button);
				boolean isOn = state.isOn();
				if(isOn == originalState.booleanValue()){
					continue;
				}
				JSONObject change = new JSONObject();
				try {
					change.put("name", field.getId());
					change.put("state", state.getId());
					change.put("on", isOn);
					fieldsArray.put(change);
				} catch (JSONException e) {
					Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
				}
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Writes the new state straight into the user's extended value, which hasChanges and
			// appendChanges then read.
			User.ExtendedValue state = valuesByButton.get(buttonView);
			state.setOn(isChecked);
		}

		public void register(CompoundButton button, User.ExtendedValue state) {
			button.setOnCheckedChangeListener(this);
			initialStates.put(button, Boolean.valueOf(state.isOn()));
			valuesByButton.put(button, state);
		}

		@Override
		public boolean hasChanges() {
			for (Map.Entry<CompoundButton, Boolean> entry : initialStates.entrySet()) {
				CompoundButton button = entry.getKey();
				Boolean originalState = entry.getValue();
				User.ExtendedValue state = valuesByButton.get(button);
				boolean isOn = state.isOn();
				if(isOn != originalState.booleanValue()){
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Tracks the selected value of a radio group by reference.
	 */
	private static class ComboFieldController implements CompoundButton.OnCheckedChangeListener, FieldController {
		private final User.ExtendedField field;
		private final Map<CompoundButton, User.ExtendedValue> valuesByButton;
		private User.ExtendedValue initialSelected;
		private User.ExtendedValue selected;

		private ComboFieldController(User.ExtendedField field) {
			valuesByButton = new HashMap<>();
			this.field = field;
		}
		
		/**
		 * Sends only the selected value. It is non-null here, because selected never goes back to
		 * null once set and hasChanges is true only when it differs from the starting value.
		 */
		public void appendChanges(JSONArray fieldsArray) {
			JSONObject change = new JSONObject();
			try {
				change.put("name", field.getId());
				change.put("state", selected.getId());
				fieldsArray.put(change);
			} catch (JSONException e) {
				Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
			}
		}

		/**
		 * The unchecked and the newly checked buttons both report here, so the old value is
		 * switched off and the new one becomes selected.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			User.ExtendedValue state = valuesByButton.get(buttonView);
			state.setOn(isChecked);
			if(isChecked){
				selected = state;
			}
		}

		public void register(CompoundButton button, User.ExtendedValue state) {
			button.setOnCheckedChangeListener(this);
			valuesByButton.put(button, state);
			if(state.isOn()){
				initialSelected = selected = state;
			}
		}

		public boolean hasChanges() {
			// A reference comparison, so choosing the starting value again counts as no change.
			return initialSelected != selected;
		}
		
	}
	
	/**
	 * Binds one text or number box to the field's first value.
	 */
	private static class TextFieldController implements FieldController, TextWatcher {
		private final User.ExtendedField field;
		private User.ExtendedValue value;
		private EditText editText;
		private String initialText;

		private TextFieldController(User.ExtendedField field) {
			this.field = field;
		}
		
		/**
		 * Sends the box's current text with the field id and value id.
		 */
		public void appendChanges(JSONArray fieldsArray) {
			JSONObject change = new JSONObject();
			try {
				change.put("name", field.getId());
				change.put("state", value.getId());
				change.put("value", editText.getText().toString());
				fieldsArray.put(change);
			} catch (JSONException e) {
				Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
			}
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		/**
		 * Keeps the user's extended value in step with every edit.
		 */
		public void afterTextChanged(Editable s) {
			value.setValue(s.toString());
		}

		/**
		 * Must run after the starting text is set, since that text becomes the baseline and
		 * setting it here would not fire the watcher.
		 */
		public void register(EditText editText, User.ExtendedValue state) {
			this.editText = editText;
			this.value = state;
			initialText = editText.getText().toString();
			editText.addTextChangedListener(this);
		}

		/**
		 * Compared with the text shown at registration, so typing the original text back counts as
		 * no change.
		 */
		public boolean hasChanges() {
			String text = editText.getText().toString();
			return !text.equals(initialText);
		}
		
	}
	
}
