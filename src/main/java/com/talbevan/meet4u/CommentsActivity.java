package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

/**
 * A photo's comments.
 */
public class CommentsActivity extends MeetActivity {

    public static void show(Context context, User user, Image image) {
        context.startActivity(new Intent(context, CommentsActivity.class));
    }
}
