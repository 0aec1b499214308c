package com.lanvevel.ble.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification channels, through the application context that BleApplication hands in.
 */
public final class NotificationUtils {

    private static Context sContext;

    private NotificationUtils() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Creating a channel that exists again only updates its name.
     */
    public static void createChannel(String id, String name, int importance) {
        getManager().createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    /**
     * False when the channel is missing or the user switched it off.
     */
    public static boolean isChannelEnabled(String id) {
        final NotificationChannel channel = getManager().getNotificationChannel(id);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationManager getManager() {
        return (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
