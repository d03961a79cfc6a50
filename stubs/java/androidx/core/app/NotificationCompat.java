/*
 * Stand-in for AndroidX's NotificationCompat.Builder (androidx.core, which no reachable registry
 * serves): only the members the app's code calls, building with the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {

    public static final class Builder {
        private static final int MAX_TEXT_LENGTH = 5 * 1024;

        private final Context context;
        private final String channelId;
        /** The notification being filled: its icon and flags. */
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle, mContentText;
        /** What a tap opens. */
        public PendingIntent mContentIntent;
        public int mProgressMax, mProgress;
        public boolean mProgressIndeterminate;
        /** No sound or vibration. */
        public boolean mSilent;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        /** Caps a text's length. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
        }

        /** Sets or clears one of Notification's flags. */
        public void setFlag(int flag, boolean on) {
            mNotification.flags = on ? mNotification.flags | flag : mNotification.flags & ~flag;
        }

        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
            // Of mNotification only icon, when and flags reach the result, while AndroidX also
            // carries fields such as sound and vibrate into the built notification.
            builder.setSmallIcon(mNotification.icon).setWhen(mNotification.when).setContentTitle(mContentTitle)
                    .setContentText(mContentText).setContentIntent(mContentIntent)
                    .setProgress(mProgressMax, mProgress, mProgressIndeterminate);
            // Below API 31 mSilent is ignored here, while AndroidX still mutes the notification on
            // older levels.
            if (mSilent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setSilent(true);
            }
            Notification built = builder.build();
            built.flags |= mNotification.flags;
            return built;
        }
    }

    private NotificationCompat() {
    }
}
