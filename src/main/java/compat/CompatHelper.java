/*
 * Notification channel and foreground-service calls of the keep-alive service, for Android O and
 * later.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class CompatHelper {
    public static final String CHANNEL_ID = "task_keep_alive";
    private static final String CHANNEL_NAME = "任务保活";
    private static final String CHANNEL_DESCRIPTION = "任务进行中保持应用在后台运行";

    private CompatHelper() {}

    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    /** Nothing needs preparing before the channel is created on these SDK levels. */
    public static void prepareChannel() {}

    public static NotificationChannel create() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyName(NotificationChannel channel) {
        channel.setName(CHANNEL_NAME);
    }

    public static void applyDescription(NotificationChannel channel) {
        channel.setDescription(CHANNEL_DESCRIPTION);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
