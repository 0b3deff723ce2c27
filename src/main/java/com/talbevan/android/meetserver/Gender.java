/*
 * Maps int and string codes to three gender constants and, once setResIds has registered resource
 * ids, supplies their display names and default avatar images. The ids live on the enum constants
 * themselves, so they are shared across the app. describe and the avatar setters throw
 * IllegalStateException while the id they need is still 0.
 */
package com.talbevan.android.meetserver;

import android.content.res.Resources;
import android.widget.ImageView;

public enum Gender {
    WOMAN(0, "female"),
    MAN(1, "male"),
    BOTH(3, "both")
    ;

    /**
     * No constant uses code 2.
     */
    private final int code;
    private final String strCode;
    private int avatarResId;
    private int bigAvatarResId;
    private int resId;

    private Gender(int code, String strCode) {
        this.code = code;
        this.strCode = strCode;
    }

    /**
     * Any code other than 1 or 3 becomes WOMAN, for example 2 or -1. fromStrCode instead returns
     * null for unknown input.
     */
    public static Gender fromCode(int code)
    {
        if (code == MAN.getCode())
            return MAN;
        else if (code == BOTH.getCode())
            return BOTH;
        else
            return WOMAN;
    }

    /**
     * Matching ignores case, so "MALE" gives MAN; null or unknown strings give null.
     */
    public static Gender fromStrCode(String strCode)
    {
        if (MAN.getStrCode().equalsIgnoreCase(strCode))
            return MAN;
        else if (WOMAN.getStrCode().equalsIgnoreCase(strCode))
            return WOMAN;
        else if (BOTH.getStrCode().equalsIgnoreCase(strCode))
            return BOTH;
        else
            return null;
    }

    /**
     * The caller supplies the ids, checked in the order MAN, WOMAN, BOTH. If man and woman are
     * both 5, an input of 5 yields MAN; an id matching none yields null.
     */
    public static Gender fromIds(int genderId, int man, int woman, int both) {
        if (genderId == man)
            return Gender.MAN;
        else if (genderId == woman)
            return Gender.WOMAN;
        else if (genderId == both)
            return Gender.BOTH;
        else return null;
    }

    public int getCode() {
        return code;
    }

    public String getStrCode() {
        return strCode;
    }

    public String describe(Resources res) {
        if (resId == 0)
            throw new IllegalStateException("Resource id is not set");

        return res.getString(resId);
    }

    /**
     * Выставляем дефолтную аватарку на картинку без изменения паддингов
     */
    public void setAvatar(ImageView iv) {
        if (avatarResId == 0)
            throw new IllegalStateException("Resource id is not set");

        iv.setImageResource(avatarResId);
    }

    /**
     * Выставляем дефолтную аватарку на бэкграунд без изменения паддингов
     */
    public void setAvatarBg(ImageView iv) {
        if (avatarResId == 0)
            throw new IllegalStateException("Resource id is not set");

        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the four values are saved first.
        int pLeft = iv.getPaddingLeft();
        int pTop = iv.getPaddingTop();
        int pRight = iv.getPaddingRight();
        int pBottom = iv.getPaddingBottom();
        iv.setBackgroundResource(avatarResId);
        // Clearing the image leaves only the background avatar visible.
        iv.setImageDrawable(null);
        iv.setPadding(pLeft, pTop, pRight, pBottom);
    }

    public void setBigAvatar(ImageView iv) {
        if (bigAvatarResId == 0)
            throw new IllegalStateException("Resource id is not set");

        iv.setImageResource(bigAvatarResId);
    }

    /**
     * Passing 0 for any id leaves that feature unset, and its method keeps throwing.
     */
    public void setResIds(int resId, int avatarResId, int bigAvatarResId) {
        this.resId = resId;
        this.avatarResId = avatarResId;
        this.bigAvatarResId = bigAvatarResId;
    }
}
