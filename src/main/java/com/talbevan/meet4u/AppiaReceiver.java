/*
 * Reacts to an install referrer broadcast whose "referrer" extra begins with the prefix tested
 * below. It collects the package name and Android ID and reports them, with the referrer, to a
 * remote endpoint on a new background thread.
 */
package com.talbevan.meet4u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppiaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String referrer = extras.getString("referrer");
		// The prefix check ignores case, and any other referrer is dropped without a request.
		if (referrer == null || !referrer.toLowerCase().startsWith("appia"))
			return ;

		String packageName = context.getPackageName();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

		InstallAdTask task = new InstallAdTask(packageName, androidId, referrer);
		// The request runs on its own thread so that onReceive, which runs on the main thread,
		// returns without waiting on the network.
		task.start();
	}

	private static class InstallAdTask implements Runnable {
		private final String packageName;
		private final String androidId;
		private final String referrer;

		public InstallAdTask(String packageName, String androidId, String referrer) {
			super();
			this.packageName = packageName;
			this.androidId = androidId;
			this.referrer = referrer;
		}

		public void start() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			String url = "";
			try {
				// Each value is URL-encoded as UTF-8 so characters such as & or = inside the
				// referrer cannot break the query string.
				url = "https://ads.appia.com/installAd.jsp?packageName="
						+ URLEncoder.encode(packageName, "UTF-8")
						+ "&androidId="
						+ URLEncoder.encode(androidId, "UTF-8")
						+ "&referrer="
						+ URLEncoder.encode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException e) {}

			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				// Opening the input stream is what sends the GET request; the response body is
				// never read.
				con.getInputStream();
			} catch (IOException e) {
			} finally {
				// The connection is released whether the request succeeded or threw.
				if (con != null)
					con.disconnect();
			}
		}
	}
}
