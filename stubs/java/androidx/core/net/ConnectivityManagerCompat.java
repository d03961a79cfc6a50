/*
 * Stand-in for AndroidX's ConnectivityManagerCompat (androidx.core, which no reachable registry
 * serves): whether the active network is metered.
 */
package androidx.core.net;

import android.net.ConnectivityManager;

public final class ConnectivityManagerCompat {
    public static boolean isActiveNetworkMetered(ConnectivityManager cm) {
        return cm.isActiveNetworkMetered();
    }

    private ConnectivityManagerCompat() {
    }
}
