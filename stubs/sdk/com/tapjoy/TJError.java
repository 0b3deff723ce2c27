// Stand-in for the Tapjoy SDK, which is not served. connect connects at once; a content request made
// while connected makes content ready through the placement's listener, and showing it shows an
// empty wall: the listener's show, then its dismiss.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
