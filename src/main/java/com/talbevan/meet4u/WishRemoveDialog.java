/*
 * Asks whether to remove the current wish, using the wish-create layout with a remove question and
 * the wish's running timer. "Yes" sends the remove command without waiting for a reply, clears the
 * wish in session state, refreshes a WishesActivity if that is the host, and closes the dialog.
 * "No" only closes it.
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
import com.talbevan.android.meetserver.models.Wish;

public class WishRemoveDialog extends MeetDialog {
    private static final SerializableBundleParam<Wish> FP_WISH = new SerializableBundleParam("wish");

    /**
     * Starts with an empty bundle, so setArguments(Wish) can store the wish before show().
     */
    public WishRemoveDialog() {
        setArguments(new Bundle());
    }

    public static void show(FragmentActivity activity, Wish wish) {
        final WishRemoveDialog dlg = new WishRemoveDialog();
        dlg.setArguments(wish);
        dlg.show(activity.getSupportFragmentManager(), "wishRemove");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.wish_create_dialog);

        final Wish wish = FP_WISH.get(getArguments());

        final TextView question = FindView.id(dialog, R.id.question);
        question.setText(getString(R.string.wish_remove_question, getString(wish.getType().getStringResId())));

        final WishTimerView wishTimer = FindView.id(dialog, R.id.wish_timer);
        wishTimer.start(wish, MeetApp.getInstance().getSessionState());

        final Button yesBtn = FindView.id(dialog, R.id.yes_btn);
        yesBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                final MeetActivity activity = (MeetActivity) getActivity();
                activity.disableWaitForNextCommand();
                // The empty listener ignores the reply, so the local wish is cleared right away
                // whatever the server answers.
                activity.backend.sendRemoveWishCommand(EmptyHttpCommandListener.getInstance());
                MeetApp.getInstance().getSessionState().setWish(null);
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
     * Writes into the constructor's bundle, and must run before the dialog is shown.
     */
    public void setArguments(Wish wish) {
        FP_WISH.put(getArguments(), wish);
    }
}
