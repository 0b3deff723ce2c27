/*
 * Handles push messages and registration events delivered through the GCM base service. onMessage
 * parses the JSON "payload" extra into notification fields, attaches the target and user id to a
 * launch intent, and wraps that intent in a one-shot pending intent. When an image URL is present
 * on Honeycomb or later, an async image command builds the notification; otherwise it is shown at
 * once. onRegistered reports the registration id to the backend, sending the full install
 * credentials the first time and only an update afterwards.
 */
package com.talbevan.dating.meet4u;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talbevan.android.Notification;
import com.talbevan.android.Utils;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.meet4u.EmptyHttpCommandListener;
import com.talbevan.meet4u.LogoActivity;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.NotificationImageCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	private static final String TAG = GCMIntentService.class
			.getSimpleName();
	
	@Override
	protected void onError(Context context, String errorId) {
		
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String payload = intent.getStringExtra("payload");
		if (payload != null) {
			String title = null;
		    String text = null;
		    String target = null;
		    int collapseKey = 0;
		    String imageUrl = null;
		    long userId = 0;
	
		    // Fields are read in order, so a missing "message" or "target" throws and leaves every
		    // later field at its default. The notification is still built from whatever was set
		    // before the failure.
		    try {
		        JSONObject json = new JSONObject(payload);
		        title = json.optString("title", null);
		        text = json.getString("message");
		        target = json.getString("target");
		        // The long collapse key is cast to int, which keeps only its low 32 bits. A
		        // missing key gives 0.
		        collapseKey = (int) json.optLong("collapseKey", 0L);
		        imageUrl = json.optString("imageUrl", null);
		        userId = json.optLong("targetUserId", 0L);
		    } catch (JSONException jsonParseException) {
		        Log.e("C2DMReceiver", "Parsing JSON", jsonParseException);
		    }
	
		    // Falls back to the app name when the payload has no title or failed to parse before
		    // supplying one.
		    if (title == null) {
		        title = getResources().getString(R.string.app_name);
		    }

		    Intent notificationIntent = Notification.getLaunchAppIntent(getApplicationContext());
		    // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK replaces
		    // any existing task so the launch starts fresh.
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    LogoActivity.targetHref.put(notificationIntent, target);
		    LogoActivity.userId.put(notificationIntent, userId); 
		    // Distinct request code per notification so pending intents don't replace each other
		    final String resultTag = collapseKey + "_" + target +
		    	"_" + userId;
		    // For example, collapse key 3, target "chat" and user 42 give the tag "3_chat_42", and
		    // its hashCode becomes the request code. Identical payloads therefore share one code.
		    final int resultId = resultTag.hashCode();
		    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
		            resultId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
	
		    // The image notification path is only taken on API level 11 or higher.
		    if (!TextUtils.isEmpty(imageUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Utils.executeAsyncTask(new NotificationImageCommand(MeetApp.getBackend(),
						MeetApp.getImageDownloader(),
						getApplicationContext(),
			        		collapseKey, title, text,
			        		pendingIntent, R.drawable.ng_notification_icon,
			        		imageUrl));
		    } else {
		        Notification.show(getApplicationContext(), MeetApp.NOTIFICATION_CHANNEL, collapseKey, title, text,
		                R.drawable.ng_notification_icon, null, pendingIntent);
		    }
		}
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		final MeetApp app = MeetApp.getInstance();
		final Backend meetServer = MeetApp.getBackend();
		// Until the install registration is sent, the full credential set is sent and the flag is set after
		// that call returns.
		if (!app.isInstallRegistrationSent()) {
			String imei = app.getImei();
			String uid = app.getUid();
            String partner = app.getPartner();
            // Uses the platform's HTTP user agent, or the plain string "Android" when that
            // property is unset.
            String userAgent = System.getProperty("http.agent", "Android");
			meetServer.sendInstallRegistrationCommand(registrationId, androidId, imei, uid,
                    partner, MeetApp.getAppLocale(),
					MeetApp.getAppPackage(),
					userAgent,
                    MeetApp.getBuildId(),
					EmptyHttpCommandListener.getInstance());
			app.setInstallRegistrationSent();
		} else {
			// Once install registration has been sent, only the new registration id is reported.
			meetServer.sendUpdateRegistrationCommand(registrationId, EmptyHttpCommandListener.getInstance());
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	
	}

}
