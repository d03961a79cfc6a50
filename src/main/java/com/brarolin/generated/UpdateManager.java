/*
 * Runs the app's self-update cycle. check asks a manifest endpoint whether a newer build exists
 * and caches the offer in shared preferences. download fetches the APK into a private updates
 * directory, resuming through HTTP ranges when it can, verifies size, SHA-256, package name,
 * version and signer, then renames it to update.apk and records it as staged. install streams the
 * staged file into a PackageInstaller session whose result is broadcast to UpdateInstallReceiver.
 * Every step shares one SharedPreferences file holding the offer fields, the staged-file fields,
 * per-version install attempt counters and a single rejected URL, and download needs the Info that
 * check or getAvailable produces.
 */
package com.brarolin.generated;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.net.ConnectivityManagerCompat;

/*
 * Downloads self-updates from the app's own site (or the update-check host),
 * verifies them (size + SHA-256 when provided + package identity + version +
 * signing certificate) and stages the APK for installation.
 */
public final class UpdateManager {

    /**
     * One private preferences file holds every key below, so check, download, install and the
     * settings accessors all read and write the same store.
     */
    public static final String PREFS = "brarolin_prefs";

    // Preference keys
    public static final String K_AUTO_UPDATE = "auto_update_enabled";
    /**
     * Defaults to false when never set; canAutoDownloadNow treats true as permission to download
     * on any network.
     */
    public static final String K_ALLOW_METERED = "update_allow_metered";
    /**
     * Epoch milliseconds, stamped at the start of every check, before the network is touched, so
     * it also records failed checks.
     */
    static final String K_LAST_CHECK = "last_update_check";
    /**
     * The three K_READY_* keys are written together by download once a verified APK is renamed
     * into place, and removed together by clearReady.
     */
    static final String K_READY_PATH = "update_ready_path";
    static final String K_READY_VERSION = "update_ready_version";
    static final String K_READY_NAME = "update_ready_name";
    /**
     * The key is this prefix plus a version code, e.g. "update_attempts_42"; install increments it
     * and attemptsExhausted compares it with MAX_AUTO_INSTALL_ATTEMPTS.
     */
    static final String K_ATTEMPTS = "update_attempts_"; // + versionCode
    /**
     * The five K_AVAIL_* keys are written together by check and read back together by
     * getAvailable, so an offer survives process restarts.
     */
    static final String K_AVAIL_URL = "update_avail_url";
    static final String K_AVAIL_SIZE = "update_avail_size";
    static final String K_AVAIL_SHA = "update_avail_sha";
    static final String K_AVAIL_VERSION = "update_avail_version";
    static final String K_AVAIL_NAME = "update_avail_name";
    /**
     * Holds only one URL; each later rejection overwrites the previous one.
     */
    static final String K_REJECTED_URL = "update_rejected_url"; // a rejected URL is not offered again

    /**
     * Counts followed redirects, so a download may issue up to six requests in total.
     */
    private static final int MAX_REDIRECTS = 5;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One offered update, built by check from the manifest or by getAvailable from preferences and
     * then handed to download. An empty or null sha256 and a size of 0 mean "not provided" and
     * skip those checks, and a versionCode of 0 means unknown.
     */
    public static final class Info {
        public String url, sha256, versionName = "";
        public long size, versionCode;
    }

    /**
     * Defaults to true, so auto-update is on until the user turns it off.
     */
    public static boolean isAutoUpdateEnabled(Context context) {
        return prefs(context).getBoolean(K_AUTO_UPDATE, true);
    }

    public static boolean isMeteredAllowed(Context context) {
        return prefs(context).getBoolean(K_ALLOW_METERED, false);
    }

    /**
     * Returns 0 when the lookup fails, which makes every positive remote version code compare as
     * newer.
     */
    public static long currentVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(pi);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns the staged APK only if the file still exists and its recorded version is unknown (0)
     * or newer than the installed one. Otherwise it clears the staged state, deleting the file, so
     * after the update installs the leftover APK is removed on the next call.
     */
    public static File getReadyFile(Context context) {
        SharedPreferences prefs = prefs(context);
        String path = prefs.getString(K_READY_PATH, "");
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            long readyVersion = prefs.getLong(K_READY_VERSION, 0L);
            // Example: staged version 13 with installed 12 keeps the file, but once 13 is
            // installed, 13 > 13 fails and the entry is cleared.
            if (file.isFile() && (readyVersion <= 0 || readyVersion > currentVersionCode(context))) {
                return file;
            }
            clearReady(context);
        }
        return null;
    }

    public static String getReadyVersionName(Context context) {
        String name = prefs(context).getString(K_READY_NAME, "");
        // Guards against a null stored value so callers always get a string, empty when no name
        // was recorded.
        return name != null ? name : "";
    }

    /** True when downloading is allowed on the current network (not metered, or user opted in). */
    public static boolean canAutoDownloadNow(Context context) {
        // The user's metered opt-in short-circuits, so the network is only inspected when that
        // opt-in is off.
        if (isMeteredAllowed(context)) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the network cannot be classified, so downloading is
        // refused.
        if (cm == null) {
            return false;
        }
        return !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    /**
     * With the limit of 3, a version becomes exhausted once install has been called three times
     * for it.
     */
    public static boolean attemptsExhausted(Context context, long versionCode) {
        return prefs(context).getInt(K_ATTEMPTS + versionCode, 0) >= MAX_AUTO_INSTALL_ATTEMPTS;
    }

    // ------------------------------------------------------------------
    // Checking
    // ------------------------------------------------------------------

    /** Query the manifest. Returns update info, or null (up to date / unreachable / blocked). */
    public static Info check(Context context) {
        // The application context is used throughout so the preference writes do not depend on the
        // caller's lifetime.
        Context app = context.getApplicationContext();
        prefs(app).edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply();
        try {
            org.json.JSONObject cfg = App.appConfig;
            String appUrl = cfg.optString("app_url", "");
            String checkUrl = cfg.optString("update_check_url", "");
            String buildId = cfg.optString("build_id", "");
            // request_id is the fallback identifier when build_id is absent; the dedicated check
            // endpoint is used only when one of them is present.
            if (buildId.isEmpty()) {
                buildId = cfg.optString("request_id", "");
            }
            long current = currentVersionCode(app);

            String endpoint;
            if (!checkUrl.isEmpty() && !buildId.isEmpty()) {
                endpoint = Uri.parse(checkUrl).buildUpon()
                        .appendQueryParameter("domain", stripWww(hostOf(appUrl)))
                        .appendQueryParameter("name", cfg.optString("app_name", ""))
                        .appendQueryParameter("platform", "android")
                        .appendQueryParameter("build", buildId)
                        .appendQueryParameter("version_code", String.valueOf(current))
                        .appendQueryParameter("package", app.getPackageName())
                        .build().toString();
            } else {
                Uri u = Uri.parse(appUrl);
                if (u.getHost() == null) {
                    return null;
                }
                endpoint = u.getScheme() + "://" + u.getEncodedAuthority() + "/version.json";
            }

            org.json.JSONObject m = fetchJson(endpoint);
            if (m == null) {
                return null;
            }
            // download_url is preferred and apk_url is the fallback key for the same value.
            String url = m.optString("download_url", "");
            if (url.isEmpty()) {
                url = m.optString("apk_url", "");
            }
            long remoteCode = m.optLong("version_code", 0);
            // An explicit "update" field overrides the version comparison. Without it, remote 15
            // against installed 14 means an update, and a missing version_code (0) never does.
            boolean update = m.has("update") ? m.optBoolean("update", false) : remoteCode > current;
            if (!update || url.isEmpty()) {
                clearAvailable(app);
                return null;
            }
            // Even when the manifest says update, a known remote version that is not newer is
            // dropped. Example: update=true with version_code 14 while 14 is installed returns
            // null.
            if (remoteCode > 0 && remoteCode <= current) {
                clearAvailable(app);
                return null;
            }
            // An offer pointing off-site is ignored without clearing any previously cached offer.
            if (!isTrustedHost(url)) {
                return null;
            }
            // A URL that download earlier rejected is never re-offered; only a different URL can
            // bring the offer back.
            if (url.equals(prefs(app).getString(K_REJECTED_URL, ""))) {
                clearAvailable(app);
                return null;
            }

            Info info = new Info();
            info.url = url;
            info.sha256 = m.optString("sha256", "");
            info.size = m.optLong("size", 0);
            info.versionCode = remoteCode;
            String raw = m.optString("version", "");
            // A version label is kept only if it is 1 to 20 characters from letters, digits and .
            // + _ -, otherwise it becomes empty; e.g. "2.3.1-beta" is kept, while a 25-character
            // string is dropped.
            info.versionName = raw.matches("[0-9A-Za-z.+_-]{1,20}") ? raw : "";
            // Persists the offer so getAvailable can rebuild it later, e.g. after waiting for an
            // unmetered network.
            prefs(app).edit()
                    .putString(K_AVAIL_URL, info.url)
                    .putString(K_AVAIL_SHA, info.sha256)
                    .putLong(K_AVAIL_SIZE, info.size)
                    .putLong(K_AVAIL_VERSION, info.versionCode)
                    .putString(K_AVAIL_NAME, info.versionName)
                    .apply();
            return info;
        } catch (Exception ignored) {
            // Any failure, such as an unreachable host, malformed JSON or missing configuration,
            // ends in null, the same result as being up to date.
            return null;
        }
    }

    /** GETs a JSON document; null on a non-200 status or a body larger than 256 KiB. */
    private static JSONObject fetchJson(String url) throws IOException, JSONException {
        // The connection is closed in the finally block on every path, including the early null
        // returns.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            // Any status other than 200, redirects included, yields null rather than an exception.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    // The size is checked after each chunk, so reading stops as soon as the buffer
                    // passes 262,144 bytes, up to one 4 KiB chunk over.
                    if (bos.size() > 256 * 1024) {
                        return null;
                    }
                }
            }
            // A body that is not a JSON object throws JSONException, which check turns into null.
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Rebuilds the cached offer without network access, and returns null when nothing is cached.
     */
    public static Info getAvailable(Context context) {
        SharedPreferences p = prefs(context);
        String url = p.getString(K_AVAIL_URL, "");
        if (url == null || url.isEmpty()) {
            return null;
        }
        long code = p.getLong(K_AVAIL_VERSION, 0);
        // An offer whose known version is already installed is discarded here too, so a stale
        // cache does not survive an update.
        if (code > 0 && code <= currentVersionCode(context)) {
            clearAvailable(context);
            return null;
        }
        Info info = new Info();
        info.url = url;
        info.sha256 = p.getString(K_AVAIL_SHA, "");
        info.size = p.getLong(K_AVAIL_SIZE, 0);
        info.versionCode = code;
        // getString already defaults to empty; a stored null would pass through as null.
        info.versionName = p.getString(K_AVAIL_NAME, "");
        return info;
    }

    private static void clearAvailable(Context context) {
        // Removes every field check wrote, so getAvailable returns null until the next successful
        // check.
        prefs(context).edit().remove(K_AVAIL_URL).remove(K_AVAIL_SIZE).remove(K_AVAIL_SHA)
                .remove(K_AVAIL_VERSION).remove(K_AVAIL_NAME).apply();
    }

    /**
     * Deletes the staged file before removing its keys; a failed delete is ignored and the keys
     * are still cleared.
     */
    private static void clearReady(Context context) {
        SharedPreferences prefs = prefs(context);
        String path = prefs.getString(K_READY_PATH, "");
        if (path != null && !path.isEmpty()) {
            try {
                new File(path).delete();
            } catch (Exception ignored) {
            }
        }
        prefs.edit().remove(K_READY_PATH).remove(K_READY_VERSION).remove(K_READY_NAME).apply();
    }

    // ------------------------------------------------------------------
    // Download (resumable) + verification + staging
    // ------------------------------------------------------------------

    public interface Progress {
        /**
         * Receives whole-file percentages from 0 to 100, called only when the value changes.
         */
        void onProgress(int percent);
    }

    /**
     * Every user notification shares NOTIF_ID, so a new "available" or "ready" message replaces
     * the previous one.
     */
    static final String CHANNEL_ID = "app_updates";
    static final int NOTIF_ID = 7412;
    static final String PROGRESS_CHANNEL_ID = "app_update_progress";
    /**
     * The progress notification has its own id, so cancelling it leaves the ready or available
     * notification in place.
     */
    static final int PROGRESS_NOTIF_ID = 7413;
    /**
     * Compared with the per-version counter stored under K_ATTEMPTS.
     */
    private static final int MAX_AUTO_INSTALL_ATTEMPTS = 3;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; a partial file last written longer ago than this
     * is restarted from scratch.
     */
    private static final long PART_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    // ------------------------------------------------------------------
    // Safety rails + notifications
    // ------------------------------------------------------------------

    public static boolean isTrustedHost(String url) {
        // A URL with no parseable host is refused outright.
        String host = hostOf(url);
        if (host.isEmpty()) {
            return false;
        }
        // Allowed hosts come from the configured update_check_url and app_url; the check host
        // counts only when it is configured.
        String migrationHost = hostOf(App.appConfig.optString("update_check_url", ""));
        String appHost = hostOf(App.appConfig.optString("app_url", ""));
        return (!migrationHost.isEmpty() && sameSite(host, migrationHost)) || sameSite(host, appHost);
    }

    private static String hostOf(String url) {
        try {
            String h = Uri.parse(url).getHost();
            // Lower-cases the host so the comparisons in sameSite are case-insensitive; parse
            // failures give an empty host.
            return h != null ? h.toLowerCase() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String stripWww(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static boolean sameSite(String a, String b) {
        String x = stripWww(a), y = stripWww(b);
        return !x.isEmpty() && !y.isEmpty()
                && (x.equals(y) || x.endsWith("." + y) || y.endsWith("." + x));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // A negative byte is formatted as its unsigned value, e.g. -1 becomes "ff", so a 32-byte
        // SHA-256 digest yields 64 lowercase hex characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static void notifyUser(Context context, String title, String text, PendingIntent tap) {
        // Any exception in building or posting the notification is swallowed, so notifying never
        // interrupts the update flow.
        Context app = context.getApplicationContext();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // On API 26+ the updates channel is registered before posting; creating an
                    // existing channel again is allowed by the platform.
                    NotificationChannels.prepare();
                    nm.createNotificationChannel(NotificationChannels.updates());
                }
            }
            NotificationManagerCompat compat = new NotificationManagerCompat(app);
            // Nothing is posted when the user has disabled notifications for the app.
            if (!compat.areNotificationsEnabled()) {
                return;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID);
            // The builder's fields are set directly rather than through setters; the small icon is
            // mandatory for a notification to post.
            builder.mNotification.icon = R.drawable.ic_stat_notify;
            builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
            // Auto-cancel dismisses the notification on tap, and alert-once keeps a replacement
            // from sounding again.
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            if (tap != null) {
                builder.mContentIntent = tap;
            }
            // Reusing NOTIF_ID replaces any earlier update notification.
            compat.notify(NOTIF_ID, builder.build());
        } catch (Exception ignored) {
        }
    }

    /** Download progress, shown only while the app is in the background. */
    public static void notifyProgress(Context context, int percent) {
        Context app = context.getApplicationContext();
        // Progress is shown only while the app is in the background; in the foreground it returns
        // before any work.
        if (App.isInForeground()) {
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannels.prepare();
                    nm.createNotificationChannel(NotificationChannels.progress());
                }
            }
            NotificationManagerCompat compat = new NotificationManagerCompat(app);
            if (!compat.areNotificationsEnabled()) {
                return;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(app, PROGRESS_CHANNEL_ID);
            builder.mNotification.icon = R.drawable.ic_stat_notify;
            builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(
                    "Downloading " + app.getString(R.string.app_name) + " update");
            // The same percent drives both the text and the determinate bar, e.g. 42 shows "42%"
            // and a bar at 42 of 100.
            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(percent + "%");
            // progress bar: max, current, not indeterminate
            builder.mProgressMax = 100;
            builder.mProgress = percent;
            builder.mProgressIndeterminate = false;
            // Ongoing keeps the user from swiping it away mid-download; cancelProgress removes it.
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            // Silent plus alert-once lets frequent percent updates replace the notification
            // without sound or vibration.
            builder.mSilent = true;
            // Tapping the progress notification opens the app.
            builder.mContentIntent = openAppIntent(app);
            compat.notify(PROGRESS_NOTIF_ID, builder.build());
        } catch (Exception ignored) {
        }
    }

    public static void cancelProgress(Context context) {
        try {
            // Cancels with a null tag, matching notify(PROGRESS_NOTIF_ID, ...), which posts with
            // no tag.
            new NotificationManagerCompat(context.getApplicationContext()).mNotificationManager
                    .cancel(null, PROGRESS_NOTIF_ID);
        } catch (Exception ignored) {
        }
    }

    public static void cancelNotification(Context context) {
        try {
            // Same null-tag cancel for the shared ready/available notification id.
            new NotificationManagerCompat(context).mNotificationManager.cancel(null, NOTIF_ID);
        } catch (Exception ignored) {
        }
    }

    public static void announceReady(Context context) {
        // Only announced when the app is in the background.
        if (App.isInForeground()) {
            return;
        }
        notifyUser(context,
                context.getString(R.string.app_name) + " update ready",
                "Tap to finish updating",
                openAppIntent(context));
    }

    /** Available but not started (e.g. waiting for Wi-Fi). Silent while foreground. */
    public static void announceAvailable(Context context) {
        // Same background-only rule; the text reflects that the download was skipped on mobile
        // data.
        if (App.isInForeground()) {
            return;
        }
        notifyUser(context,
                context.getString(R.string.app_name) + " update available",
                "Open the app to download it (it was not downloaded on mobile data)",
                openAppIntent(context));
    }

    public static PendingIntent openAppIntent(Context context) {
        // SINGLE_TOP reuses an existing top MainActivity, and NEW_TASK is needed because the
        // intent starts from outside an activity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every caller shares one PendingIntent;
        // immutable because nothing needs to fill it in.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Returns the staged APK, downloading (resuming when possible) and verifying it first if needed. */
    public static synchronized File download(Context context, Info info, Progress progressCb)
            throws IOException, PackageManager.NameNotFoundException {
        // The method is synchronized on the class, so two callers cannot write the same partial
        // file at once.
        Context app = context.getApplicationContext();
        // An already staged, still-newer APK is returned without any network access.
        File ready = getReadyFile(app);
        if (ready != null) {
            return ready;
        }
        // The offer's host is checked again here, because an Info may come from cached
        // preferences.
        if (!isTrustedHost(info.url)) {
            throw new IOException("Untrusted update host");
        }

        File dir = updatesDir(app);
        // One fixed set of names means only one download can be staged or in progress at a time.
        File part = new File(dir, "update.apk.part");
        File partMeta = new File(dir, "update.apk.part.meta");
        File finalFile = new File(dir, "update.apk");

        String[] meta = readPartMeta(partMeta);
        // Resuming requires the partial file, readable metadata for the same URL and a partial
        // file younger than seven days. A stored URL has its "|" characters removed, so a URL
        // containing "|" never matches and is never resumed.
        boolean canResume = part.isFile() && meta != null && info.url.equals(meta[0])
                && System.currentTimeMillis() - part.lastModified() < PART_MAX_AGE_MS;
        // When resuming, everything except the partial file and its metadata is deleted; otherwise
        // the whole directory is emptied, including any stale update.apk left after getReadyFile
        // returned null.
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                if (!canResume || (!f.equals(part) && !f.equals(partMeta))) {
                    try {
                        f.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // At most two passes: the first may resume, and the second is always a fresh download
        // after a refused range or a failed resumed check.
        for (int pass = 0; pass < 2; pass++) {
            // A fresh pass starts at byte 0; a resumed one asks for the bytes after the current
            // partial length, e.g. 3,145,728.
            long resumeFrom = canResume ? part.length() : 0;
            if (!canResume) {
                part.delete();
                partMeta.delete();
            }
            byte[] shaDigest;
            try {
                // Metadata is passed only when resuming, because transfer uses it to build the
                // If-Range validator.
                shaDigest = transfer(info, part, partMeta, resumeFrom, canResume ? meta : null, progressCb);
            } catch (RangeRejected ignored) {
                // The server refused the range, so the next pass restarts from byte 0.
                canResume = false;
                continue;
            }

            // A size of 0 or less from the manifest skips the size check.
            boolean sizeOk = info.size <= 0 || part.length() == info.size;
            // The hash is checked only when the manifest supplied one, compared case-insensitively
            // and after trimming whitespace.
            boolean shaOk = info.sha256 == null || info.sha256.isEmpty()
                    || hex(shaDigest).equalsIgnoreCase(info.sha256.trim());
            if (sizeOk && shaOk) {
                try {
                    verifyApk(app, part);
                } catch (Rejected r) {
                    // A Rejected package (wrong app, not newer, wrong key, not a zip) is deleted
                    // and its URL recorded so check will not offer it again.
                    part.delete();
                    partMeta.delete();
                    reject(app, info, r.getMessage());
                    throw r;
                } catch (Exception e) {
                    // Other failures, such as an unreadable archive, delete the download but leave
                    // the URL eligible for a later offer.
                    part.delete();
                    partMeta.delete();
                    throw e;
                }
                // The file is renamed only after verification, so update.apk exists only for a
                // verified download.
                if (!part.renameTo(finalFile)) {
                    throw new IOException("Could not save the update");
                }
                partMeta.delete();
                // The staged version is read back from the archive; if that fails it stays 0,
                // which getReadyFile treats as unknown and keeps.
                long versionCode = 0;
                try {
                    PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(
                            finalFile.getAbsolutePath(), 0);
                    if (pi != null) {
                        versionCode = PackageInfoCompat.getLongVersionCode(pi);
                    }
                } catch (Exception ignored) {
                }
                // Records the staged file for getReadyFile, getReadyVersionName and install's
                // attempt counter.
                prefs(app).edit()
                        .putString(K_READY_PATH, finalFile.getAbsolutePath())
                        .putLong(K_READY_VERSION, versionCode)
                        .putString(K_READY_NAME, info.versionName != null ? info.versionName : "")
                        .apply();
                return finalFile;
            }
            // The size or hash check failed, so both files are removed before deciding whether to
            // retry.
            part.delete();
            partMeta.delete();
            // A fresh download that fails its checks is rejected; a resumed one is retried from scratch.
            if (!canResume) {
                // Failing on a fresh download records the URL as rejected and clears the offer
                // before the exception is thrown.
                throw reject(app, info, "Download failed its integrity check");
            }
            // A resumed file that failed may hold a stale prefix, so the second pass downloads
            // everything again.
            canResume = false;
        }
        throw new IOException("Update download failed");
    }

    /** Thrown when the server cannot resume a partial download. */
    public static final class RangeRejected extends IOException {
        public RangeRejected() {
            // Caught inside download to restart from byte 0; elsewhere it behaves as an ordinary
            // IOException.
            super("Server did not resume the download");
        }
    }

    /** An update that was refused (wrong package, not newer, wrong key or failed integrity check). */
    public static final class Rejected extends IOException {
        public Rejected(String message) {
            // download relies on this type to tell refused packages, whose URL is recorded, from
            // transient I/O failures, whose URL is not.
            super(message);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers can write "throw reject(...)"; the
     * rejected URL and cleared offer are already saved when it returns.
     */
    private static Rejected reject(Context context, Info info, String reason) {
        prefs(context).edit().putString(K_REJECTED_URL, info.url).apply();
        clearAvailable(context);
        return new Rejected(reason);
    }

    /** Opens the download, following redirects manually and only to trusted hosts. */
    private static HttpURLConnection openFollowingTrustedRedirects(String url, long resumeFrom, String ifRange)
            throws IOException {
        // Hop 0 is the original request and each redirect uses one more, so the loop allows
        // MAX_REDIRECTS redirects before giving up.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled by hand so that each Location can pass isTrustedHost before it
            // is requested.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Asks for the raw bytes so Content-Length, range offsets and the hash all refer to
            // the file exactly as stored.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (resumeFrom > 0) {
                // Example: resuming from 1,000,000 sends "Range: bytes=1000000-".
                conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                if (ifRange != null && !ifRange.isEmpty()) {
                    // With If-Range, a server whose file changed sends the whole file with 200
                    // instead of a mismatched tail.
                    conn.setRequestProperty("If-Range", ifRange);
                }
            }
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) {
                    throw new IOException("Bad redirect");
                }
                // A relative Location is resolved against the current URL, and every hop must stay
                // on an allowed host.
                url = new URL(new URL(url), location).toString();
                if (!isTrustedHost(url)) {
                    throw new IOException("Redirect to an untrusted host");
                }
                continue;
            }
            // 416 while resuming means the requested start is unacceptable, so download restarts
            // from scratch.
            if (code == 416 && resumeFrom > 0) {
                conn.disconnect();
                throw new RangeRejected();
            }
            // Only 200 and 206 are returned; the caller decides from the code whether the response
            // really resumed.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                throw new IOException("Server returned " + code);
            }
            return conn;
        }
        throw new IOException("Too many redirects");
    }

    private static byte[] transfer(Info info, File part, File partMeta, long resumeFrom,
                                   String[] meta, Progress progressCb)
            throws IOException {
        MessageDigest sha;
        try {
            // A missing SHA-256 provider is reported as an IOException so callers handle it like
            // any download failure.
            sha = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("No SHA-256 available");
        }
        // The ETag is preferred as the If-Range validator, with Last-Modified as the fallback; no
        // validator is sent on a fresh download.
        String ifRange = resumeFrom > 0 && meta != null
                ? (!meta[1].isEmpty() ? meta[1] : meta[2]) : null;
        HttpURLConnection conn = openFollowingTrustedRedirects(info.url, resumeFrom, ifRange);
        try {
            int code = conn.getResponseCode();
            boolean resumed = false;
            long total;
            // Only a 206 on a resume request counts as a resume; a 200 means the whole file was
            // sent and the partial file is discarded below.
            if (resumeFrom > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
                String cr = conn.getHeaderField("Content-Range");
                long start = parseContentRangeStart(cr);
                // The server must resume at exactly the local length, e.g. "bytes 1000-4999/5000"
                // for a 1000-byte partial; a missing or malformed header gives -1 and forces a
                // restart.
                if (start != resumeFrom) {
                    throw new RangeRejected();
                }
                // The total comes from after the slash, so progress and the completeness check
                // refer to the whole file, not just the tail.
                total = parseContentRangeTotal(cr);
                resumed = true;
            } else {
                total = conn.getContentLengthLong();
            }
            // When the server gives no length, the manifest size is the fallback; if that is 0
            // too, progress and the completeness check are skipped.
            if (total <= 0) {
                total = info.size;
            }

            long received = 0;
            // The existing prefix is hashed first, so the final digest and received count cover
            // the whole file, not just the new bytes.
            if (resumed) {
                try (InputStream prefixIn = new FileInputStream(part)) {
                    byte[] pbuf = new byte[64 * 1024];
                    int pn;
                    while ((pn = prefixIn.read(pbuf)) > 0) {
                        sha.update(pbuf, 0, pn);
                        received += pn;
                    }
                }
            } else {
                // Deleted because the response is the whole file, so it must be written from an
                // empty file.
                part.delete();
            }
            // Validators are saved before the body is read, so an interrupted transfer can be
            // resumed next time with If-Range.
            writePartMeta(partMeta, info.url,
                    conn.getHeaderField("ETag"), conn.getHeaderField("Last-Modified"));

            int lastPct = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part, resumed)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    received += n;
                    if (progressCb != null && total > 0) {
                        // Example: 2,500,000 of 10,000,000 bytes gives 25; capped at 100 in case
                        // more bytes arrive than announced.
                        int pct = (int) Math.min(100, received * 100 / total);
                        if (pct != lastPct) {
                            lastPct = pct;
                            progressCb.onProgress(pct);
                        }
                    }
                }
            }
            // A response with no bytes at all, prefix included, fails rather than producing an
            // empty APK.
            if (received <= 0) {
                throw new IOException("Empty download");
            }
            // With a known total, a short or long body fails as interrupted; download then reports
            // the IOException without retrying.
            if (total > 0 && received != total) {
                throw new IOException("Download interrupted");
            }
            // The digest covers the prefix plus the new bytes, in file order.
            return sha.digest();
        } finally {
            conn.disconnect();
        }
    }

    private static long parseContentRangeStart(String contentRange) {
        try {
            // Takes the text after the unit and before the dash, e.g. "bytes 200-999/1000" gives
            // 200; null or malformed input returns -1.
            String r = contentRange.trim().substring(contentRange.indexOf(' ') + 1);
            return Long.parseLong(r.substring(0, r.indexOf('-')).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static long parseContentRangeTotal(String contentRange) {
        try {
            // Example: "bytes 200-999/1000" gives 1000, an unknown "*" gives -1, and transfer then
            // falls back to the manifest size.
            String total = contentRange.substring(contentRange.indexOf('/') + 1).trim();
            return "*".equals(total) ? -1 : Long.parseLong(total);
        } catch (Exception e) {
            return -1;
        }
    }

    private static File updatesDir(Context context) {
        // A subdirectory of the app's internal files directory; a failed mkdirs is not reported
        // here and surfaces later as write errors.
        File dir = new File(context.getFilesDir(), "updates");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String[] readPartMeta(File partMeta) {
        if (!partMeta.isFile()) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(partMeta)) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            }
            // The format is url|etag|lastModified. The -1 limit keeps empty trailing fields, so
            // "url||" still yields three parts, and anything shorter is treated as no metadata.
            String[] parts = new String(bos.toByteArray(), "UTF-8").split("\\|", -1);
            return parts.length >= 3 ? new String[]{parts[0], parts[1], parts[2]} : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writePartMeta(File partMeta, String url, String etag,
                                      String lastModified) {
        // Write failures are ignored; missing or broken metadata only means the next attempt
        // cannot resume.
        try (FileOutputStream fos = new FileOutputStream(partMeta)) {
            // "|" is stripped from every value so the separator stays unambiguous for
            // readPartMeta.
            String out = url.replace("|", "") + "|"
                    + (etag != null ? etag.replace("|", "") : "") + "|"
                    + (lastModified != null ? lastModified.replace("|", "") : "");
            fos.write(out.getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Install
    // ------------------------------------------------------------------

    public static void install(Context context, File file) throws IOException {
        Context app = context.getApplicationContext();
        int sdk = Build.VERSION.SDK_INT;
        // On API 26+ the user must have allowed this app to install packages; otherwise it throws
        // before any attempt is counted.
        if (sdk >= Build.VERSION_CODES.O && !app.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("Installing updates is not allowed for this app yet");
        }
        // Count install attempts per staged version
        long readyVersion = prefs(app).getLong(K_READY_VERSION, 0L);
        SharedPreferences p = prefs(app);
        // The attempt is counted before the session is created, so failed or abandoned sessions
        // count as well; a staged version of 0 uses the key "update_attempts_0".
        p.edit().putInt(K_ATTEMPTS + readyVersion, p.getInt(K_ATTEMPTS + readyVersion, 0) + 1).apply();

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's package.
        params.setAppPackageName(app.getPackageName());
        if (sdk >= Build.VERSION_CODES.S) {
            // On API 31+ the parameters are passed through
            // InstallSessionParams.requireNoUserAction before the session is created.
            InstallSessionParams.requireNoUserAction(params);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = session.openWrite("update.apk", 0, file.length())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // The data is flushed to storage before commit.
                    session.fsync(out);
                }
                // The explicit receiver class plus this action identify the install result
                // broadcast.
                Intent result = new Intent(app, UpdateInstallReceiver.class);
                result.setAction("com.brarolin.generated.UPDATE_INSTALL_RESULT");
                // The installer fills in the status extras, so the intent must be mutable on API 31+
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                // sessionId as the request code gives each session its own PendingIntent instead
                // of updating the previous session's.
                session.commit(PendingIntent.getBroadcast(app, sessionId, result, flags).getIntentSender());
            } catch (Exception e) {
                // Any failure while writing or committing abandons the session so it is not left
                // open, then rethrows to the caller.
                session.abandon();
                throw e;
            }
        }
    }

    // ------------------------------------------------------------------
    // APK verification
    // ------------------------------------------------------------------

    private static void verifyApk(Context context, File apk) throws PackageManager.NameNotFoundException, IOException {
        // Checks the first two bytes for the "PK" zip header before asking PackageManager to parse
        // the file.
        try (InputStream fin = new FileInputStream(apk)) {
            int sig1 = fin.read();
            int sig2 = fin.read();
            if (sig1 != 'P' || sig2 != 'K') {
                throw new Rejected("Not an Android package");
            }
        }
        PackageManager pm = context.getPackageManager();
        int flags;
        // On API 28+ signing certificates are requested, which carry key rotation history; older
        // versions use the single signatures array.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            @SuppressWarnings("deprecation")
            int legacy = PackageManager.GET_SIGNATURES;
            flags = legacy;
        }
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) {
            // An archive PackageManager cannot parse throws a plain IOException, so download
            // deletes it without rejecting the URL.
            throw new IOException("Unreadable package");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new Rejected("Update is for a different app");
        }
        // The archive must be strictly newer, e.g. archive 14 against installed 14 is refused.
        if (PackageInfoCompat.getLongVersionCode(archive) <= currentVersionCode(context)) {
            throw new Rejected("Update is not newer than the installed version");
        }
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        Set<String> newSigners = signers(archive, true);
        Set<String> installedSigners = signers(installed, false);
        // Keys are compared only when both sides yield signers; if either set is empty the key
        // check is skipped. One shared certificate is enough to match.
        if (!newSigners.isEmpty() && !installedSigners.isEmpty()) {
            boolean match = false;
            for (String s : newSigners) {
                if (installedSigners.contains(s)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                throw new Rejected("Update is signed with a different key");
            }
        }
    }

    /**
     * Returns Base64 certificate encodings so signers can be compared as strings; any failure
     * yields an empty set.
     */
    private static Set<String> signers(PackageInfo pi, boolean allowLineage) {
        HashSet<String> out = new HashSet<>();
        try {
            Signature[] sigs = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                SigningInfo si = pi.signingInfo;
                if (si != null) {
                    // For the downloaded archive with one signer, the full certificate history is
                    // used, so an APK signed with a rotated key still matches an installed older
                    // key in its lineage.
                    if (allowLineage && !si.hasMultipleSigners()) {
                        sigs = si.getSigningCertificateHistory();
                    } else {
                        // The installed app, and any archive with multiple signers, use only the
                        // current signers.
                        sigs = si.getApkContentsSigners();
                    }
                }
            } else {
                @SuppressWarnings("deprecation")
                Signature[] legacy = pi.signatures;
                sigs = legacy;
            }
            if (sigs != null) {
                for (Signature s : sigs) {
                    out.add(Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * A private constructor, since the class has only static members.
     */
    private UpdateManager() {
    }
}
