package com.talbevan;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts on a click only while the shared lock is free, and takes the lock; its owner frees it again.
 */
public abstract class ClickLockListener implements View.OnClickListener {

    private final AtomicBoolean lock;

    public ClickLockListener(AtomicBoolean lock) {
        this.lock = lock;
    }

    @Override
    public final void onClick(View view) {
        if (lock.compareAndSet(false, true)) {
            onLockedClick(view);
        }
    }

    public abstract void onLockedClick(View view);
}
