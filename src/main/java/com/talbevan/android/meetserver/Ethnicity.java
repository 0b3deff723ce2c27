/*
 * Maps integer codes to ethnicity constants, each of which can be given a string resource for its
 * display name at runtime.
 */
package com.talbevan.android.meetserver;

import android.content.res.Resources;

public enum Ethnicity {
    UNDEFINED(0),
    LATINO(1),
    BLACK(2),
    NATIVE(3),
    ASIAN(4),
    INDIAN(5),
    PACIFIC(6),
    WHITE(7),
    EAST(8),
    MIX(9);

    private final int code;
    /**
     * Set at runtime on the shared enum constant, so it applies app-wide. 0 means unset, and
     * describe throws until setNameResId is called.
     */
    private int nameResId;

    private Ethnicity(int code) {
        this.code = code;
    }

    /**
     * Unknown codes fall back to UNDEFINED, for example 10 gives UNDEFINED.
     */
    public static Ethnicity fromCode(int code)
    {
        for (Ethnicity ethnicity : values())
        {
            if (ethnicity.code == code)
                return ethnicity;
        }
        return UNDEFINED;
    }

    public int getCode() {
        return code;
    }

    public String describe(Resources res) {
        if (nameResId == 0)
            throw new IllegalStateException("Resource id is not set");

        return res.getString(nameResId);
    }

    public void setNameResId(int resId) {
        this.nameResId = resId;
    }

}
