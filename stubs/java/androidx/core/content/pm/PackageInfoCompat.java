/*
 * Stand-in for AndroidX's PackageInfoCompat (androidx.core, which no reachable registry serves):
 * the long version code on every API level.
 */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class PackageInfoCompat {
    @SuppressWarnings("deprecation")
    public static long getLongVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private PackageInfoCompat() {
    }
}
