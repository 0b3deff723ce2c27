// Stand-in for the Appodeal SDK, which is not served. It has nothing to show: initialization still
// calls back (without errors), but no ad is ever loaded or shown.
package com.appodeal.ads;

public interface NativeAd {

    String getTitle();
}
