/*
 * Robolectric tests of UpdateManager.download: staging a verified file in files/updates, refusing
 * bad offers, resuming partial downloads and following redirects. After each refusal the tests
 * check that nothing stays staged. The helper partial plants an update.apk.part and its meta file
 * and swaps in a recording handler, so tests see the Range and If-Range headers each request
 * sends.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File updates = new File(app.getFilesDir(), "updates");
    @Rule
    public final Site site = new Site();

    @Test
    public void downloadsVerifiesAndStagesTheOffer() throws Exception {
        site.offer(2);
        // A null progress callback is accepted when nothing shows the download.
        File file = UpdateManager.download(app, UpdateManager.check(app), null);
        assertEquals("update.apk", file.getName());
        assertArrayEquals(site.apk(), Files.readAllBytes(file.toPath()));
        // Staging makes the file the ready one and keeps the offer's version name with it.
        assertEquals(file, UpdateManager.getReadyFile(app));
        assertEquals("2.0", UpdateManager.getReadyVersionName(app));
    }

    @Test
    public void anIntegrityMismatchIsRejectedAndNotOfferedAgain() throws Exception {
        JSONObject offer = site.offer(2);
        // The first offer claims a SHA-256 that the archive does not have; the second claims a
        // size of 1 on a different URL.
        for (JSONObject wrong : new JSONObject[] {
                new JSONObject(offer.toString()).put("sha256", Site.sha256(new byte[1])),
                new JSONObject(offer.toString()).put("size", 1).put("download_url", site.url("update.apk?again"))}) {
            site.versionJson(wrong);
            UpdateManager.Info info = UpdateManager.check(app);
            assertThrows(UpdateManager.Rejected.class, () -> UpdateManager.download(app, info, null));
            // After a rejection the same answer is no longer offered.
            assertNull(UpdateManager.check(app));
            // The rejected bytes are not left staged.
            assertFalse(new File(updates, "update.apk").exists());
        }
    }

    /** Leaves a partial download of update.apk with the server's ETag; records what the server is asked. */
    private List<String> partial(byte[] bytes, HttpHandler answer) throws Exception {
        // The ETag comes from the running server, so the meta file names the validator that server
        // really sends.
        String etag = new URL(site.url("update.apk")).openConnection().getHeaderField("ETag");
        updates.mkdirs();
        Files.write(new File(updates, "update.apk.part").toPath(), bytes);
        Files.writeString(new File(updates, "update.apk.part.meta").toPath(), site.url("update.apk") + "|" + etag + "|");
        List<String> asked = new ArrayList<>();
        site.server.createContext("/update.apk", exchange -> {
            // Logs each request as its Range and If-Range values, with null where a header is
            // absent.
            asked.add(exchange.getRequestHeaders().getFirst("Range") + " " + exchange.getRequestHeaders().getFirst("If-Range"));
            answer.handle(exchange);
        });
        // Added before any request arrives, so the ETag sits at index 0 and requests follow it.
        asked.add(etag);
        return asked;
    }

    @Test
    public void resumesAPartialWithItsValidator() throws Exception {
        site.offer(2);
        List<String> asked = partial(Arrays.copyOf(site.apk(), 1000), exchange -> UpdateServer.handle(site.dir, exchange));
        File file = UpdateManager.download(app, UpdateManager.check(app), null);
        // With 1000 bytes on disk the download asks for bytes=1000- with the ETag as If-Range, and
        // makes no second request.
        assertEquals("bytes=1000- " + asked.get(0), asked.get(1));
        assertEquals(2, asked.size());
        assertArrayEquals(site.apk(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aResumePastTheEndRestartsFromScratch() throws Exception {
        site.offer(2);
        byte[] apk = site.apk();
        // The partial is one byte longer than the archive: for a 5000-byte archive the first
        // request asks for bytes=5001-, and after that answer the download asks again with neither
        // header.
        List<String> asked = partial(new byte[apk.length + 1], exchange -> UpdateServer.handle(site.dir, exchange));
        assertArrayEquals(apk, Files.readAllBytes(UpdateManager.download(app, UpdateManager.check(app), null).toPath()));
        assertEquals(Arrays.asList("bytes=" + (apk.length + 1) + "- " + asked.get(0), "null null"), asked.subList(1, 3));
    }

    @Test
    public void aResumeAnsweredFromElsewhereRestartsFromScratch() throws Exception {
        site.offer(2);
        byte[] apk = site.apk();
        List<String> asked = partial(new byte[1000], exchange -> {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (apk.length - 1) + "/" + apk.length);
            // A range request gets 206 but a Content-Range starting at byte 0, not at the 1000
            // bytes already on disk.
            exchange.sendResponseHeaders(exchange.getRequestHeaders().containsKey("Range") ? 206 : 200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        assertArrayEquals(apk, Files.readAllBytes(UpdateManager.download(app, UpdateManager.check(app), null).toPath()));
        // The second request carries neither header, so the download starts over instead of
        // appending a range that starts at 0.
        assertEquals("null null", asked.get(2));
    }

    private static UpdateManager.Info info(String url) {
        // An offer with only a URL tests download's own checks apart from check.
        UpdateManager.Info info = new UpdateManager.Info();
        info.url = url;
        return info;
    }

    @Test
    public void followsOnlyRedirectsToTrustedHosts() throws Exception {
        site.offer(2);
        site.server.createContext("/away", exchange -> {
            // Redirects to whatever the query names, so one handler serves both a foreign absolute
            // target and a relative one.
            exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        IOException refused = assertThrows(IOException.class,
                () -> UpdateManager.download(app, info(site.url("away?http://elsewhere.test/update.apk")), null));
        assertEquals("Redirect to an untrusted host", refused.getMessage());
        // The relative target resolves against the site itself and is followed.
        assertEquals("update.apk", UpdateManager.download(app, info(site.url("away?update.apk")), null).getName());
    }

    private void assertRejected(String url, String reason) {
        // Besides giving the reason, a refusal must leave nothing ready and no update.apk on disk.
        assertEquals(reason, assertThrows(UpdateManager.Rejected.class,
                () -> UpdateManager.download(app, info(url), null)).getMessage());
        assertNull(UpdateManager.getReadyFile(app));
        assertFalse(new File(updates, "update.apk").exists());
    }

    private static SigningInfo signedBy(String certificate) {
        SigningInfo signingInfo = new SigningInfo();
        // Signature(String) takes the certificate as hex text; the shadow makes it the signing
        // info this object reports.
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        return signingInfo;
    }

    @Test
    public void refusesAnArchiveThatIsNotAZipOrOfAnotherApp() throws Exception {
        Files.writeString(site.dir.resolve("notes.txt"), "not an archive");
        assertRejected(site.url("notes.txt"), "Not an Android package");
        // The extra arguments give the offered archive another manifest package name.
        site.offer(2, "--rename-manifest-package", "com.other.app");
        assertRejected(site.url("update.apk"), "Update is for a different app");
    }

    /** One parsed archive a test: the host's parser keeps what it read of a path. */
    @Test
    public void refusesAnArchiveThatIsNotNewerOrSignedByAnotherKey() throws Exception {
        site.offer(1);
        // Version 1 equals the installed version, so it is not newer.
        assertRejected(site.url("update.apk"), "Update is not newer than the installed version");

        site.offer(2);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = signedBy("0a0b");
        // Registered for the .part path, the file that is checked before it becomes update.apk:
        // same package and version 2, but a certificate unlike the installed one set next.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, "update.apk.part").getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("0c0d");
        assertRejected(site.url("update.apk"), "Update is signed with a different key");
    }

    @Test
    public void aStagedUpdateIsDeletedOnceInstalled() throws Exception {
        site.offer(2);
        File file = UpdateManager.download(app, UpdateManager.check(app), null);
        Site.installedVersion(app, 2);
        // Once the installed version reaches the staged one, getReadyFile returns null and the
        // file is deleted from disk.
        assertNull(UpdateManager.getReadyFile(app));
        assertFalse(file.exists());
    }
}
