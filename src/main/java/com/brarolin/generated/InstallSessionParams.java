/*
 * Keeps the one session setting that needs API 31, setRequireUserAction, in a class with no
 * instances and only this static method.
 */
package com.brarolin.generated;

import android.content.pm.PackageInstaller;

/** The install session's parameters from API 31 on. */
public final class InstallSessionParams {

    /** Lets the self-update install without a prompt where the system allows it. */
    public static void requireNoUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    private InstallSessionParams() {
    }
}
