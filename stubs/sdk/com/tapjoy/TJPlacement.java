// Stand-in for the Tapjoy SDK, which is not served. connect connects at once; a content request made
// while connected makes content ready through the placement's listener, and showing it shows an
// empty wall: the listener's show, then its dismiss.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Posts to the main looper: while connected the content is ready, otherwise onRequestFailure. */
    public void requestContent() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (Tapjoy.isConnected()) {
                    contentReady = true;
                    listener.onRequestSuccess(this);
                    listener.onContentReady(this);
                } else {
                    listener.onRequestFailure(this, new TJError(-1, "Not connected"));
                }
            });
        }
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /** Shows the ready content, an empty wall, once: posts onContentShow and then onContentDismiss. */
    public void showContent() {
        if (contentReady) {
            contentReady = false;
            Log.i("Tapjoy", "Showing the empty wall of placement " + name);
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onContentShow(this);
                listener.onContentDismiss(this);
            });
        }
    }
}
