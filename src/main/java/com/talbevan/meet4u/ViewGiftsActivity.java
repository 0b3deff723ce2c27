package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

import com.talbevan.android.meetserver.models.User;

/**
 * The gifts a user received. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class ViewGiftsActivity extends MeetActivity {

    public static void show(Context context, User user) {
        context.startActivity(new Intent(context, ViewGiftsActivity.class));
    }
}
