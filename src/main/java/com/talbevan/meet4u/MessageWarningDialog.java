/*
 * Warning dialog shown before a chat message goes out. show stores the message in the fragment's
 * arguments. The OK button hands the message to the chat fragment tagged with
 * UserActivity.Tab.CHAT.name(), dismisses the dialog and records through
 * saveChatMessageEverSent(true). Each creation places the dialog randomly at the top, centre or
 * bottom of the screen.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.StringBundleParam;

import java.util.Random;

public class MessageWarningDialog extends MeetDialog {

	/**
	 * Seeded with the current time, so the vertical placement differs between runs.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	private static final StringBundleParam FP_MESSAGE = new StringBundleParam("message");
    private static final int[] VERTICAL_GRAVITIES = {
            Gravity.TOP,
            Gravity.CENTER_VERTICAL,
            Gravity.BOTTOM
    };

	/**
	 * Starts with an empty Bundle so that setArguments(String) has a bundle to write into; the
	 * framework re-creates the fragment through this constructor and restores its saved arguments.
	 */
	public MessageWarningDialog() {
		setArguments(new Bundle());
	}
	
	public static void show(FragmentActivity activity, String message) {
		MessageWarningDialog dialog = new MessageWarningDialog();
		dialog.setArguments(message);
		dialog.show(activity.getSupportFragmentManager(), "messageWarn");
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Picks one of three gravities and combines it with horizontal centring; index 2 gives
        // BOTTOM | CENTER_HORIZONTAL.
        int gravityIndex = random.nextInt(VERTICAL_GRAVITIES.length);
        int gravity = VERTICAL_GRAVITIES[gravityIndex] | Gravity.CENTER_HORIZONTAL;
		Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.message_warning_dialog, false, gravity);
		final String message = FP_MESSAGE.get(getArguments());
		Button okBtn = FindView.id(dialog, R.id.send_btn);
		okBtn.setOnClickListener(new ClickLockListener(clickLock) {

            @Override
            public void onLockedClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(UserActivity.Tab.CHAT.name());
                // If no ChatFragment is found under that tag, the message is not sent, but the
                // dialog is still dismissed and the flag is still saved.
                if (fragment instanceof ChatFragment) {
                    ((ChatFragment) fragment).applySendMessage(message);
                }
                MessageWarningDialog.this.dismiss();
                MeetApp.getInstance().saveChatMessageEverSent(true);
            }

        });
		return dialog;
	}
	
	/**
	 * Writes into the bundle created by the constructor, so it is valid only on an instance built
	 * that way.
	 */
	public void setArguments(String message) {
		FP_MESSAGE.put(getArguments(), message);
	}
	
}
