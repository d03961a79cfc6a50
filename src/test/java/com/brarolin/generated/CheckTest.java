/*
 * Robolectric tests of UpdateManager.check against the Site rule's server: which version answers
 * become an offer, which are dropped, and how the stored offer that getAvailable returns follows
 * each check and the installed version.
 */
package com.brarolin.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final Site site = new Site();

    @Test
    public void offersANewerVersionFromTheSite() throws Exception {
        site.offer(2);
        UpdateManager.Info info = UpdateManager.check(app);
        assertEquals(site.url("update.apk"), info.url);
        // check also stores the offer, which getAvailable returns here.
        assertEquals(2, UpdateManager.getAvailable(app).versionCode);
        assertEquals("2.0", UpdateManager.getAvailable(app).versionName);
    }

    @Test
    public void asksTheUpdateCheckServiceWhenConfigured() throws Exception {
        URI[] asked = new URI[1];
        // Records the request URI so the query can be compared below, and answers with a newer
        // version on the site's own update.apk.
        site.server.createContext("/service", exchange -> {
            asked[0] = exchange.getRequestURI();
            byte[] body = ("{\"update\": true, \"version_code\": 2, \"download_url\": \""
                    + site.url("update.apk") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // update_check_url sends the check to this handler; the other config values feed the
        // request's query.
        App.appConfig.put("app_url", "https://www.brarolin.test/").put("update_check_url", site.url("service"))
                .put("build_id", "").put("request_id", "r7");
        assertEquals(site.url("update.apk"), UpdateManager.check(app).url);
        assertEquals("domain=brarolin.test&name=Brarolin&platform=android&build=r7&version_code=1"
                + "&package=com.brarolin.generated", asked[0].getQuery());
    }

    private UpdateManager.Info checked(JSONObject versionJson) throws Exception {
        site.versionJson(versionJson);
        return UpdateManager.check(app);
    }

    @Test
    public void dropsAnOfferThatIsNotNewerNotWantedOrUntrusted() throws Exception {
        String url = site.url("update.apk");
        // A newer version on a host other than the site's is dropped.
        assertNull(checked(new JSONObject().put("version_code", 2).put("download_url", "http://elsewhere.test/u.apk")));
        for (JSONObject dropped : new JSONObject[] {
                new JSONObject().put("update", true).put("version_code", 1).put("download_url", url),
                new JSONObject().put("update", false).put("version_code", 2).put("download_url", url)}) {
            // Each pass stores a good offer first, so the null from getAvailable afterwards proves
            // that a dropped answer also clears the stored one.
            assertNotNull(checked(new JSONObject().put("version_code", 2).put("download_url", url)));
            // The first answer is not newer than the installed version 1 despite update true; the
            // second is newer but says update false.
            assertNull(checked(dropped));
            assertNull(UpdateManager.getAvailable(app));
        }
    }

    @Test
    public void anExplicitFlagOffersAnUnknownVersionAndAnOddNameIsDropped() throws Exception {
        UpdateManager.Info info = checked(new JSONObject().put("update", true).put("version", "2.0 beta!")
                .put("download_url", site.url("update.apk")));
        // update true offers a version that has no version_code, leaving 0, and a name containing
        // a space and ! comes back empty.
        assertEquals(0, info.versionCode);
        assertEquals("", info.versionName);
    }

    @Test
    public void aStoredOfferIsDroppedOnceNoLongerNewer() throws Exception {
        assertNotNull(checked(new JSONObject().put("version_code", 2).put("download_url", site.url("update.apk"))));
        // Raising the installed version to 2 means the stored offer is no longer newer.
        Site.installedVersion(app, 2);
        assertNull(UpdateManager.getAvailable(app));
    }
}
