/*
 * Robolectric tests of the app's start-up and of the screen and job driving the update flow
 * against the Site rule's server. Each test sets up the network, the install grant and an offer as
 * needed, then opens MainActivity or starts UpdateCheckJob. It lets the queued worker steps finish
 * with AppLauncher.settle, then checks staged files, installer sessions, notifications and
 * preferences.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String configuredUrl = App.appConfig.optString("app_url");
    @Rule
    public final Site site = new Site();

    @Test
    public void startsWithItsConfigAForegroundFlagAndTheBackgroundCheck() throws Exception {
        assertEquals("http://localhost:8080/", configuredUrl);
        // App.onCreate scheduled the periodic check, so the first pending job carries its ID.
        assertEquals(App.UPDATE_JOB_ID, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        assertFalse(App.isInForeground());
        // setup drives the activity through start and resume, which raises the started count.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(App.isInForeground());
        AppLauncher.settle();
        // Stopping the only activity brings the count back to zero.
        screen.pause().stop();
        assertFalse(App.isInForeground());
    }

    @Test
    public void screenDownloadsAndInstallsAnOfferByItself() throws Exception {
        AppLauncher.onWifi(app);
        // With AppLauncher.onWifi and the install grant, the resume path both downloads and
        // installs without the button.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        site.offer(2);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle();
        assertEquals("update.apk", UpdateManager.getReadyFile(app).getName());
        // One committed installer session shows that the automatic path reached install.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("Version 2.0 is ready to install", ((TextView) screen.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void settingsDecideWhatDownloadsByItself() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle();
        // Under the test's default network canAutoDownloadNow is false until allow_metered is
        // ticked; auto_update starts ticked, so one click turns automatic updates off.
        assertFalse(UpdateManager.canAutoDownloadNow(app));
        ((CheckBox) screen.findViewById(R.id.allow_metered)).performClick();
        assertTrue(UpdateManager.canAutoDownloadNow(app));
        ((CheckBox) screen.findViewById(R.id.auto_update)).performClick();
        assertFalse(UpdateManager.isAutoUpdateEnabled(app));
    }

    @Test
    public void withAutomaticUpdatesOffNothingChecksByItself() throws Exception {
        site.offer(2);
        app.getSharedPreferences(UpdateManager.PREFS, 0).edit().putBoolean(UpdateManager.K_AUTO_UPDATE, false).apply();
        // The job returns false at once when automatic updates are off.
        assertFalse(Robolectric.buildService(UpdateCheckJob.class).create().get()
                .onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        Robolectric.buildActivity(MainActivity.class).setup();
        AppLauncher.settle();
        // K_LAST_CHECK stays absent, showing that neither the job nor the screen's resume ran a
        // check.
        assertFalse(app.getSharedPreferences(UpdateManager.PREFS, 0).contains(UpdateManager.K_LAST_CHECK));
    }

    @Test
    public void backgroundCheckOnMobileDataAnnouncesTheOffer() throws Exception {
        site.offer(2);
        UpdateCheckJob job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        AppLauncher.settle();
        // Without onWifi automatic download is not allowed, so the job posts the notice that an
        // update is available and stages nothing.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Brarolin update available", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, UpdateManager.getReadyFile(app));
    }
}
