// Stand-in for the Tapjoy SDK, which is not served. It has nothing to show: never connected, and a
// content request fails through the placement's listener.
package com.tapjoy;

public interface TJActionRequest {
}
