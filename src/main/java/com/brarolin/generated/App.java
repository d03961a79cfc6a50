/*
 * Loads the JSON config from assets once at process start, counts started activities to tell
 * whether the app is in front, and schedules the six-hourly update check job. The config and the
 * single worker thread are static, so every screen, job and receiver in the process shares them.
 * MainActivity and UpdateCheckJob both queue their update work on that one worker, so a check or
 * download from one never runs alongside one from the other.
 */
package com.brarolin.generated;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    /** The app's config, read at start from assets/app_config.json. */
    public static JSONObject appConfig;
    /** Runs the update work, one step at a time, off the main thread. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final int UPDATE_JOB_ID = 1;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("app_config.json")) {
            // The \\A delimiter matches only at the start of the input, so next() returns the
            // whole file as one token.
            appConfig = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // A missing or malformed config stops the app at start instead of leaving appConfig
            // null for later readers.
            throw new IllegalStateException("Unreadable app_config.json", e);
        }
        startedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Started and stopped calls pair up per activity, so a switch between two
                // activities takes the count 1, 2, 1 and it never touches zero.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Scheduling again with the same UPDATE_JOB_ID replaces the pending job, so each process
        // start leaves one periodic job, not a growing set.
        scheduler.schedule(new JobInfo.Builder(UPDATE_JOB_ID, new ComponentName(this, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .build());
    }

    /** True while one of the app's activities is started. */
    public static boolean isInForeground() {
        return startedActivities > 0;
    }
}
