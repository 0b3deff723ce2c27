/*
 * Two-step dialog for adding a photo, built on the app-wide photo chooser. The choose group starts
 * the camera or gallery flow. The result comes back through onActivityResult, which stores it and
 * switches to the preview group with a scaled thumbnail. From there, upload passes the image's Uri
 * to the host MeetActivity and dismisses, while change goes back to the choose step. The chooser's
 * state is saved into a nested bundle and restored before the views are built. All four buttons
 * share one clickLock, which reset clears.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.ImageInfo;
import com.talbevan.android.FindView;
import com.talbevan.android.Utils;

public class AddPhotoDialog extends MeetDialog {

    private View chooseGroup;
    private View previewGroup;
    private ImageView photoView;

    /**
     * Last image returned by the chooser; it stays null until a result arrives, and reset does not
     * clear it.
     */
    private ImageInfo imageInfo;

    public AddPhotoDialog() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result leaves the dialog on whichever step it is showing.
        ImageInfo newImageInfo = MeetApp.getPhotoChooser().handleActivityResult(getActivity(), requestCode, resultCode, data);
        if (newImageInfo != null) {
            this.imageInfo = newImageInfo;
            changePhoto(newImageInfo.getUri());
            chooseGroup.setVisibility(View.GONE);
            previewGroup.setVisibility(View.VISIBLE);
        }
    }

    private void changePhoto(Uri uri) {
        // The target is 120dp in pixels for both width and height. If sampling returns null, the
        // previous image stays in the view.
        int dim = Utils.dpToPx(getResources(), 120);
        Bitmap scaledImage = General.createSampledBitmap(getActivity(), uri, dim, dim);
        if (scaledImage != null) {
            BitmapDrawable avatarRes = new BitmapDrawable(getResources(), scaledImage);
            photoView.setImageDrawable(avatarRes);
        }
    }

    /**
     * Returns to the choose step and clears the lock flag shared with the buttons'
     * ClickLockListeners so they respond again.
     */
    private void reset() {
        chooseGroup.setVisibility(View.VISIBLE);
        previewGroup.setVisibility(View.GONE);
        clickLock.set(false);
    }

    public static void show(FragmentActivity activity) {
        new AddPhotoDialog().show(activity.getSupportFragmentManager(), "addPhoto");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the bundle that onSaveInstanceState wrote under the same "photoChooser" key, and
        // hands it back to the chooser before any view exists.
        if (savedInstanceState != null) {
            Bundle photoChooser = savedInstanceState.getBundle("photoChooser");
            if (photoChooser != null) {
                MeetApp.getPhotoChooser().restoreInstanceState(photoChooser);
            }
        }
        Dialog res = onCreateMeetDialog(savedInstanceState, R.layout.add_photo_dialog);

        chooseGroup = FindView.id(res, R.id.choose_group);
        previewGroup = FindView.id(res, R.id.preview_group);

        Button cameraBtn = FindView.id(chooseGroup, R.id.camera_btn);
        cameraBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                MeetApp.getPhotoChooser().toTakePhoto(AddPhotoDialog.this);
            }
        });

        Button galleryBtn = FindView.id(chooseGroup, R.id.gallery_btn);
        galleryBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                MeetApp.getPhotoChooser().toPickPhoto(AddPhotoDialog.this);
            }
        });

        photoView = FindView.id(previewGroup, R.id.photo);

        // Upload casts the host activity to MeetActivity, so the dialog must be shown from one. It
        // dismisses even when no image is set.
        Button uploadBtn = FindView.id(previewGroup, R.id.upload_btn);
        uploadBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                if (imageInfo != null) {
                    ((MeetActivity)getActivity()).uploadPhoto(imageInfo.getUri());
                }
                dismiss();
            }
        });

        Button changeBtn = FindView.id(previewGroup, R.id.change_btn);
        changeBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                reset();
            }
        });

        // Every creation, recreation included, starts on the choose step with the lock cleared.
        reset();

        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 124: take photo permission request
        if (requestCode == 124
                            && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MeetApp.getPhotoChooser().toTakePhoto(this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The chooser writes into its own nested bundle so its keys stay apart from the fragment's
        // own saved state.
        Bundle photoChooser = new Bundle();
        MeetApp.getPhotoChooser().saveInstanceState(photoChooser);
        outState.putBundle("photoChooser", photoChooser);
    }

}
