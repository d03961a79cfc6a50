package com.brarolin.generated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Site site;

    @Before
    public void startSite() throws Exception {
        site = new Site();
    }

    @After
    public void stopSite() {
        site.close();
    }

    @Test
    public void downloadsVerifiesAndStagesTheOffer() throws Exception {
        byte[] apk = site.offer(2);
        File file = UpdateManager.download(app, UpdateManager.check(app), null);
        assertEquals("update.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(file, UpdateManager.getReadyFile(app));
        assertEquals("2.0", UpdateManager.getReadyVersionName(app));
    }
}
