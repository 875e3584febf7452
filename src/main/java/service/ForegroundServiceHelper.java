/* Puts a service in the foreground with the keep-alive notification, typed as location work. */
package service;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundServiceHelper {
    private static final int NOTIFICATION_ID = 4201;

    private ForegroundServiceHelper() {}

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
