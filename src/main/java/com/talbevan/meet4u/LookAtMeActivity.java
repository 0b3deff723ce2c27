package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

/**
 * The featured users. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class LookAtMeActivity extends MeetActivity {

    public static void show(Context context) {
        context.startActivity(new Intent(context, LookAtMeActivity.class));
    }
}
