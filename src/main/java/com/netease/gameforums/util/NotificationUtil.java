/*
 * Builds a notification with icon, title, text, tap action and current time. On Android 8 and
 * later it first registers the message channel and attaches the notification to it.
 */
package com.netease.gameforums.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * 通知栏消息
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "message";
    private static final String CHANNEL_NAME = "消息通知";

    /**
     * A notification that opens contentIntent. The caller sets ticker, defaults and flags and
     * posts it. From Android 8 it belongs to the app's one message channel.
     */
    @SuppressWarnings("deprecation")
    public static Notification createNotification(Context context, PendingIntent contentIntent,
                                                  String title, String text, int iconId) {
        Notification.Builder builder;
        // The NotificationChannel class and the two-argument Builder exist only from API 26. Older
        // versions use the deprecated constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every call. Registering an existing channel id again does not reset settings
            // the user changed.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }
}
