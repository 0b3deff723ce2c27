// Stand-in for the GCM client library, which is not served (GCM itself is shut down). Registration
// never leaves the device: register() makes an id and sends it, as GCM's answer, to the app's
// <package>.GCMIntentService, whose onRegistered receives it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Starts the app's GCMIntentService with a registration answer: the id already registered, or
     * a new one. The service stores it (getRegistrationId) and calls onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String id = getRegistrationId(context);
        if (id.isEmpty()) {
            id = "stand-in-" + UUID.randomUUID();
        }
        context.startService(answer(context).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id));
    }

    /** Starts the app's GCMIntentService with an "unregistered" answer; it calls onUnregistered. */
    public static void unregister(Context context) {
        context.startService(answer(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** The id the service last received, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    private static Intent answer(Context context) {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
