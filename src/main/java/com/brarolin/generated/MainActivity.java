/*
 * Shows whether an update is staged, available or absent, and binds the auto-update and
 * metered-network checkboxes to UpdateManager's preferences. Every resume clears the update
 * notification, refreshes the status and, with automatic updates on, runs the check, download and
 * install flow by itself, while the button runs the same flow as a user request. That work runs on
 * App.worker, and its results come back through runOnUiThread, because only the main thread may
 * touch the views.
 */
package com.brarolin.generated;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

/** The screen the notifications open: the update state, the two settings and one button. */
public class MainActivity extends Activity {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        bindSetting(R.id.auto_update, UpdateManager.K_AUTO_UPDATE, UpdateManager.isAutoUpdateEnabled(this));
        bindSetting(R.id.allow_metered, UpdateManager.K_ALLOW_METERED, UpdateManager.isMeteredAllowed(this));
        findViewById(R.id.update).setOnClickListener(v -> update(true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The update notifications need the user's consent from API 33 on.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    /**
     * Each tick writes the new value under key in UpdateManager.PREFS at once, and apply saves it
     * in the background; the box's first state comes from UpdateManager's getters.
     */
    private void bindSetting(int id, String key, boolean value) {
        CheckBox box = findViewById(id);
        box.setChecked(value);
        box.setOnCheckedChangeListener((b, checked) -> getSharedPreferences(UpdateManager.PREFS, MODE_PRIVATE)
                .edit().putBoolean(key, checked).apply());
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.cancelNotification(this);
        showState();
        if (UpdateManager.isAutoUpdateEnabled(this)) {
            update(false);
        }
    }

    /**
     * By the user: downloads the offer on any network and installs the staged update. By itself:
     * checks, downloads where allowed and installs unless that version's attempts are used up.
     */
    private void update(boolean byUser) {
        Context app = getApplicationContext();
        // Called from the worker during a download, so the text change is posted to the main
        // thread.
        UpdateManager.Progress shown = percent -> runOnUiThread(
                () -> status.setText(getString(R.string.status_downloading, percent)));
        App.worker.execute(() -> {
            try {
                File file;
                if (byUser) {
                    // A staged file wins; the stored offer is downloaded only when nothing is
                    // staged, and a null offer leaves file null, so nothing installs.
                    file = UpdateManager.getReadyFile(app);
                    UpdateManager.Info info = file == null ? UpdateManager.getAvailable(app) : null;
                    if (info != null) {
                        file = UpdateCheckJob.download(app, info, shown);
                    }
                } else {
                    file = UpdateCheckJob.checkAndDownload(app, shown);
                    // The attempt limit is checked for the version recorded as staged, with 0 when
                    // none is recorded; only the automatic path checks it, so the button still
                    // installs a version whose attempts are used up.
                    long version = getSharedPreferences(UpdateManager.PREFS, MODE_PRIVATE)
                            .getLong(UpdateManager.K_READY_VERSION, 0L);
                    if (UpdateManager.attemptsExhausted(app, version)) {
                        file = null;
                    }
                }
                if (file != null) {
                    UpdateManager.install(app, file);
                }
                runOnUiThread(this::showState);
            } catch (SecurityException e) {
                // install throws SecurityException when the unknown-sources grant is missing, so
                // its message is shown and the system page for that grant opens for this package.
                runOnUiThread(() -> {
                    status.setText(e.getMessage());
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                });
            } catch (Exception e) {
                runOnUiThread(() -> status.setText(e.getMessage()));
            }
        });
    }

    private void showState() {
        UpdateManager.Info available = UpdateManager.getAvailable(this);
        // A staged file takes precedence over an offer that is only available.
        if (UpdateManager.getReadyFile(this) != null) {
            status.setText(getString(R.string.status_ready, UpdateManager.getReadyVersionName(this)));
        } else if (available != null) {
            status.setText(getString(R.string.status_available, available.versionName));
        } else {
            status.setText(R.string.status_up_to_date);
        }
    }
}
