/*
 * An image download that ends in a system notification. The constructor keeps every notification
 * field and passes the image URL to the download base class. downloadComplete then posts on the
 * app's channel under the given id. When the image data is null, the notification has no large
 * icon.
 */
package com.talbevan.meet4u;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.talbevan.android.Notification;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.ImageDownloadCommand;
import com.talbevan.android.meetserver.ImageDownloader;

/**
 * Downloads a push's image and posts its notification with the image as the large icon; without
 * the image the notification is posted plain.
 */
public class NotificationImageCommand extends ImageDownloadCommand {

    private final Context context;
    private final int id;
    private final String title;
    private final String text;
    private final PendingIntent pendingIntent;
    private final int smallIcon;

    public NotificationImageCommand(Backend backend, ImageDownloader manager, Context context, int id,
            String title, String text, PendingIntent pendingIntent, int smallIcon, String imageUrl) {
        super(backend, manager, imageUrl);
        this.context = context;
        this.id = id;
        this.title = title;
        this.text = text;
        this.pendingIntent = pendingIntent;
        this.smallIcon = smallIcon;
    }

    @Override
    protected void downloadComplete(byte[] imageData) {
        // decodeByteArray reads the whole array and returns null for bytes it cannot decode, so an
        // undecodable image also posts without the icon.
        Notification.show(context, MeetApp.NOTIFICATION_CHANNEL, id, title, text, smallIcon,
                imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length),
                pendingIntent);
    }
}
