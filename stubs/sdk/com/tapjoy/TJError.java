// Stand-in for the Tapjoy SDK, which is not served. It has nothing to show: never connected, and a
// content request fails through the placement's listener.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
