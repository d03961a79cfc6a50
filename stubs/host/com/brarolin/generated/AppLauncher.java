/*
 * Stand-in for the phone that starts the app. Under Robolectric it boots the real App from the
 * manifest and opens MainActivity as the launcher icon would, on a phone on Wi-Fi whose user has
 * let the app install unknown apps in Settings; it waits for the update flow to settle and prints
 * what the user would see. Not one of the tests `mvn test` runs: start it with
 * `mvn test -Dtest=AppLauncher`, with the site replacement serving app_url.
 */
package com.brarolin.generated;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** The phone joins a Wi-Fi network, which is not metered. */
    static void onWifi(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the app's update work, then for what it posted to the main thread. */
    static void settle() throws Exception {
        App.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        onWifi(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        System.out.println("Starting " + app.getString(R.string.app_name) + " (version code "
                + UpdateManager.currentVersionCode(app) + "), site " + App.appConfig.optString("app_url"));

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        System.out.println("Screen: " + ((TextView) screen.findViewById(R.id.status)).getText());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Staged update: " + UpdateManager.getReadyFile(app));
        for (PackageInstaller.SessionInfo session : app.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("Installer session " + session.getSessionId() + " for " + session.getAppPackageName());
        }
        for (Intent result : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Session committed, its result sent to " + result.getComponent().getShortClassName());
        }
    }
}
