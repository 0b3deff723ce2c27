package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

/**
 * The user's favourites. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class FavoritesActivity extends MeetActivity {

    public static void show(Context context) {
        context.startActivity(new Intent(context, FavoritesActivity.class));
    }
}
