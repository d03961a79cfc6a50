/*
 * Robolectric tests of UpdateManager's notifications that call its static methods with the test
 * application and then read back what the shadow NotificationManager recorded. They check the
 * update notice's title and the activity its tap opens, that none of three notices appears while
 * MainActivity is open, and the progress notice's percent text and value, with each cancel call
 * emptying the list again.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void announcesInTheBackgroundAndOpensTheApp() {
        UpdateManager.announceAvailable(app);
        // get(0) throws an index error if announceAvailable posted nothing, so this test needs at
        // least one notification to be posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Brarolin update available", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        UpdateManager.cancelNotification(app);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nothingIsPostedWhileTheAppIsOpen() {
        app.getSharedPreferences(UpdateManager.PREFS, 0).edit().putBoolean(UpdateManager.K_AUTO_UPDATE, false).apply();
        // setup() takes MainActivity through create, start and resume, so the app is in the
        // foreground for the three calls below.
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateManager.announceAvailable(app);
        UpdateManager.announceReady(app);
        UpdateManager.notifyProgress(app, 50);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void progressShowsThePercentUntilCancelled() {
        UpdateManager.notifyProgress(app, 42);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("42%", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(42, n.extras.getInt(Notification.EXTRA_PROGRESS));
        UpdateManager.cancelProgress(app);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
