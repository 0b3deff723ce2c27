/*
 * Shows a maintenance notice: show packs a string resource id into the Intent under the message
 * key, and onCreate reads it back and sets it as the text of the layout's message view.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.IntBundleParam;

/**
 * Says that the service is down for maintenance.
 */
public class MaintenanceActivity extends Activity {

    /**
     * Holds a string resource id rather than text, since TextView.setText(int) resolves it as a
     * resource.
     */
    private static final IntBundleParam MESSAGE = new IntBundleParam("message");

    public static void show(Context context, int messageId) {
        Intent intent = new Intent(context, MaintenanceActivity.class);
        MESSAGE.put(intent, messageId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_activity);
        ((TextView) FindView.id(this, R.id.message)).setText(MESSAGE.get(getIntent()));
    }
}
