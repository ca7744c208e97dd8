/*
 * Tracks when the device last replied and derives connection status from that time: a reply at
 * most 120 seconds old counts as connected. Every method synchronizes on the class, so the three
 * static fields change together.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// حالة اتصال الجهاز بتتحسب من إمتى آخر رد وصل.
public abstract class ConnectionState {

    public static long lastSeenAt;
    public static boolean retryPending;
    public static boolean connected;

    public static synchronized void recordSeen(long atMillis) {
        lastSeenAt = atMillis;
        retryPending = false;
        connected = false;
    }

    public static synchronized void markRetrying() {
        retryPending = true;
        connected = false;
    }

    public static synchronized void markReconnectCheck(long nowMillis) {
        retryPending = false;
        // Only a recorded reply within the 120000 ms window sets connected; nothing in this method
        // clears it.
        if (lastSeenAt > 0 && nowMillis - lastSeenAt <= 120000L) {
            connected = true;
        }
    }

    public static synchronized boolean isConnected(long nowMillis) {
        // Zero means no reply yet; seen at 10000 and now 130000 gives a gap of exactly 120000,
        // which still counts as connected.
        return lastSeenAt > 0 && nowMillis - lastSeenAt <= 120000L;
    }

    public static synchronized long getLastSeenAt() {
        return lastSeenAt;
    }

    public static synchronized String describeConnection(long nowMillis) {
        // The time is formatted in the device's default time zone.
        String seen = lastSeenAt > 0 ? new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(lastSeenAt)) : "";
        if (isConnected(nowMillis)) {
            StringBuilder out = new StringBuilder("متصل");
            out.append(" · آخر رد ").append(seen);
            if (retryPending) {
                out.append(" · محاولة جديدة جارية");
            }
            return out.toString();
        }
        if (lastSeenAt > 0) {
            return "بيحاول يوصل للجهاز · آخر رد " + seen;
        }
        return "مش متوصلين بالجهاز";
    }
}
