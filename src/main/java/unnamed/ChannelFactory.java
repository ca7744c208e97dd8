/* Creates a notification channel (API 26 and later). */
package unnamed;

import android.app.NotificationChannel;

public abstract class ChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
