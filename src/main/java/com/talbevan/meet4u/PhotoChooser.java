/*
 * Lets the user get a photo either from the camera or from a gallery picker, and turns the result
 * into an ImageInfo. The dialog, or the toTakePhoto and toPickPhoto methods, start one of the two
 * helpers. The caller later hands the activity result to handleActivityResult, which asks the
 * picker first and the capturer second. A result with a nonzero orientation is decoded at reduced
 * size, rotated and saved as a new file. The capture path is written by saveInstanceState and read
 * back by restoreInstanceState so that it survives a recreated activity.
 */
package com.talbevan.meet4u;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.ImageInfo;
import com.talbevan.ImagePicker;
import com.talbevan.PhotoCapturer;
import com.talbevan.android.FindView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoChooser {
    private PhotoCapturer photoCapturer;
    private ImagePicker imagePicker;

    public PhotoChooser(String photoPath) {
        photoCapturer = new PhotoCapturer(3, photoPath);
        imagePicker = new ImagePicker(4);
    }

    /**
     * Returns the image unchanged when orientation is 0, when its Uri cannot be opened, or when
     * decoding fails. Otherwise it returns a new ImageInfo for a rotated copy with the width and
     * height of that copy.
     */
    private ImageInfo modifyIfRotated(ContentResolver cr, ImageInfo image) {
        // Most images need no work, so the file is opened only when a rotation is recorded.
        if (image.getOrientation() == 0) {
            return image;
        }

        ParcelFileDescriptor fd;
        try {
            fd = cr.openFileDescriptor(image.getUri(), "r");
        } catch (FileNotFoundException e) {
            return image;
        }

        // decode at half size before rotating
        Bitmap bitmap = scaledBitmap(fd.getFileDescriptor(), 2);
        try {
            fd.close();
        } catch (IOException e) {
            // the bitmap is already decoded
        }
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.preRotate(image.getOrientation());

            // With filtering on, createBitmap returns a new bitmap turned by the orientation in
            // degrees. For 90 or 270 the copy's width and height are swapped, which is why the
            // size is later read from rotatedBMP and not from image.
            Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Only the rotated copy is needed from here on, so the decoded source is freed at
            // once.
            bitmap.recycle();

            // The copy is saved under the original file's name in the session state area, and its
            // Uri comes from MeetApp.provideUri.
            File f = MeetApp.getInstance().getSessionStateFile(new File(image.getPath()).getName());
            General.saveBitmap(rotatedBMP, f.getPath());

            Uri newUri = MeetApp.getInstance().provideUri(f);
            ImageInfo rotatedImage = new ImageInfo(newUri);
            rotatedImage.setPath(f.getPath());
            // Width and height must be read before rotatedBMP is recycled below.
            rotatedImage.setWidth(rotatedBMP.getWidth());
            rotatedImage.setHeight(rotatedBMP.getHeight());
            rotatedBMP.recycle();
            return rotatedImage;
        }
        return image;
    }

    /**
     * Reads only the bounds first, then halves both sides and doubles the sample size until the
     * pixel count is within MeetApp.getMaxImageSquare() divided by mult. For example, with a limit
     * of 4,000,000 and mult 2 the bound is 2,000,000. A 4000 by 3000 image (12,000,000) becomes
     * 2000 by 1500 (3,000,000), then 1000 by 750 (750,000), so it decodes with inSampleSize 4.
     * Returns null when decoding fails.
     */
    private Bitmap scaledBitmap(FileDescriptor fd, int mult) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(fd, null, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;
        int scale = 1;

        while (width * height > MeetApp.getMaxImageSquare() / mult) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;

        return BitmapFactory.decodeFileDescriptor(fd, null, opts);
    }

    /**
     * Returns null when neither helper accepts the request and result codes, or when the accepting
     * helper yields no image.
     */
    public ImageInfo handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ImageInfo image = null;
        if (imagePicker != null && imagePicker.isCanProcessResult(requestCode, resultCode)) {
            image = imagePicker.getImageInfo(activity, data);
        } else if (photoCapturer != null && photoCapturer.isCanProcessResult(requestCode, resultCode)) {
            image = photoCapturer.getPhotoInfo(activity, data);
            // Only camera photos, not picked ones, are passed to General.addMediaImage, using
            // their file path.
            if (image != null)
                General.addMediaImage(activity.getContentResolver(), new File(image.getPath()));
        }

        // Images from both sources go through the same rotation step.
        if (image != null)
            image = modifyIfRotated(activity.getContentResolver(), image);
        return image;
    }

    public void restoreInstanceState(Bundle state) {
        // The key must match the one written in saveInstanceState.
        String path = state.getString("photoCapturerPath");
        photoCapturer.setPhotoPath(path);
    }

    public void saveInstanceState(Bundle state) {
        state.putString("photoCapturerPath", photoCapturer.getPhotoPath());
    }

    public void showChoosePhotoSourceDialog(final Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.cps_title);
        b.setIcon(R.drawable.photo_small_icon);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button is the camera and the negative button the gallery, as set
                // below.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    toTakePhoto(activity);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    toPickPhoto(activity);
                }

            }
        };

        b.setPositiveButton(R.string.cps_camera, listener);
        b.setNegativeButton(R.string.cps_gallery, listener);
        b.show();
    }

    public void toPickPhoto(final Activity activity) {
        try {
            // When no activity can handle the picker's request, a long snackbar on the content
            // view reports it instead.
            imagePicker.start(activity);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(FindView.id(activity, android.R.id.content), R.string.no_gallery, Snackbar.LENGTH_LONG).show();
        }
    }

    public void toTakePhoto(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission this call only asks for it, with request code 124, and
            // returns. The capture starts only on a later call, once permission is granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 124);
            return;
        }

        try {
            photoCapturer.start(activity);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(FindView.id(activity, android.R.id.content), R.string.camera_not_supported, Snackbar.LENGTH_LONG).show();
        }
    }

    public void toPickPhoto(final Fragment fragment) {
        try {
            imagePicker.start(fragment);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(FindView.id(fragment.getActivity(), android.R.id.content), R.string.no_gallery, Snackbar.LENGTH_LONG).show();
        }
    }

    public void toTakePhoto(Fragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asking through the fragment makes the permission result come back to that fragment
            // rather than to its activity.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 124);
            return;
        }
        try {
            photoCapturer.start(fragment);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(FindView.id(fragment.getActivity(), android.R.id.content), R.string.camera_not_supported, Snackbar.LENGTH_LONG).show();
        }
    }
}
