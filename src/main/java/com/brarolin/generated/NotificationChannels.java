/*
 * Builds, but does not register, the two channel objects whose IDs UpdateManager's notifications
 * name: offers and ready updates at default importance, download progress at low importance.
 */
package com.brarolin.generated;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The app's notification channels (API 26+). */
public final class NotificationChannels {

    /**
     * Called before each channel is made; there is nothing to prepare, and callers use nothing from it.
     */
    public static void prepare() {
    }

    /** "Update available" and "update ready". */
    public static NotificationChannel updates() {
        // Default importance lets these alert with sound, unlike the progress channel.
        return new NotificationChannel(UpdateManager.CHANNEL_ID, "App updates",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Download progress, without sound. */
    public static NotificationChannel progress() {
        return new NotificationChannel(UpdateManager.PROGRESS_CHANNEL_ID, "Update downloads",
                NotificationManager.IMPORTANCE_LOW);
    }

    private NotificationChannels() {
    }
}
