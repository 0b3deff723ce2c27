/*
 * Shows either a fixed duration through init or a live countdown through start, both with the
 * type's icon on the left. start keeps the wish and session state that tick reads. tick works out
 * the seconds left, shows them and posts itself again a second later until zero. init, start and
 * detaching all cancel a running countdown by removing that one Runnable.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talbevan.android.meetserver.models.Wish;

import java.util.Locale;

/**
 * A wish's icon and its time: the hours it would last, or the time left until it expires, counting
 * down each second against the server's clock.
 */
public class WishTimerView extends TextView {

    /**
     * One instance is kept so that removeCallbacks matches the Runnable that was posted.
     */
    private final Runnable tick = this::tick;
    private Wish wish;
    private SessionState sessionState;

    public WishTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Wish.Type type, int hours) {
        removeCallbacks(tick);
        setCompoundDrawablesWithIntrinsicBounds(type.getDrawableResId(), 0, 0, 0);
        // The multiplication is done in long: 24 hours gives 86400 seconds, shown as 24:00:00.
        setText(format(hours * 3600L));
    }

    public void start(Wish wish, SessionState sessionState) {
        this.wish = wish;
        this.sessionState = sessionState;
        removeCallbacks(tick);
        setCompoundDrawablesWithIntrinsicBounds(wish.getType().getDrawableResId(), 0, 0, 0);
        tick();
    }

    private void tick() {
        // Milliseconds until validThru by the server's clock, divided by 1000 and truncated; after
        // expiry the negative result is clamped to 0.
        long left = Math.max(0, (wish.getValidThru().getTime() - sessionState.serverTimeNow()) / 1000);
        setText(format(left));
        // At zero no further tick is posted, and 0:00:00 stays on screen.
        if (left > 0) {
            postDelayed(tick, 1000);
        }
    }

    private static String format(long seconds) {
        // Hours are not wrapped at 24: 90061 seconds gives 25:01:01. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
