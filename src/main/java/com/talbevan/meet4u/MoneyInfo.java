/*
 * Binds the money button and points label inside a given view. findViews must run before
 * updateState, because it sets moneyView. The button opens MoneyActivity for the session user, or
 * only closes the menu drawer when MoneyActivity is already the current activity. clickLock is
 * supplied by the owner, so this button shares its click lock.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;

import java.util.concurrent.atomic.AtomicBoolean;

public class MoneyInfo {

	private TextView moneyView;
	private Button moneyButton;
	private AtomicBoolean clickLock;
	
	MoneyInfo(AtomicBoolean clickLock) {
		this.clickLock = clickLock;
	}
	
	public void findViews(View view) {
		moneyButton = FindView.id(view, R.id.money_btn);
	    moneyButton.setOnClickListener(new ClickLockListener(clickLock) {

			@Override
			public void onLockedClick(View clickedView) {
				Context context = clickedView.getContext();
				if (!hideIfCurrent(MoneyActivity.class)) {
					SessionState sessionState = MeetApp.getInstance().getSessionState();
					MoneyActivity.show(context, sessionState.getUser());
				}
			}
	    	
	    });
	    moneyView = FindView.id(view, R.id.money);
	}
	
	/**
	 * Compares the exact class, so subclasses do not match; there must be a current activity,
	 * because it is dereferenced without a check.
	 */
	public boolean hideIfCurrent(Class<?> activityClass) {
		MeetActivity activity = MeetApp.getInstance().getCurrentActivity();
		if (activity.getClass() == activityClass) {
			activity.hideMenuDrawer();
			return true;
		} else {
			return false;
		}
	}
	
	public void updateState() {
    	SessionState sessionState = MeetApp.getInstance().getSessionState();
		Resources res = moneyView.getResources();
		// Reads the points from the session each time, so calling again refreshes the label after
		// a change.
		String moneyText = res.getString(R.string.points, sessionState.getPoints());
		moneyView.setText(moneyText);
	}
	
}
