package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

import com.talbevan.android.meetserver.models.User;

/**
 * A user's card. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class UsersGalleryActivity extends MeetActivity {

    public static void showSingle(Context context, User user) {
        context.startActivity(new Intent(context, UsersGalleryActivity.class));
    }
}
