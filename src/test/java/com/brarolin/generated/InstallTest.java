package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private Site site;
    private File staged;

    @Before
    public void stageUpdate() throws Exception {
        site = new Site();
        site.offer(2);
        staged = UpdateManager.download(app, UpdateManager.check(app), null);
    }

    @After
    public void stopSite() {
        site.close();
    }

    @Test
    public void commitsASessionWhoseResultReachesTheReceiver() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        UpdateManager.install(app, staged);
        PackageInstaller.SessionInfo session = pm.getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.brarolin.generated", session.getAppPackageName());
        assertEquals(false, UpdateManager.attemptsExhausted(app, 2));

        PendingIntent result = PendingIntent.getBroadcast(app, session.getSessionId(),
                new Intent(app, UpdateInstallReceiver.class).setAction("com.brarolin.generated.UPDATE_INSTALL_RESULT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        result.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Storage full"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Storage full", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
