package com.talbevan.android.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * A downloaded image, decoded at most to the given number of pixels. Data that does not decode
 * gives an instance that is not valid.
 */
public class CachedBitmapDrawable extends BitmapDrawable {

    private CachedBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public static CachedBitmapDrawable create(Resources resources, byte[] data, long maxImageSquare) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (maxImageSquare > 0
                && (long) options.outWidth * options.outHeight / ((long) options.inSampleSize * options.inSampleSize) > maxImageSquare) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return new CachedBitmapDrawable(resources, BitmapFactory.decodeByteArray(data, 0, data.length, options));
    }

    /**
     * Unhooks the drawable from the view it was shown in (null) or hooks it to another.
     */
    public void setDrawableCallback(Callback callback) {
        setCallback(callback);
    }

    public boolean isValid() {
        return getBitmap() != null;
    }
}
