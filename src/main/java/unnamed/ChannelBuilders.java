/* A notification builder bound to a channel (API 26 and later). */
package unnamed;

import android.app.Notification;
import android.content.Context;

public abstract class ChannelBuilders {
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
