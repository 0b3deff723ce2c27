/*
 * Builds and posts status-bar notifications. showLaunchApp resolves the app's launch intent, wraps
 * it in a PendingIntent and passes it to show. show assembles a NotificationCompat with a checked
 * small icon, a scaled large icon and default alerts, then posts it under the given id. On Android
 * O and later the channel named by channelId should already be registered through
 * createNotificationChannel for the notification to appear. Failures in the icon lookup and in
 * posting are logged under "MeetApp" rather than thrown.
 */
package com.talbevan.android;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public final class Notification
{
	public static Intent getLaunchAppIntent(final Context context)
	{
		final String packageName = context.getPackageName();
		// getLaunchIntentForPackage returns null when the package has no launcher activity.
		return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}

	public static void showLaunchApp(final Context context, final String channelId, final int id, final String title,
			final String text, final int smallIcon, final Bitmap largeIcon)
	{
		final Intent appIntent = getLaunchAppIntent(context);
		// Without a launch intent there is nothing to open on tap, so no notification is shown at
		// all.
		if (appIntent == null)
		{
			return;
		}
		// A context that is not an Activity needs NEW_TASK to start an activity.
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
		show(context, channelId, id, title, text, smallIcon, largeIcon, pendingIntent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Bitmap notificationScale(final Bitmap source, final Resources res)
	{
		final int width = source.getWidth();
		final int height = source.getHeight();
		final int scaledWidth =
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		final int scaledHeight =
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

		// Taking the larger ratio makes the result cover both target sizes. For example, a 256x128
		// source and a 64x64 target give ratios 0.25 and 0.5; 0.5 wins, giving 128x64.
		final float ratio = Math.max(scaledWidth / (float) width, scaledHeight / (float) height);
		return Bitmap.createScaledBitmap(source, (int) (width * ratio), (int) (height * ratio),
				true);
	}

	public static void show(final Context context, final String channelId, final int id,
			final String title, final String text, final int smallIcon, final Bitmap largeIcon,
			final PendingIntent pendingIntent)
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentTitle(title);
		builder.setContentText(text);
		// Zero means no small icon; otherwise the id is first resolved so that an id with no
		// drawable behind it is never handed to the builder.
		if (smallIcon != 0)
		{
			// Check icon
			Drawable drawable = null;
			try
			{
				drawable = context.getResources().getDrawable(smallIcon);
			}
			catch (final Exception e)
			{
				Log.w("MeetApp", e.getMessage(), e);
			}

			if (drawable != null)
			{
				builder.setSmallIcon(smallIcon);
			}
		}

		if (largeIcon != null)
		{
			builder.setLargeIcon(notificationScale(largeIcon, context.getResources()));
		}

		// DEFAULT_ALL turns on every default: sound, vibration and lights.
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setContentIntent(pendingIntent);
		// Tapping the notification also dismisses it.
		builder.setAutoCancel(true);

		// Posting errors are caught and logged so that a failure here does not reach the caller.
		try
		{
			final NotificationManager manager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(id, builder.build());
		}
		catch (final Exception e)
		{
			Log.w("MeetApp", e.getMessage(), e);
		}
	}

	/**
	 * A SecurityException from cancelAll is logged and swallowed.
	 */
	public static void cancelAll(final Context context)
	{
		final NotificationManager manager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			manager.cancelAll();
		}
		catch (final SecurityException exc)
		{
			Log.e("MeetApp", "Exception", exc);
		}
	}

	public static void createNotificationChannel(final Context context, String channelId,
			String name, String description)
	{
		// NotificationChannel exists only from API 26; on older versions this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel(channelId, name,
					NotificationManager.IMPORTANCE_DEFAULT);
			if (description != null)
			{
				channel.setDescription(description);
			}
			final NotificationManager manager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
	}
}
