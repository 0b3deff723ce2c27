// Stand-in for the Appodeal SDK, which is not served. It has nothing to show: initialization still
// calls back (without errors), but no ad is ever loaded or shown.
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    /** errors is null when initialization met none. */
    void onInitializationFinished(List<ApdInitializationError> errors);
}
