// Stand-in for the Tapjoy SDK, which is not served. connect connects at once; a content request made
// while connected makes content ready through the placement's listener, and showing it shows an
// empty wall: the listener's show, then its dismiss.
package com.tapjoy;

import android.content.Context;

public final class Tapjoy {
    private static boolean connected;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey) {
        connected = true;
        return true;
    }

    public static void setUserID(String userId) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static boolean isConnected() {
        return connected;
    }
}
