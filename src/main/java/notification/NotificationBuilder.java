/*
 * Builds a notification on the keep-alive channel from fields set one by one: the small icon on
 * notification.icon, the texts, flags, tap intent and priority.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import compat.CompatHelper;

public final class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5120;

    private final Context context;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean autoCancel;
    public int priority;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /** Long texts are cut to the length a notification keeps. */
    public static CharSequence safeText(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification built = new Notification.Builder(context, CompatHelper.CHANNEL_ID)
                .setSmallIcon(Icon.createWithResource(context, notification.icon))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)
                .setPriority(priority)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
