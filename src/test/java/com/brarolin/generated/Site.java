/*
 * A JUnit rule that, before each test, starts UpdateServer on a new temporary folder at a free
 * port and points App.appConfig's app_url at it, then stops the server after the test. Tests put
 * files into dir: offer builds update.apk with aapt and writes a version.json that describes it,
 * versionJson writes any description, and url gives the address of a served path. installedVersion
 * and sha256 let tests set or compare what the app has or downloads.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import site.UpdateServer;

/** A test's copy of the app's site: the site replacement on 127.0.0.1, with the app's config pointed at it. */
final class Site extends ExternalResource {
    Path dir;
    HttpServer server;

    @Override
    protected void before() throws Exception {
        dir = Files.createTempDirectory("site");
        server = UpdateServer.start(dir, 0);
        App.appConfig.put("app_url", url(""));
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    /** Makes update.apk of this app with aapt (extra aapt arguments allowed) and describes it in version.json. */
    JSONObject offer(int versionCode, String... aaptArgs) throws Exception {
        Path apk = dir.resolve("update.apk");
        // --replace-version makes the given version code and name override the manifest's, so
        // offer(7) yields code 7 and name "7.0". The aaptArgs are appended after -F.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--replace-version",
                "--version-code", String.valueOf(versionCode), "--version-name", versionCode + ".0",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()));
        cmd.addAll(Arrays.asList(aaptArgs));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        byte[] bytes = Files.readAllBytes(apk);
        return versionJson(new JSONObject().put("version_code", versionCode).put("version", versionCode + ".0")
                .put("download_url", url("update.apk")).put("size", bytes.length).put("sha256", sha256(bytes)));
    }

    JSONObject versionJson(JSONObject json) throws Exception {
        Files.writeString(dir.resolve("version.json"), json.toString());
        return json;
    }

    byte[] apk() throws Exception {
        return Files.readAllBytes(dir.resolve("update.apk"));
    }

    /** As after an update: the installed app's version code. */
    static void installedVersion(Context app, long versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(versionCode);
    }

    static String sha256(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as a positive number and %064x pads with zeros, so a digest
        // whose first byte is 0x0a still gives 64 hex digits starting "0a".
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
