/*
 * Stores per-key notification settings and a list of watched card ids in the "zkreader" shared
 * preferences, registers one Android notification channel per key, and posts notifications.
 * postNotification checks the key's enabled flag and the post permission first. It then throttles
 * repeats by key and tag using a stored timestamp, makes sure the channels exist, and builds a
 * notification that opens MainActivity. The timestamp is written only after the post succeeds.
 */
package unnamed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selrelio.zkreader.MainActivity;
import com.selrelio.zkreader.R;

import java.util.HashSet;
import java.util.Set;

public abstract class NotificationHelper {
    /**
     * Each key becomes a channel id with the "zk_" prefix and a "notif_<key>" enabled preference,
     * and createChannels registers a channel for every entry here.
     */
    public static final String[] channelKeys = {
            "device", "missed", "watched", "daily", "conflict", "live", "punch", "forgot", "late"
    };

    public static String channelId(String key) {
        return "zk_" + key;
    }

    /**
     * Any key not listed falls back to the key itself as its name, so a channel is still labelled.
     */
    public static String channelName(String key) {
        if ("device".equals(key)) return "الجهاز فصل ورجع";
        if ("missed".equals(key)) return "مين نسي يبصم";
        if ("watched".equals(key)) return "موظفين متابعين";
        if ("daily".equals(key)) return "ملخص آخر اليوم";
        if ("conflict".equals(key)) return "تعارض كارت أو بصمة";
        if ("live".equals(key)) return "اللايف (مستمر)";
        if ("punch".equals(key)) return "بصمات جديدة";
        if ("forgot".equals(key)) return "نسي يبصم خروج أو دخول";
        if ("late".equals(key)) return "تنبيه التأخير";
        return key;
    }

    public static String channelDisplayName(String key) {
        return channelName(key);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, String key) {
        // A key that has never been set counts as enabled, so notifications are on by default.
        return prefs(context).getBoolean("notif_" + key, true);
    }

    public static void setEnabled(Context context, String key, boolean enabled) {
        prefs(context).edit().putBoolean("notif_" + key, enabled).apply();
    }

    public static boolean canPostNotifications(Context context) {
        // Below API 33 posting needs no runtime permission, so it is always allowed there.
        if (Build.VERSION.SDK_INT < 33) return true;
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static Set getWatchIds(Context context) {
        // The stored set is copied so callers can change the result without touching the instance
        // held by SharedPreferences.
        Set saved = prefs(context).getStringSet("notif_watch_ids", new HashSet());
        return new HashSet(saved);
    }

    public static boolean isWatched(Context context, String cardId) {
        if (cardId == null) return false;
        // The id is trimmed to match how setWatched stores it, and a null id is never watched.
        return getWatchIds(context).contains(cardId.trim());
    }

    public static void setWatched(Context context, String cardId, boolean watched) {
        // Null or blank ids are ignored rather than stored as empty entries.
        if (cardId == null || cardId.trim().length() == 0) return;
        Set ids = getWatchIds(context);
        if (watched) ids.add(cardId.trim());
        else ids.remove(cardId.trim());
        prefs(context).edit().putStringSet("notif_watch_ids", ids).apply();
    }

    public static String describePermissionStatus(Context context) {
        if (canPostNotifications(context)) return "إشعارات الموبايل: مسموحة";
        return "إشعارات الموبايل: ممنوعة — مفيش إشعار هيظهر لحد ما تسمح بيها من إعدادات الموبايل";
    }

    public static void createChannels(Context context) {
        // Channels exist only from API 26. This runs before every post, so the channels are
        // present even if nothing registered them earlier.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (int i = 0; i < channelKeys.length; i++) {
            String key = channelKeys[i];
            NotificationChannel channel = new NotificationChannel(
                    channelId(key),
                    channelName(key),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }
    }

    public static boolean postNotification(Context context, String key, int id, String tag,
                                           long cooldownMillis, String title, String body) {
        if (!isEnabled(context, key)) return false;
        if (!canPostNotifications(context)) return false;
        // A null tag maps to "", so key "late" with tag "42" gives "notif_seen_late_42", and a
        // null tag gives "notif_seen_late_".
        String safeTag = tag == null ? "" : tag;
        String seenKey = "notif_seen_" + key + "_" + safeTag;
        SharedPreferences sp = prefs(context);
        long last = sp.getLong(seenKey, 0);
        // For example, with a cooldown of 600000 and the last post 200000 ms ago, the call returns
        // false. A cooldown of 0, or no stored time (0), never skips.
        long now = System.currentTimeMillis();
        // Skip if the same key/tag was already shown within the cooldown window
        if (cooldownMillis > 0 && last > 0 && now - last < cooldownMillis) return false;

        createChannels(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added only from API 23, where the flag exists.
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, so different ids get separate
        // PendingIntents.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, flags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the builder must name a channel, and it uses the one made for this key.
            builder = new Notification.Builder(context, channelId(key));
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(body);
        // The big text style lets a long body expand instead of being cut to one line.
        Notification.BigTextStyle big = new Notification.BigTextStyle().bigText(body);
        builder.setStyle(big);
        builder.setAutoCancel(true);
        builder.setContentIntent(pending);
        // Posting with an id already shown replaces that notification. A failure is logged and
        // returns false before the timestamp is saved, so no cooldown starts.
        try {
            nm.notify(id, builder.build());
        } catch (Throwable t) {
            System.out.println("notification " + key + " not posted: " + t);
            return false;
        }
        sp.edit().putLong(seenKey, now).apply();
        return true;
    }
}
