/*
 * Stand-in for AndroidX's connectivity manager compat (androidx.core, which no reachable registry
 * serves), under the minified name the app's code uses: whether the active network is metered.
 */
package J;

import android.net.ConnectivityManager;

public final class a_2 {
    public static boolean a(ConnectivityManager cm) {
        return cm.isActiveNetworkMetered();
    }

    private a_2() {
    }
}
