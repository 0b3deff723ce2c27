/*
 * Asks whether to create a wish of a given type, showing the configured duration in the question
 * and in the timer view. "Yes" sends the add-wish command without waiting for a reply, stores a
 * local Wish ending that many hours after the server's current time, refreshes a WishesActivity if
 * that is the host, and closes the dialog. "No" only closes it.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.Wish;

import java.util.Date;

public class WishCreateDialog extends MeetDialog {
    private static final SerializableBundleParam<Wish.Type> FP_WISH_TYPE = new SerializableBundleParam("wishType");

    /**
     * Starts with an empty bundle, so setArguments(Wish.Type) has a bundle to write into; show()
     * relies on this order.
     */
    public WishCreateDialog() {
        setArguments(new Bundle());
    }

    public static void show(FragmentActivity activity, Wish.Type wishType) {
        final WishCreateDialog dlg = new WishCreateDialog();
        dlg.setArguments(wishType);
        dlg.show(activity.getSupportFragmentManager(), "wishCreate");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.wish_create_dialog);

        final Wish.Type wishType = FP_WISH_TYPE.get(getArguments());
        final Config config = MeetApp.getInstance().getSessionState().getConfig();
        // Without a config, the question text, the timer and the wish use a duration of 0.
        final int duration = (config != null) ?
                config.getWishDuration() : 0;

        final TextView question = FindView.id(dialog, R.id.question);
        question.setText(getString(R.string.wish_create_question, getString(wishType.getStringResId()), duration));

        final WishTimerView wishTimer = FindView.id(dialog, R.id.wish_timer);
        wishTimer.init(wishType, duration);

        final Button yesBtn = FindView.id(dialog, R.id.yes_btn);
        // Both buttons share clickLock through ClickLockListener.
        yesBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                final MeetActivity activity = (MeetActivity) getActivity();
                activity.disableWaitForNextCommand();
                // The empty listener ignores the reply, so the local state below is set without
                // waiting for the server.
                activity.backend.sendAddWishCommand(wishType, EmptyHttpCommandListener.getInstance());
                // A duration of 24 adds 24 × 3600000 = 86400000 ms to the server time.
                final SessionState sessionState = MeetApp.getInstance().getSessionState();
                // wish duration is given in hours
                sessionState.setWish(new Wish(wishType, new Date(sessionState.serverTimeNow() + duration * 3600000)));
                if (activity instanceof WishesActivity) {
                    ((WishesActivity)activity).updateState();
                }
                dismiss();
            }
        });

        final Button noBtn = FindView.id(dialog, R.id.no_btn);
        noBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * Writes into the bundle made by the constructor, so it must be called after construction and
     * before the dialog is shown.
     */
    public void setArguments(Wish.Type wishType) {
        FP_WISH_TYPE.put(getArguments(), wishType);
    }
}
