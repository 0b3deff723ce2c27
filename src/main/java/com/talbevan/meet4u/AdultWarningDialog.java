/*
 * Warning dialog shown before a private photo is opened. show stores the photo and the contact's
 * id in the arguments bundle, and onCreateDialog reads them back and resolves the contact from app
 * state. Open grants access to that one photo, while open-user grants it for the contact's id.
 * Both save the grant to the chat-files preferences, dismiss, and open the photo in
 * PrivatePhotoActivity. Close only dismisses.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

public class AdultWarningDialog extends MeetDialog {

    private static final SerializableBundleParam<Image> FP_PHOTO = new SerializableBundleParam<>("photo");
    private static final LongBundleParam FP_CONTACT_ID = new LongBundleParam("contactId");

    /**
     * The bundle is created here so setArguments(Image, User) can write into it at once. When the
     * fragment is recreated, the framework restores this same arguments bundle.
     */
    public AdultWarningDialog() {
        setArguments(new Bundle());
    }

    public void setArguments(Image image, User user) {
        FP_PHOTO.put(getArguments(), image);
        // Only the id is stored, so the full User is looked up again in onCreateDialog.
        FP_CONTACT_ID.put(getArguments(), user.getId());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog res = onCreateMeetDialog(savedInstanceState, R.layout.adult_warning_dialog);

        final PrivateManager privateManager = MeetApp.getInstance()
                .getSessionState().getPrivateManager();
        final Image photo = FP_PHOTO.get(getArguments());
        final long contactId = FP_CONTACT_ID.get(getArguments());
        // The contact is resolved once when the dialog is built, and the open-user button reads
        // its id later.
        final User contactById = MeetApp.getInstance().getAppState().getContactById(contactId);

        Button openBtn = FindView.id(res, R.id.open_btn);
        openBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                // The grant is saved before the activity opens so it outlasts this dialog.
                privateManager.allowPhoto(photo.getId());
                privateManager.save(MeetApp.getChatFilesPrefs());
                dismiss();
                PrivatePhotoActivity.show(getActivity(), photo);
            }
        });

        Button openUserBtn = FindView.id(res, R.id.open_user_btn);
        openUserBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                // The grant covers the contact's id rather than this one photo, yet the same photo
                // is what opens.
                privateManager.allowUser(contactById.getId());
                privateManager.save(MeetApp.getChatFilesPrefs());
                dismiss();
                PrivatePhotoActivity.show(getActivity(), photo);
            }
        });

        Button closeBtn = FindView.id(res, R.id.close_btn);
        closeBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                dismiss();
            }
        });

        return res;
    }

    public static void show(FragmentActivity activity, Image image, User user) {
        final AdultWarningDialog dialog = new AdultWarningDialog();
        dialog.setArguments(image, user);
        dialog.show(activity.getSupportFragmentManager(), "adultWarn");
    }
}
