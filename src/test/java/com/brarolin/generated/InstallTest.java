/*
 * Robolectric tests of UpdateManager.install and of the path its result takes back, each starting
 * from a version 2 update staged in @Before. They check that install commits a session and that
 * results sent to its PendingIntent reach UpdateInstallReceiver. They also check that installing
 * needs the unknown-sources grant, that each install counts toward a limit of attempts, and how
 * MainActivity treats both.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    @Rule
    public final Site site = new Site();
    private File staged;

    @Before
    public void stageUpdate() throws Exception {
        site.offer(2);
        staged = UpdateManager.download(app, UpdateManager.check(app), null);
    }

    private PendingIntent installResult() {
        // The session ID is the PendingIntent's request code, so it picks out the broadcast that
        // install registered.
        int session = pm.getPackageInstaller().getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns only an existing matching PendingIntent and never makes one, so
        // this finds the one from install or gives null.
        return PendingIntent.getBroadcast(app, session,
                new Intent(app, UpdateInstallReceiver.class).setAction("com.brarolin.generated.UPDATE_INSTALL_RESULT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void commitsASessionWhoseResultReachesTheReceiver() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        UpdateManager.install(app, staged);
        assertEquals("com.brarolin.generated", pm.getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        // Sends a failure status with its message through that broadcast.
        installResult().send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Storage full"));
        // Broadcasts are delivered on the main looper, so it runs until idle before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Storage full", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void pendingUserActionOpensTheSystemConfirmation() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        UpdateManager.install(app, staged);
        installResult().send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver started the confirmation intent carried in EXTRA_INTENT.
        assertEquals("confirm", shadowOf((Application) app).getNextStartedActivity().getAction());
    }

    @Test
    public void needsTheGrantAndCountsEachAttempt() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(false);
        // Without the grant install throws SecurityException.
        assertThrows(SecurityException.class, () -> UpdateManager.install(app, staged));
        shadowOf(pm).setCanRequestPackageInstalls(true);
        for (int attempt = 0; attempt < 3; attempt++) {
            assertFalse(UpdateManager.attemptsExhausted(app, 2));
            UpdateManager.install(app, staged);
        }
        // Three counted installs of version 2 use up its attempts.
        assertTrue(UpdateManager.attemptsExhausted(app, 2));
    }

    @Test
    public void theScreenStopsInstallingByItselfAfterThreeAttemptsButItsButtonStillInstalls() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        for (int attempt = 0; attempt < 3; attempt++) {
            UpdateManager.install(app, staged);
        }
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle();
        // Three earlier attempts keep the resume path from installing, so no fourth session
        // appears.
        assertEquals(3, pm.getPackageInstaller().getAllSessions().size());
        screen.findViewById(R.id.update).performClick();
        AppLauncher.settle();
        // The button ignores the limit and commits a fourth session.
        assertEquals(4, pm.getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void theScreenWithoutTheGrantShowsWhyAndOpensTheSetting() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(false);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.settle();
        // The message of the SecurityException reaches the status line, and the settings page for
        // the grant is opened.
        assertEquals("Installing updates is not allowed for this app yet",
                ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
