/*
 * Launches the gallery picker for requestCode and reads the picked image's path, rotation and size
 * from the media store. The caller calls start, then in its result callback calls
 * isCanProcessResult and, when that is true, getImageInfo.
 */
package com.talbevan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * Picks an image from the gallery and reads its path, size and rotation from the media store.
 */
public class ImagePicker {

    /**
     * getImageInfo reads these by index 0 to 3, so this order must match it.
     */
    private static final String[] COLUMNS = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT};

    private final int requestCode;

    public ImagePicker(int requestCode) {
        this.requestCode = requestCode;
    }

    private Intent intent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void start(Activity activity) {
        activity.startActivityForResult(intent(), requestCode);
    }

    public void start(Fragment fragment) {
        fragment.startActivityForResult(intent(), requestCode);
    }

    /**
     * A cancelled pick with the same code gives false.
     */
    public boolean isCanProcessResult(int requestCode, int resultCode) {
        return requestCode == this.requestCode && resultCode == Activity.RESULT_OK;
    }

    /**
     * Null when the result carries no image.
     */
    public ImageInfo getImageInfo(Activity activity, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        ImageInfo image = new ImageInfo(uri);
        try (Cursor cursor = activity.getContentResolver().query(uri, COLUMNS, null, null, null)) {
            // Only the first row is read; an empty cursor leaves path null and the numbers 0.
            if (cursor != null && cursor.moveToFirst()) {
                image.setPath(cursor.getString(0));
                image.setOrientation(cursor.getInt(1));
                image.setWidth(cursor.getInt(2));
                image.setHeight(cursor.getInt(3));
            }
        } catch (RuntimeException e) {
            // A provider without these columns leaves the image as it came.
        }
        // Returned even when the query failed, then carrying only the uri.
        return image;
    }
}
