package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;

import com.talbevan.android.meetserver.models.User;

/**
 * The balance and buying points. Only its show method is here so far; the screen's own issue gives it its content.
 */
public class MoneyActivity extends MeetActivity {

    public static void show(Context context, User user) {
        context.startActivity(new Intent(context, MoneyActivity.class));
    }

    public static void show(Context context, User user, int needPoints) {
        show(context, user);
    }

    public void updateAccount(int points) {
    }
}
