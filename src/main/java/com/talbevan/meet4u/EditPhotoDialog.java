/*
 * Shows a dialog for one profile photo with two actions: make it the main photo, or remove it. The
 * static show method puts the photo into the fragment arguments, and onCreateDialog reads it back.
 * Each button closes the dialog and then hands the photo to the host activity, but only if that
 * activity implements OnChangeListener.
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
import com.talbevan.android.bundleparams.ParcelableBundleParam;
import com.talbevan.android.meetserver.models.Image;

public class EditPhotoDialog extends MeetDialog {

    /**
     * Key shared by show, which writes the photo, and onCreateDialog, which reads it. Both must
     * use this same param object for the photo to survive the round trip through the arguments.
     */
    private final static ParcelableBundleParam<Image> FP_PHOTO = new ParcelableBundleParam<>("photo");

    public static void show(FragmentActivity activity, Image photo) {
        EditPhotoDialog dialog = new EditPhotoDialog();

        Bundle args = new Bundle();
        FP_PHOTO.put(args, photo);
        dialog.setArguments(args);

        dialog.show(activity.getSupportFragmentManager(), "editPhoto");
    }

    public interface OnChangeListener {

        void onSetAsMainPhoto(Image photo);

        void onRemovePhoto(Image photo);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog content = onCreateMeetDialog(savedInstanceState, R.layout.edit_photo_dialog);

        Bundle args = getArguments();
        // If the dialog has no arguments, photo stays null and both callbacks receive null.
        final Image photo = args != null ? FP_PHOTO.get(args) : null;

        Button mainBtn = FindView.id(content, R.id.set_main_btn);
        mainBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {

                // The dialog closes before the callback runs. If the host activity does not
                // implement OnChangeListener, the click only closes the dialog.
                EditPhotoDialog.this.dismiss();
                if (getActivity() instanceof OnChangeListener) {
                    ((OnChangeListener) getActivity()).onSetAsMainPhoto(photo);
                }
            }
        });


        Button removeBtn = FindView.id(content, R.id.remove_btn);
        removeBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {

                EditPhotoDialog.this.dismiss();
                if (getActivity() instanceof OnChangeListener) {
                    ((OnChangeListener) getActivity()).onRemovePhoto(photo);
                }
            }
        });

        return content;
    }
}
