/*
 * Stand-in for AndroidX's NotificationManagerCompat (androidx.core, which no reachable registry
 * serves): only the members the app's code calls, handing on to the platform's NotificationManager.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationManagerCompat {
    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Whether the user lets this app post notifications. */
    public boolean areNotificationsEnabled() {
        // Below API 24 this always answers true, while AndroidX checks the app-ops notification
        // setting on API 19 to 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || mNotificationManager.areNotificationsEnabled();
    }

    /** Posts (or replaces) the notification with this id. */
    public void notify(int id, Notification notification) {
        mNotificationManager.notify(null, id, notification);
    }
}
