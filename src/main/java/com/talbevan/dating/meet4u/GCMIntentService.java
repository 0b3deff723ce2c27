package com.talbevan.dating.meet4u;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talbevan.android.c_2;
import com.talbevan.android.d;
import com.talbevan.meet4u.LogoActivity;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.ad;
import com.talbevan.meet4u.q;

import org.a.b_2;
import org.a.c;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	private static final String TAG = GCMIntentService.class
			.getSimpleName();
	
	@Override
	protected void contactId(Context context, String message) {
		
	}
	
	@Override
	protected void login(Context context, Intent intent) {
		String payload = intent.getStringExtra("payload");
		// Messages without a "payload" extra produce no notification.
		if (payload != null) {
			String title = null;
		    String text = null;
		    String target = null;
		    int collapseKey = 0;
		    String imageUrl = null;
		    long userId = 0;
	
		    // If parsing stops partway, fields read before the failure keep their values and the
		    // rest stay null or 0.
		    try {
		        c json = new c(payload);
		        title = json.login("title", null);
		        text = json.assert_("message");
		        target = json.assert_("target");
		        // The cast to int keeps only the low 32 bits of the long.
		        collapseKey = (int) json.login("collapseKey", 0L);
		        imageUrl = json.login("imageUrl", null);
		        userId = json.login("targetUserId", 0L);
		    } catch (b_2 jsonParseException) {
		        Log.e("C2DMReceiver", "Parsing JSON", jsonParseException);
		    }
	
		    // Falls back to the app name when the title is absent or the JSON failed to parse.
		    if (title == null) {
		        title = getResources().getString(R.string.app_name);
		    }

		    Intent notificationIntent = c_2.login(getApplicationContext());
		    // The activity is started from outside an activity, so it needs a new task. CLEAR_TASK
		    // drops whatever that task already held.
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    LogoActivity.login.login(notificationIntent, target);
		    LogoActivity.userId.login(notificationIntent, userId); 
		    // Distinct request code per notification so pending intents don't replace each other
		    final String resultTag = collapseKey + "_" + target +
		    	"_" + userId;
		    // Equal collapseKey, target and userId give the same code, so a repeat of that triple
		    // replaces the earlier pending intent. For example, collapseKey 3, target "chat" and
		    // userId 42 give "3_chat_42".
		    final int resultId = resultTag.hashCode();
		    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
		            resultId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
	
		    // Only a non-empty imageUrl on API 11 or higher takes the image path. Everything else
		    // gets the plain notification.
		    if (!TextUtils.isEmpty(imageUrl) && Build.VERSION.SDK_INT >= 11) {
				d.login(new ad(MeetApp.contactId(),
						MeetApp.id(),
						getApplicationContext(),
			        		collapseKey, title, text,
			        		pendingIntent, R.drawable.ng_notification_icon,
			        		imageUrl), new Void[0]);
		    } else {
		        c_2.login(getApplicationContext(), collapseKey, title, text,
		                R.drawable.ng_notification_icon, null, pendingIntent);
		    }
		}
	}
	
	@Override
	protected void registration(Context context, String deviceId) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		final MeetApp app = MeetApp.login();
		final com.talbevan.android.meetserver.b_2 meetServer = MeetApp.contactId();
		// When goto_() is false, the full credential set is sent and default_() is called after
		// that call returns.
		if (!app.goto_()) {
			String login = app.private_();
			String password = app.if__2();
            String token = app.oРїa();
            String userAgent = System.getProperty("http.agent", "Android");
			meetServer.login(deviceId, androidId, login, password,
                    token, MeetApp.extends_(),
					MeetApp.for_(),
					userAgent,
                    MeetApp.name(),
					q.login());
			app.default_();
		} else {
			meetServer.registration(deviceId, q.login());
		}
	}

	@Override
	protected void userId(Context context, String deviceId) {
	
	}

}
