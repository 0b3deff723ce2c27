/*
 * Launches the camera to write a photo into the file at photoPath, then reads that file's size and
 * EXIF rotation into an ImageInfo. photoPath is read both when the intent is built and when the
 * result is handled, so it must not change between start and getPhotoInfo.
 */
package com.talbevan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.talbevan.meet4u.MeetApp;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the camera into the file at photoPath and reads its size and rotation.
 */
public class PhotoCapturer {

    private final int requestCode;
    private String photoPath;

    public PhotoCapturer(int requestCode, String photoPath) {
        this.requestCode = requestCode;
        this.photoPath = photoPath;
    }

    private Intent intent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this uri instead of returning it
        // in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, MeetApp.getInstance().provideUri(new File(photoPath)));
        // Lets the camera app write to that uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(intent(), requestCode);
    }

    public void start(Fragment fragment) {
        fragment.startActivityForResult(intent(), requestCode);
    }

    public boolean isCanProcessResult(int requestCode, int resultCode) {
        return requestCode == this.requestCode && resultCode == Activity.RESULT_OK;
    }

    /**
     * Null when the camera wrote no file.
     */
    public ImageInfo getPhotoInfo(Activity activity, Intent data) {
        File file = new File(photoPath);
        // A photo counts as taken only when the file at photoPath exists.
        if (!file.exists()) {
            return null;
        }
        ImageInfo image = new ImageInfo(MeetApp.getInstance().provideUri(file));
        image.setPath(photoPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds; if the file does not decode, width and height come out as -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        image.setWidth(options.outWidth);
        image.setHeight(options.outHeight);
        try {
            int orientation = new ExifInterface(photoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Maps the EXIF code to degrees, the form the media store's orientation column also
            // uses; mirrored and unknown codes count as 0.
            image.setOrientation(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        } catch (IOException e) {
            // No EXIF: taken as upright.
        }
        return image;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
