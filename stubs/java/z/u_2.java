/*
 * Stand-in for AndroidX's notification builder compat (androidx.core, which no reachable registry
 * serves), under the minified name the app's code uses: only the members it calls, building with
 * the platform's Notification.Builder.
 */
package z;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class u_2 {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /** The notification being filled: its icon and flags. */
    public final Notification v = new Notification();
    /** Title and text. */
    public CharSequence e, f;
    /** What a tap opens. */
    public PendingIntent g;
    /** Progress: max, current, indeterminate. */
    public int m, n;
    public boolean o;
    /** Silent: no sound or vibration. */
    public boolean w;

    public u_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        v.when = System.currentTimeMillis();
    }

    /** Caps a text's length. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    /** Sets or clears one of Notification's flags. */
    public void c(int flag, boolean on) {
        v.flags = on ? v.flags | flag : v.flags & ~flag;
    }

    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(v.icon).setWhen(v.when).setContentTitle(e).setContentText(f)
                .setContentIntent(g).setProgress(m, n, o);
        if (w && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSilent(true);
        }
        Notification built = builder.build();
        built.flags |= v.flags;
        return built;
    }
}
