/*
 * Loads the notification-channel classes (API 26 and later) before a service first uses them, so
 * a missing class shows up here, inside the caller's guard, rather than in the service's own code.
 */
package unnamed;

import android.app.NotificationChannel;

public abstract class ChannelSupport {
    public static void ensureLoaded() {
        NotificationChannel.class.getName();
    }
}
