package com.talbevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A time label that floats over a list, moved down to the row whose time it tells.
 */
public class TimeView extends TextView {

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param offset pixels from the top of the list
     */
    public void setOffset(int offset) {
        setTranslationY(offset);
    }
}
