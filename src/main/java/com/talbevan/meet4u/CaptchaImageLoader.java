package com.talbevan.meet4u;

import android.widget.ImageView;

/**
 * Loads a captcha image through the app's image downloader, which sends the session's cookie.
 */
public final class CaptchaImageLoader {

    private CaptchaImageLoader() {
    }

    public static void load(ImageView view, String url) {
        General.tryDownloadImage(view, url);
    }
}
