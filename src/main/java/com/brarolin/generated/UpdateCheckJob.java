/*
 * Runs the periodic check that App schedules, and holds the check and download steps that
 * MainActivity reuses. The job hands its work to App.worker and calls jobFinished once the worker
 * is done. checkAndDownload chooses between returning a staged file, announcing an offer and
 * downloading it.
 */
package com.brarolin.generated;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

/** The periodic background check that App schedules. */
public class UpdateCheckJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!UpdateManager.isAutoUpdateEnabled(this)) {
            // False tells the system no work is in progress, so no jobFinished call follows.
            return false;
        }
        Context app = getApplicationContext();
        App.worker.execute(() -> {
            try {
                checkAndDownload(app, null);
            } catch (Exception ignored) {
                // The next run tries again.
            }
            // False asks for no retry; the periodic schedule still brings the next run.
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to reschedule; the queued worker task is not interrupted and still
        // calls jobFinished.
        return true;
    }

    /**
     * Checks for an update and, unless one is staged already, downloads the offer where the network
     * allows it, else announces it. Returns the staged update, or null.
     */
    static File checkAndDownload(Context app, UpdateManager.Progress shown)
            throws IOException, PackageManager.NameNotFoundException {
        UpdateManager.Info info = UpdateManager.check(app);
        File ready = UpdateManager.getReadyFile(app);
        // A staged file is returned even when the check finds nothing new, so the caller can still
        // install it.
        if (info == null || ready != null) {
            return ready;
        }
        if (!UpdateManager.canAutoDownloadNow(app)) {
            UpdateManager.announceAvailable(app);
            return null;
        }
        return download(app, info, shown);
    }

    /** Downloads and stages an offer with progress shown, then announces it ready. */
    static File download(Context app, UpdateManager.Info info, UpdateManager.Progress shown)
            throws IOException, PackageManager.NameNotFoundException {
        File file;
        try {
            file = UpdateManager.download(app, info, percent -> {
                UpdateManager.notifyProgress(app, percent);
                if (shown != null) {
                    shown.onProgress(percent);
                }
            });
        } finally {
            // Runs on failure too, so a rejected or broken download leaves no progress
            // notification; announceReady is then skipped, because the exception passes straight
            // out.
            UpdateManager.cancelProgress(app);
        }
        UpdateManager.announceReady(app);
        return file;
    }
}
