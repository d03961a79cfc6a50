/*
 * Stand-in for AndroidX's package info compat (androidx.core, which no reachable registry serves),
 * under the minified name the app's code uses: the long version code on every API level.
 */
package androidx.work;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class C_2 {
    @SuppressWarnings("deprecation")
    public static long o(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private C_2() {
    }
}
