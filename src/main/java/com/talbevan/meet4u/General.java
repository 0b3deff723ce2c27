/*
 * Static helpers shared across screens. They cover image work (screenshotting a view or window,
 * scaling it down and blurring it with RenderScript, sampled decoding, saving and gallery
 * insertion), device feature checks, small view setters, login entry points, and navigation to the
 * profile, money and offer screens. A blurred background is built by takeDecorScreenshot feeding
 * blur, and the intermediate screenshot is then recycled. Several helpers read session state
 * through the MeetApp singleton, and image loads go through its image downloader. The class keeps
 * no mutable state.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.talbevan.android.imagecache.CachedBitmapDrawable;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class General {
    
    /**
     * Half of ENABLED_ALPHA's fully opaque 255, so a disabled button's text and icons show at 50%
     * opacity.
     */
    private static final int DISABLED_ALPHA = 128;
    private static final int ENABLED_ALPHA = 255;  
    private static final Drawable FADE_BACK_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    private General() {
    }
    
    public static void addMediaImage(ContentResolver contentResolver, File file) {
        try {
            // Adds the file to the system image gallery with the file name as title and an empty
            // description; a missing file is only logged, so the caller cannot tell it failed.
            MediaStore.Images.Media.insertImage(contentResolver, 
                    file.getPath(), file.getName(), "");
        } catch (FileNotFoundException e) {
            Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context context, Bitmap src, float radius) {
        // Each call builds its own RenderScript context and destroys every RenderScript object
        // before returning, so nothing is kept between calls. The platform blur accepts radii
        // above 0 up to 25.
        RenderScript rs = RenderScript.create(context);
        // U8_4 means four 8-bit channels per pixel, matching ARGB_8888 bitmaps.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation in = Allocation.createFromBitmap(rs, src);
        intrinsicBlur.setRadius(radius);
        intrinsicBlur.setInput(in);
        // The result goes into a mutable copy of src, so src itself is never changed and stays
        // owned by the caller.
        final Bitmap output = src.copy(src.getConfig(), true);
        final Allocation out = Allocation.createFromBitmap(rs, output);
        intrinsicBlur.forEach(out);
        // forEach writes into the allocation only; copyTo moves the blurred pixels back into the
        // output bitmap.
        out.copyTo(output);
        in.destroy();
        out.destroy();
        intrinsicBlur.destroy();
        rs.destroy();
        return output;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBackground(Activity activity, int scale, float radius) {
        Bitmap screenshot = takeDecorScreenshot(activity, scale);
        if (screenshot == null) {
            return null;
        }
        Bitmap blurredScreenshot = blur(activity, screenshot, radius);
        // blur returned a separate copy, so the scaled screenshot is no longer needed and is
        // recycled at once; a null from the screenshot step is passed straight back to the caller.
        screenshot.recycle();
        return blurredScreenshot;
    }

    public static File createImageFile(Context context, String prefix) {
        // The name has the form prefix_yyyyMMdd_HHmmss.jpg, so two calls with the same prefix in
        // the same second get the same file. The file is only named here, not created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = prefix + "_" + timeStamp + ".jpg";
        // The app-specific pictures directory on external storage is used, which needs no storage
        // permission.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir, imageFileName);
    }

    public static Bitmap createSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            ContentResolver resolver = context.getContentResolver();

            // First pass only reads the image bounds
            is = resolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this returns null and only fills outWidth and
            // outHeight. bitmap therefore stays null until the second decode succeeds.
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            int inSampleSize = 1;

            int width = options.outWidth;
            int height = options.outHeight;

            // Halve while both halves still exceed the request. Example: a 4000x3000 image with a
            // 800x600 request gives 2000x1500 (size 2), then 1000x750 (size 4), then stops because
            // 500 is not above 800. The decoded image is about 1000x750, never smaller than
            // needed. Unknown bounds (-1) leave the size at 1.
            while (true) {

                if (width / 2 > reqWidth && height / 2 > reqHeight) {

                    width /= 2;
                    height /= 2;

                    inSampleSize *= 2;
                }

                else {
                    break;
                }
            }

            is = resolver.openInputStream(uri);
            // Fresh options are needed, because the first set still has inJustDecodeBounds on and
            // would again return no pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            return bitmap;

        } catch (IOException | SecurityException e) {

            Log.e("MeetApp", "Exception", e);

            // An open or read failure returns null when it happens before the second decode
            // completes.
            return bitmap;
        }

    }

    public static DisplayMetrics displayMetrics(Context context) {
        WindowManager windowManager =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics of the default display, in pixels, as the window manager reports them.
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * The return type V comes from the caller's assignment target, so the unchecked cast only
     * fails at the call site if the view is of another type.
     */
    public static <V extends View> V findSubView(View parent, int id, View.OnClickListener listener) {
        V subView = parent.findViewById(id);
        subView.setOnClickListener(listener);
        return subView;
    }

    public static void hideSoftInput(EditText input) {
        InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The field's window token tells the input manager which window's keyboard to close; flags
        // 0 means no special hide mode.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * FEATURE_CAMERA_ANY is newer than some supported API levels; the annotation only silences the
     * lint warning about the inlined constant.
     */
    @SuppressLint("InlinedApi")
    public static boolean isCameraAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @SuppressLint("InlinedApi")
    public static boolean isMicrophoneAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean isTelephonyAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        // try-with-resources closes the stream even when compress throws. Quality 100 is maximum
        // JPEG quality, and write errors are only logged.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (IOException e) {
            Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Used by updateNumPhotos to grey out or restore the photos button.
     */
    private static void setAlpha(Button button, int alpha) {
        Drawable[] drawables = button.getCompoundDrawables();
        if (drawables != null) {
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    // mutate() gives this button its own drawable state, so the alpha change does
                    // not spread to other views sharing the same drawable.
                    drawable.mutate().setAlpha(alpha);
                }
            }
        }
        // withAlpha applies the alpha to every state colour of the text, not only the current one.
        button.setTextColor(button.getTextColors().withAlpha(alpha));
    }

    public static void setBitmap(View imageView, CachedBitmapDrawable bitmap) {
        // The false flag is passed through to the image downloader unchanged.
        MeetApp.getImageDownloader().setBitmap(imageView, bitmap, false);
    }

    /**
     * Example with limit 99: 150 shows "99+", 5 shows "5", and 0 or less applies noneVisibility
     * while leaving the old text.
     */
    public static void setLimitedNumberText(TextView view, int number, int limit, int noneVisibility) {
        if (number > limit) {
            view.setText(limit + "+");
            view.setVisibility(View.VISIBLE);
        } else if (number > 0) {
            view.setText(Integer.toString(number));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(noneVisibility);
        }
    }

    /**
     * The view is always made visible, even for an empty value. findViewById must find a TextView
     * under this id.
     */
    public static TextView setValue(View parent, int id, String value) {
        TextView textView = parent.findViewById(id);
        textView.setText(value);
        textView.setVisibility(View.VISIBLE);
        return textView;
    }

    /**
     * Same as the full overload, with no default gender or birthdate.
     */
    public static void silentFacebookLogin(MeetActivity activity, boolean autologin,
                                           boolean rememberPassword, boolean showDialogOnFail) {
        silentFacebookLogin(
                activity, autologin, rememberPassword, showDialogOnFail, null, null);
    }

    public static void silentLogin(MeetActivity activity, String login, String password,
                                   boolean autologin, boolean rememberPassword, boolean showDialogOnFail) {
        // A new LoginManager is built per call with the given flags and then asked to log in with
        // these credentials.
        LoginManager loginManager =
                new LoginManager(activity, autologin, rememberPassword, showDialogOnFail);
        loginManager.login(login, password);
    }
    
    public static void smartSilentLogin(MeetActivity activity, boolean autologin,
                                        boolean rememberPassword, boolean showDialogOnFail) {
        MeetApp meetApp = MeetApp.getInstance();
        // A stored Facebook login choice takes priority over a stored login and password.
        if (meetApp.loadLoginWithFacebook()) {
            General.silentFacebookLogin(
                    activity, autologin, rememberPassword, showDialogOnFail);
        } else {
            String login = meetApp.loadLogin();
            String password = meetApp.loadPassword();
            // Both the saved login and the saved password must be non-empty; otherwise no login is
            // attempted and nothing reports it.
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                General.silentLogin(activity, login, password,
                        autologin, rememberPassword, showDialogOnFail);
            }
        }
    }
    
    public static Bitmap takeDecorScreenshot(Activity activity, int scale) {
        // The decor view covers the whole window, including the system bar areas it draws.
        View view = activity.getWindow().getDecorView();
        return takeDecorScreenshot(view, scale);
    }

    public static void toContactProfile(Context context, User contact) {
        MeetApp app = MeetApp.getInstance();
        SessionState sessionState = app.getSessionState();
        // Ids are compared as numbers. The current user's own entry opens the editable profile;
        // any other user opens a single-user gallery.
        if (sessionState.getUser().getId() == contact.getId()) {
            ProfileActivity.show(context);
        } else {
            UsersGalleryActivity.showSingle(context, contact);
        }
    }

    public static boolean toMoneyIfNotEnoughMoney(Context context, int needPoints) {
        MeetApp app = MeetApp.getInstance();
        SessionState sessionState = app.getSessionState();
        // The money screen opens only when the needed points are above the balance. Example: a
        // balance of 50 and a cost of 80 opens it and returns true, while a cost of exactly 50
        // returns false so the caller can go on.
        if (needPoints > sessionState.getPoints()) {
            MoneyActivity.show(context, sessionState.getUser(), needPoints);
            return true;
        }
        return false;
    }

    public static void toOfferWall(Activity activity) {
        MeetApp app = MeetApp.getInstance();
        SessionState sessionState = app.getSessionState();
        OffersManager offersManager = sessionState.getOffersManager();
        // With no offers manager in the session, the call does nothing.
        if (offersManager != null) {
            offersManager.showTapjoyOffers(activity);
        }
    }

    public static void tryDownloadImage(View imageView, String imageUrl) {
        // Loads synchronously (async false). A null or empty URL leaves the view untouched.
        tryDownloadImage(imageView, imageUrl, false);
    }

    public static void tryDownloadWaitableImage(View imageView, View parent, String imageUrl) {
        if (imageUrl != null && imageUrl.length() > 0) {
            // parent must contain a ProgressBar with id wait, in both branches.
            ProgressBar progressBar = parent.findViewById(R.id.wait);
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar is stored on the image view under wait_tag while the download is
            // started.
            imageView.setTag(R.id.wait_tag, progressBar);
            MeetApp.getImageDownloader().setBitmapTo(imageUrl, imageView, false);
        } else {
            ProgressBar progressBar = parent.findViewById(R.id.wait);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public static void updateNumPhotos(View parent, User user, Button button) {
        int photosCount = user.getPhotosCount();
        // Example: 150 photos shows 99+, 5 shows 5, and 0 leaves the count view as it is and greys
        // the button to DISABLED_ALPHA.
        if (photosCount > 99) {
            General.setValue(parent, R.id.num_photos, "99+");
        } else if (photosCount > 0) {
            General.setValue(
                    parent, R.id.num_photos, Integer.toString(photosCount));
        } else {
            setAlpha(button, DISABLED_ALPHA);
        }
        // Any positive count restores full opacity, undoing an earlier DISABLED_ALPHA on a reused
        // button.
        if (photosCount > 0) {
            setAlpha(button, ENABLED_ALPHA);
        }
    }

    public static void silentFacebookLogin(MeetActivity activity, boolean autologin,
                                           boolean rememberPassword, boolean showDialogOnFail, Gender defaultGender, Date defaultBirthdate) {
        LoginManager loginManager =
                new LoginManager(activity, autologin, rememberPassword, showDialogOnFail);
        // defaultGender and defaultBirthdate are handed to the Facebook login as given and may be
        // null, as the shorter overload passes.
        loginManager.facebookLogin(defaultGender, defaultBirthdate);
    }

    public static void tryDownloadImage(View imageView, String imageUrl, boolean async) {
        if (imageUrl != null && imageUrl.length() > 0) {
            MeetApp.getImageDownloader().setBitmapTo(imageUrl, imageView, async);
        }
    }

    /**
     * scale must be positive; the size is divided by it with integer division, so a 1080x1920 view
     * at scale 4 gives 270x480.
     */
    public static Bitmap takeDecorScreenshot(View view, int scale) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap screenshot = view.getDrawingCache();
        // Without a built cache, for example when the view has no size yet, the caller gets null.
        if (screenshot == null) {
            return null;
        }
        screenshot = Bitmap.createScaledBitmap(screenshot,
                screenshot.getWidth() / scale,
                screenshot.getHeight() / scale, true);
        // The scaled bitmap is made before destroyDrawingCache releases the view's own cache
        // bitmap.
        view.destroyDrawingCache();
        return screenshot;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBackground(View view, int scale, float radius) {
        Bitmap screenshot = takeDecorScreenshot(view, scale);
        if (screenshot == null) {
            return null;
        }
        // The blur uses the view's own context, so this overload works without an Activity
        // reference.
        Bitmap blurredScreenshot = blur(view.getContext(), screenshot, radius);
        screenshot.recycle();
        return blurredScreenshot;
    }

    public static void tryDownloadWaitableImage(View imageView, ProgressBar progressBar, String imageUrl) {
        if (imageUrl != null && imageUrl.length() > 0) {
            // The progress bar is optional here, unlike the overload that looks it up in a parent
            // view; without it the image still loads.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setTag(R.id.wait_tag, progressBar);
            }
            MeetApp.getImageDownloader().setBitmapTo(imageUrl, imageView, false);
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
