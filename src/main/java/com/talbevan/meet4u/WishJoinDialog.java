/*
 * Offers to join another user's wish. It shows the owner's avatar, name, wish type and a running
 * timer for the wish. "Yes" sends the join command without waiting for a reply and opens the
 * owner's chat tab straight away. "No" only closes the dialog.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;

public class WishJoinDialog extends MeetDialog {
    private static final SerializableBundleParam<Wish> FP_WISH = new SerializableBundleParam("wish");

    /**
     * Starts with an empty bundle, so setArguments(Wish) has a bundle to store the wish in.
     */
    public WishJoinDialog() {
        setArguments(new Bundle());
    }

    public static void show(FragmentActivity activity, Wish wish) {
        final WishJoinDialog dlg = new WishJoinDialog();
        dlg.setArguments(wish);
        dlg.show(activity.getSupportFragmentManager(), "wishJoin");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.wish_join_dialog);

        // The wish must have been stored through setArguments(Wish), as show() does, or the lines
        // below have no owner to read.
        final Wish wish = FP_WISH.get(getArguments());
        final User user = wish.getOwner();

        final ImageView icon = FindView.id(dialog, R.id.avatar);
        // The placeholder avatar shows until the big avatar download replaces it.
        user.getGender().setBigAvatar(icon);
        General.tryDownloadImage(icon, user.getBigAvatarUrl());

        final TextView header = FindView.id(dialog, R.id.header);
        header.setText(getString(R.string.wish_join_header, user.getName(), getString(wish.getType().getStringResId())));

        final WishTimerView wishTimer = FindView.id(dialog, R.id.wish_timer);
        wishTimer.start(wish, MeetApp.getInstance().getSessionState());

        final TextView question = FindView.id(dialog, R.id.question);
        question.setText(getString(R.string.wish_join_question, user.getName(), getString(wish.getType().getStringResId())));

        final Button yesBtn = FindView.id(dialog, R.id.yes_btn);
        yesBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                final MeetActivity activity = (MeetActivity) getActivity();
                activity.disableWaitForNextCommand();
                // The reply is ignored, and the chat opens right after the command is sent.
                activity.backend.sendWishJoinCommand(wish.getId(), EmptyHttpCommandListener.getInstance());
                UserActivity.show(activity, wish.getOwner(), UserActivity.Tab.CHAT, false);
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

    public void setArguments(Wish wish) {
        FP_WISH.put(getArguments(), wish);
    }
}
