package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

/**
 * Buying premium. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class PremiumActivity extends MeetActivity {

    public static void show(Context context, boolean fromBanner, int bannerId) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }
}
