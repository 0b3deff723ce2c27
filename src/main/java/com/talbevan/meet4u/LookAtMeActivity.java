package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The featured users: hosts LookAtMeFragment, which PaymentsDialog finds by its id.
 */
public class LookAtMeActivity extends MeetActivity {

    public static void show(Context context) {
        context.startActivity(new Intent(context, LookAtMeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_at_me_activity);
    }
}
