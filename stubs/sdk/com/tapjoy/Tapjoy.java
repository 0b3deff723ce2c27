// Stand-in for the Tapjoy SDK, which is not served. It has nothing to show: never connected, and a
// content request fails through the placement's listener.
package com.tapjoy;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static void setUserID(String userId) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static boolean isConnected() {
        return false;
    }
}
