/*
 * Stand-in for AndroidX's notification manager compat (androidx.core, which no reachable registry
 * serves), under the minified name the app's code uses: only the members it calls, handing on to
 * the platform's NotificationManager.
 */
package z;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class M_2 {
    public final NotificationManager b;

    public M_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Whether the user lets this app post notifications. */
    public boolean a() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || b.areNotificationsEnabled();
    }

    /** Posts (or replaces) the notification with this id. */
    public void b(int id, Notification notification) {
        b.notify(null, id, notification);
    }
}
