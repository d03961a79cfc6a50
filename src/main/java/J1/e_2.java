package J1;

import android.content.pm.PackageInstaller;

/** Outlined from UpdateManager.install by the minifier (API 31+). */
public final class e_2 {

    /** Lets the self-update install without a prompt where the system allows it. */
    public static void k(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    private e_2() {
    }
}
