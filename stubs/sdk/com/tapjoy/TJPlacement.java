// Stand-in for the Tapjoy SDK, which is not served. It has nothing to show: never connected, and a
// content request fails through the placement's listener.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Posts onRequestFailure to the main looper: there is no content. */
    public void requestContent() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onRequestFailure(this, new TJError(-1, "No content for placement " + name)));
        }
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
