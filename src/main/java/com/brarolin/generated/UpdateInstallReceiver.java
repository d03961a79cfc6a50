/*
 * Acts on the installer's status broadcast: a request for confirmation is started as an activity,
 * a failure becomes a notification to the user, and success needs nothing.
 */
package com.brarolin.generated;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the installer's result for the sessions that UpdateManager.install commits. */
public class UpdateInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no status extra the default is success, so such an intent does nothing.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required to start an activity from a receiver's context, which is
                // not an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            UpdateManager.notifyUser(context,
                    context.getString(R.string.app_name) + " update failed",
                    message != null ? message : "The update could not be installed",
                    UpdateManager.openAppIntent(context));
        }
    }
}
