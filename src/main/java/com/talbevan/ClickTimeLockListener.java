package com.talbevan;

import android.os.SystemClock;
import android.view.View;

/**
 * Acts on a click unless the previous accepted click was less than a second ago.
 */
public abstract class ClickTimeLockListener implements View.OnClickListener {

    private static final long LOCK_MILLIS = 1000;

    private long lastClickTime = -LOCK_MILLIS;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= LOCK_MILLIS) {
            lastClickTime = now;
            onLockedClick(view);
        }
    }

    public abstract void onLockedClick(View view);
}
