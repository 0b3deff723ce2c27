package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

/**
 * The news feed. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class NewsfeedActivity extends MeetActivity {

    public static void show(Context context) {
        context.startActivity(new Intent(context, NewsfeedActivity.class));
    }
}
