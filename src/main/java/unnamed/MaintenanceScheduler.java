/*
 * Runs a timed maintenance mode: the end time, start time, retry flag and try count live in the
 * zkreader SharedPreferences, and one AlarmManager alarm wakes MaintenanceReceiver.
 * startMaintenance stores the deadline and arms the alarm, scheduleRetry re-arms it earlier for a
 * retry, and handleAlarm asks RetryPolicy what to do when it fires. Every alarm uses the same
 * PendingIntent, so each schedule replaces the previous one, and stopMaintenance clears all keys
 * and cancels it.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.selrelio.zkreader.MaintenanceReceiver;

// يدير SharedPreferences + الـ AlarmManager لوضع الصيانة.
public abstract class MaintenanceScheduler {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the length within 5 to 240 minutes, so 0 becomes 5 and 300 becomes 240.
     */
    public static int clampMinutes(int minutes) {
        if (minutes < 5) {
            return 5;
        }
        if (minutes > 240) {
            return 240;
        }
        return minutes;
    }

    public static void startMaintenance(Context context, int minutes) {
        int safeMinutes = clampMinutes(minutes);
        // The 1000L factor makes the product long; 30 minutes gives now plus 1800000 ms.
        long untilMillis = System.currentTimeMillis() + safeMinutes * 60 * 1000L;
        getPrefs(context).edit()
                .putLong("maint_until", untilMillis)
                .putLong("maint_started", System.currentTimeMillis())
                .apply();
        scheduleAlarm(context, untilMillis);
    }

    public static void stopMaintenance(Context context) {
        // Removing the try count too means the next retry sequence starts again at 1.
        getPrefs(context).edit()
                .remove("maint_until")
                .remove("maint_started")
                .remove("maint_retry")
                .remove("maint_tries")
                .apply();
        cancelAlarm(context);
    }

    public static long getRemainingMillis(Context context) {
        long until = getPrefs(context).getLong("maint_until", 0);
        // A missing key reads as 0 and means no maintenance; a past deadline also yields 0, never
        // a negative value.
        if (until <= 0) {
            return 0;
        }
        long remaining = until - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    public static boolean isInMaintenance(Context context) {
        return getRemainingMillis(context) > 0;
    }

    public static long getUntilMillis(Context context) {
        return getPrefs(context).getLong("maint_until", 0);
    }

    public static boolean isRetryPending(Context context) {
        return getPrefs(context).getBoolean("maint_retry", false);
    }

    // returns the new try count (1, 2, 3, ...).
    public static int incrementTries(Context context) {
        int tries = getPrefs(context).getInt("maint_tries", 0) + 1;
        getPrefs(context).edit().putInt("maint_tries", tries).apply();
        return tries;
    }

    // يخزن إن فيه retry pending + يسجل alarm للـ retry التالي.
    public static int scheduleRetry(Context context) {
        int tries = incrementTries(context);
        getPrefs(context).edit().putBoolean("maint_retry", true).apply();
        // retryDelay is taken as minutes: if it returns 2, the alarm fires 120000 ms from now and
        // replaces the deadline alarm, which handleAlarm can later re-arm.
        long retryAt = System.currentTimeMillis() + RetryPolicy.retryDelay(tries) * 60000L;
        scheduleAlarm(context, retryAt);
        return tries;
    }

    // بيتعامل مع إشارة الـ AlarmManager:
    // 1 = يسجل alarm تاني لوقت انتهاء الصيانة، 2 = ينهي الصيانة.
    public static void handleAlarm(Context context) {
        int state = RetryPolicy.computeState(
                isRetryPending(context), getUntilMillis(context), System.currentTimeMillis());
        // Any state other than 1 or 2 leaves prefs and alarms as they are.
        if (state == 1) {
            scheduleAlarm(context, getUntilMillis(context));
        } else if (state == 2) {
            MaintenanceReceiver.finish(context, null);
        }
    }

    public static void scheduleAlarm(Context context, long triggerAtMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager nothing is scheduled and the caller is not told.
        if (am == null) {
            return;
        }
        PendingIntent pi = buildAlarmIntent(context);
        try {
            // RTC_WAKEUP uses wall-clock time, matching the currentTimeMillis values kept in
            // prefs; on API 23+ the while-idle variant can also fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            }
        } catch (Throwable e) {
            System.out.println("maintenance alarm not set: " + e);
            // لو الـ exact alarm اترفض نجرب alarm مش exact.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                }
            } catch (Throwable e2) {
                // If both attempts throw, no alarm is set and only log lines remain.
                System.out.println("maintenance wake alarm not set: " + e2);
            }
        }
    }

    public static PendingIntent buildAlarmIntent(Context context) {
        Intent intent = new Intent(context, MaintenanceReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The fixed request code 5501 plus the same explicit intent gives an equal PendingIntent
        // each time, which lets a new alarm replace the old one and lets cancelAlarm find it.
        return PendingIntent.getBroadcast(context, 5501, intent, flags);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(buildAlarmIntent(context));
    }
}
