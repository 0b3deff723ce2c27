/*
 * Base for this app's dialog fragments. It builds a Dialog whose window background is a blurred
 * bitmap from General.blurBackground, or translucent black when that returns null. The requested
 * layout is placed inside a LinearLayout that dismisses the dialog on a touch-down outside the
 * content. clickLock is shared with subclasses' click listeners and reset on every resume, and
 * dismissal calls unlockClicks on a MeetActivity host.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class MeetDialog extends DialogFragment {

	protected final AtomicBoolean clickLock = new AtomicBoolean(false);
	
	/**
	 * Default form: no animation room, content centred.
	 */
	protected Dialog onCreateMeetDialog(Bundle savedInstanceState, @LayoutRes int layoutRes) {
		return onCreateMeetDialog(savedInstanceState, layoutRes, false, Gravity.CENTER);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity instanceof MeetActivity) {
			((MeetActivity) fragmentActivity).unlockClicks();
		}
		super.onDismiss(dialog);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		clickLock.set(false);
	}
	
	/**
	 * Builds the wrapped dialog; subclasses call it from onCreateDialog. When anim is true,
	 * clipping is turned off so that animated content can draw beyond its bounds. gravity places
	 * the content inside the full-window layout.
	 */
	protected Dialog onCreateMeetDialog(Bundle savedInstanceState, @LayoutRes int layoutRes, boolean anim, int gravity) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_BlueTitleDialog);
		Window window = dialog.getWindow();
		Bitmap blured = General.blurBackground(getActivity(), 4, 4F);
		Drawable background;
		if (blured != null) {
			background = new BitmapDrawable(getResources(), blured);
		} else {
			background = null;
		}
		// 0xa0000000 is black with partial alpha, used only when no blurred bitmap exists.
		window.setBackgroundDrawable(background != null ? background : new ColorDrawable(0xa0000000));

		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setGravity(gravity);
		if (anim) {
			mainLayout.setClipToPadding(false);
			mainLayout.setClipChildren(false);
		}
		// The layout is inflated with mainLayout as parent but not attached, so that its layout
		// params are resolved for a LinearLayout before addView.
		View content = dialog.getLayoutInflater().inflate(layoutRes, mainLayout, false);
		mainLayout.addView(content);
		// a touch outside the content dismisses the dialog
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
	                float x = event.getX();
	                float y = event.getY();
	                // Touch coordinates are relative to mainLayout, the same frame as the
	                // content's left, right, top and bottom, so the test finds taps outside the
	                // content box.
	                if (x < content.getLeft() || x > content.getRight() || y < content.getTop() || y > content.getBottom()) {
	  					dismissAllowingStateLoss();
	  					return true;
	                }
	            }
		        return false;
			}
			
		});
		dialog.setContentView(mainLayout);

		dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}
	
}
