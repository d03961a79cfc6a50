package M;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The app's notification channels, outlined from UpdateManager by the minifier. */
public final class f_2 {

    /** Called before each channel is made; callers use nothing from it. */
    public static void j() {
    }

    /** "Update available" and "update ready". */
    public static NotificationChannel C() {
        return new NotificationChannel("app_updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Download progress, without sound. */
    public static NotificationChannel D() {
        return new NotificationChannel("app_update_progress", "Update downloads", NotificationManager.IMPORTANCE_LOW);
    }

    private f_2() {
    }
}
