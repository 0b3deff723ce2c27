/*
 * Turns a server status string into one of three constants, each carrying a drawable resource id
 * that is set at run time and then shown in an image view or a text view.
 */
package com.talbevan.android.meetserver;

import android.widget.ImageView;
import android.widget.TextView;

public enum OnlineStatus
{
    ONLINE ("online"),
    RECENTLY("recently"),
    OFFLINE("offline");

    private final String code;

    OnlineStatus(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Any string other than "online" or "recently", null included, yields OFFLINE.
     */
    public static OnlineStatus fromCode(String code)
    {
        if (ONLINE.code.equals(code))
            return ONLINE;
        else if (RECENTLY.code.equals(code))
            return RECENTLY;
        return OFFLINE;
    }

    /**
     * A mutable field on a shared enum constant, so a value set once applies everywhere; 0 means
     * unset and makes both setStatus methods throw IllegalStateException.
     */
    private int resId;

    public void setResId(int resId)
    {
        this.resId = resId;
    }

    public void setStatus(ImageView view)
    {
        if (resId != 0)
            view.setImageResource(resId);
        else
            throw new IllegalStateException("Resource id is not set");
    }

    public void setStatus(TextView view)
    {
        if (resId != 0)
            view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        else
            throw new IllegalStateException("Resource id is not set");
    }
}
