/*
 * Runs a foreground service that watches the active attendance device and fires stored
 * door-opening schedules. It either polls the device over a fresh connection or relies on a live
 * background stream. A main-thread Handler drives two self-reposting loops: the poll tick, which
 * repeats every configured interval and keeps a wake alarm armed as a backup, and the schedule
 * tick, which checks schedules every 10 seconds. Device work runs on one single-thread executor,
 * so polls and scheduled unlocks run one at a time, and each takes a terminal lock from
 * TerminalFacade before connecting. State lives in the zkreader preferences: the per-device last
 * punch time and name cache, the last poll result, the interval and the newline-separated schedule
 * list.
 */
package com.selrelio.zkreader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BiometricException;
import unnamed.CommKeyStore;
import unnamed.ChannelBuilders;
import unnamed.NotificationHelper;
import unnamed.PlatformSupport;
import unnamed.TerminalFacade;

/**
 * Foreground service that watches the device for punches. It polls the device on
 * a user-chosen interval (default 60 min) or, when enabled, streams punches live
 * in the background, notifies new punches, and fires scheduled door openings.
 * Each poll compares the punch log with the last timestamp seen and notifies only
 * entries that are new. The first poll is a baseline: it records the current log
 * as seen without notifying, so old punches are not treated as new.
 */
public class MonitorService extends Service {

    /**
     * KEY_LAST_TS, KEY_USERS and KEY_USERS_AT are stored under per-device names built by devKey.
     * The poll time, result, interval and schedules are shared by all devices.
     */
    static final String PREF = "zkreader";
    static final String KEY_MONITOR = "monitor_on";
    static final String KEY_LAST_TS = "last_punch_ts";
    static final String KEY_USERS = "users_cache";
    static final String KEY_USERS_AT = "users_cache_at";
    static final String KEY_LAST_POLL = "last_poll_at";
    static final String KEY_LAST_RESULT = "last_poll_result";
    static final String KEY_SCHED = "schedules";
    static final String KEY_INTERVAL = "poll_interval_min";
    static final String KEY_IP = "ip";
    static final String EXTRA_ALARM = "alarm";    // started by an exact schedule alarm
    static final String EXTRA_POLL = "poll_wake";
    private static final String CH_PUNCH = "zk_punch";     // high importance, heads-up
    private static final String CH_ONGOING = "zk_monitor"; // low importance, silent ticker
    private static final int NOTIF_ONGOING = 1001;
    private static final int NOTIF_EVENT = 1002;
    /**
     * Fixed request code for the poll wake PendingIntent, so re-arming replaces the same alarm
     * instead of adding a second one.
     */
    private static final int POLL_REQ = 5502;

    /**
     * Runs both tick loops and the delayed stopSelf; onDestroy clears every callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: a poll and a scheduled unlock queued together run one after the other,
     * never at once.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Blocks a second poll while one is queued or running; the worker clears it when it finishes
     * or bails out early.
     */
    private boolean polling = false;
    /**
     * Every read and write is done under synchronized(streamed), because listener callbacks and
     * the poll tick both touch it.
     */
    private final List<DeviceSession.AttendanceRecord> streamed =
            new ArrayList<DeviceSession.AttendanceRecord>(); // punches received from the background live stream
    /**
     * Static so it can be raised before the service exists; the poll tick and both poll methods
     * check it before touching the device.
     */
    private static volatile boolean pausedForUi = false;
    private FingerprintLiveMonitor background;
    /**
     * Set in onStartCommand so the static pause and resume hooks can reach the running live
     * monitor.
     */
    private static MonitorService current;
    /**
     * Set only when pauseForUi actually stopped a live monitor, so resumeAfterUi restarts nothing
     * it did not stop.
     */
    private boolean liveWasRunningBeforeUi;

    /** Pause the background live monitor while a full-screen reader uses the device. */
    public static void pauseForUi() {
        // Raised first so any poll that starts from now on skips the device, even while the stop
        // below is still in progress.
        pausedForUi = true;
        MonitorService s = current;
        if (s != null && s.background != null) {
            s.liveWasRunningBeforeUi = true;
            // Waits up to 500 ms for the stream to release the device. The background field keeps
            // its reference, so pollTick still takes the light path during the pause.
            s.background.stopAndWait(500L);
        }
    }

    public static void resumeAfterUi() {
        pausedForUi = false;
        MonitorService s = current;
        if (s != null && s.background != null && s.liveWasRunningBeforeUi) {
            s.liveWasRunningBeforeUi = false;
            s.background.start();
        }
    }

    /**
     * Suffixes a preference key with the active device's cache key, so each device keeps its own
     * last-punch time and name cache.
     */
    private static String devKey(String base, Context ctx) {
        return base + ":" + DeviceStorage.cacheKey(ctx);
    }

    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            // While the UI holds the device, the tick checks again every 30 seconds instead of
            // waiting a full interval.
            if (pausedForUi) {
                // The UI holds the card reader. Retry shortly without polling.
                handler.postDelayed(this, 30_000L);
                return;
            }
            if (background != null) {
                // Background live stream owns the device: run only the light poll,
                // which opens no device connection.
                pollLight();
            } else {
                pollOnce();
            }
            // Pending uploads are retried on every tick; any failure is swallowed so the loop
            // keeps rescheduling itself.
            try { ApiClient.syncPending(MonitorService.this); } catch (Throwable ignored) {}
            // Re-reads the interval each time, so a changed setting applies from the next tick;
            // for example, 15 minutes gives a 900000 ms delay.
            handler.postDelayed(this, (long) intervalMinutes(MonitorService.this) * 60_000L);
            // Moves the wake alarm one interval ahead on each tick, replacing the previous one, so
            // while the loop runs the alarm stays in the future.
            armPollAlarm(MonitorService.this);
        }
    };

    private final Runnable schedTick = new Runnable() {
        // While the service runs, a due schedule is picked up at most about 10 seconds after its
        // time.
        @Override public void run() { fireDueSchedule(); handler.postDelayed(this, 10_000L); }
    };

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, MODE_PRIVATE);
    }

    public static int intervalMinutes(Context c) {
        int m = prefs(c).getInt(KEY_INTERVAL, 60);
        // Any stored value below 1, including 0 or a negative number, is read as 1 minute, so the
        // tick delay is never zero.
        return m < 1 ? 1 : m;
    }

    public static void setIntervalMinutes(Context c, int minutes) {
        prefs(c).edit().putInt(KEY_INTERVAL, Math.max(1, minutes)).apply();
    }

    public static boolean isOn(Context c) {
        return prefs(c).getBoolean(KEY_MONITOR, false);
    }

    public static void start(Context c) {
        Intent i = new Intent(c, MonitorService.class);
        // The flag is written before the service starts, so isOn already reads true when
        // onStartCommand checks for an alarm-only start.
        prefs(c).edit().putBoolean(KEY_MONITOR, true).apply();
        // API 26 and later require startForegroundService for this start; onStartCommand then
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    public static void stop(Context c) {
        prefs(c).edit().putBoolean(KEY_MONITOR, false).apply();
        // Only the poll alarm is cancelled here; schedule alarms set by armAlarms are left as they
        // are.
        cancelPollAlarm(c);
        c.stopService(new Intent(c, MonitorService.class));
    }

    /** Human summary of the last poll for the UI. */
    public static String lastPollSummary(Context c) {
        SharedPreferences p = prefs(c);
        long at = p.getLong(KEY_LAST_POLL, 0);
        String res = p.getString(KEY_LAST_RESULT, "لسه مافيش فحص");
        // With no poll recorded yet (time 0), only the stored result or the default text is shown,
        // without a time prefix.
        if (at == 0) return res;
        String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(at));
        return "آخر فحص " + t + " · " + res;
    }

    /** Schedules stored as one line per entry: id|fireAtMillis|done. */
    public static List<String[]> schedules(Context c) {
        List<String[]> out = new ArrayList<String[]>();
        String raw = prefs(c).getString(KEY_SCHED, "");
        // An empty string would split into one empty line, so this returns the empty list early.
        if (raw.length() == 0) return out;
        for (String line : raw.split("\n")) {
            // String.split drops trailing empty fields, so an entry saved with an empty host or
            // name reads back shorter. Entries with fewer than 3 fields are skipped.
            String[] f = line.split("\\|");
            if (f.length >= 3) out.add(f);
        }
        return out;
    }

    public static void saveSchedules(Context c, List<String[]> items) {
        StringBuilder sb = new StringBuilder();
        for (String[] f : items) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(f[0]).append('|').append(f[1]).append('|').append(f[2]);
            // optional extra fields: id|at|done|host|port|name
            for (int i = 3; i < f.length; i++) sb.append('|').append(f[i] != null ? f[i] : "");
        }
        prefs(c).edit().putString(KEY_SCHED, sb.toString()).apply();
    }

    public static void addSchedule(Context c, long fireAt) {
        List<String[]> items = schedules(c);
        DeviceStorage.Device d = DeviceStorage.activeDevice(c);
        // The creation time in milliseconds becomes the id. The active device's host, port and
        // name are stored so that fireDueSchedule targets this device even if another one becomes
        // active later.
        items.add(new String[]{String.valueOf(System.currentTimeMillis()),
                String.valueOf(fireAt), "0", d.host, String.valueOf(d.port), d.name});
        saveSchedules(c, items);
    }

    public static void removeSchedule(Context c, String id) {
        List<String[]> items = schedules(c);
        List<String[]> kept = new ArrayList<String[]>();
        // Drops every entry with the given id; an alarm already armed for it is not touched here.
        for (String[] f : items) if (!f[0].equals(id)) kept.add(f);
        saveSchedules(c, kept);
    }

    /** True when the OS lets us set exact alarms (always true pre-12; optional on 12+). */
    public static boolean exactAlarmsAllowed(Context c) {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) c.getSystemService(ALARM_SERVICE);
            if (am == null) return false;
            // Before API 31 exact alarms need no permission; on 31 and later
            // canScheduleExactAlarms decides. Any failure reads as not allowed.
            return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        } catch (Throwable ignored) { return false; }
    }

    private static PendingIntent alarmIntent(Context c, String id) {
        Intent i = new Intent(c, UnlockAlarmReceiver.class);
        i.putExtra("id", id);
        int flags = android.os.Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // requestCode tied to the schedule id so each alarm is distinct and cancellable.
        return PendingIntent.getBroadcast(c, id.hashCode(), i, flags);
    }

    /** (Re)arm one alarm per pending schedule, so each fires at its minute
     *  even under Doze. */
    public static void armAlarms(Context c) {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) c.getSystemService(ALARM_SERVICE);
            if (am == null) return;
            boolean exact = exactAlarmsAllowed(c);
            long now = System.currentTimeMillis();
            // Each pending schedule gets a PendingIntent keyed by its id, so running this again
            // replaces that alarm rather than adding another.
            for (String[] f : schedules(c)) {
                if (!"0".equals(f[2])) continue;          // only pending ones
                long at = Long.parseLong(f[1]);
                // An entry up to one minute in the past is still armed and fires right away. For
                // example, now minus 30 s is armed, and now minus 2 min is skipped.
                if (at < now - 60_000L) continue;         // missed long ago
                PendingIntent pi = alarmIntent(c, f[0]);
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    // Both calls may run during Doze; only the exact one keeps the time, and the
                    // OS may shift the other.
                    if (exact) am.setExactAndAllowWhileIdle(
                            android.app.AlarmManager.RTC_WAKEUP, at, pi);
                    else am.setAndAllowWhileIdle(
                            android.app.AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExact(android.app.AlarmManager.RTC_WAKEUP, at, pi);
                }
            }
        } catch (Throwable ignored) {}
    }

    public static void cancelAlarm(Context c, String id) {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) c.getSystemService(ALARM_SERVICE);
            // Builds an equal PendingIntent from the id, so the cancel matches the alarm armed for
            // that schedule.
            if (am != null) am.cancel(alarmIntent(c, id));
        } catch (Throwable ignored) {}
    }

    private static PendingIntent pollIntent(Context c) {
        Intent i = new Intent(c, PollWakeReceiver.class);
        int flags = android.os.Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(c, POLL_REQ, i, flags);
    }

    /**
     * Arm (or re-arm) the poll wake-up. Prefers an exact alarm that may run while
     * idle; when the OS refuses exact alarms (Android 12+ without permission) it
     * falls back to an inexact one.
     */
    public static void armPollAlarm(Context c) {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) c.getSystemService(ALARM_SERVICE);
            if (am == null) return;
            long at = System.currentTimeMillis() + (long) intervalMinutes(c) * 60_000L;
            PendingIntent pi = pollIntent(c);
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (exactAlarmsAllowed(c)) am.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP, at, pi);
                else am.setAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // Before API 23 a plain set is used, which the OS may batch with other alarms.
                am.set(android.app.AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable t) {
            System.out.println("poll alarm not set: " + t);
        }
    }

    public static void cancelPollAlarm(Context c) {
        try {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) c.getSystemService(ALARM_SERVICE);
            if (am != null) am.cancel(pollIntent(c));
        } catch (Throwable ignored) {}
    }

    /**
     * Start-only service; binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        PlatformSupport.initialize(this);
        if (PlatformSupport.isSupported()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Published for the static pause and resume hooks before either loop starts.
        current = this;
        createChannels();
        // Comes before any device work, since a foreground start on API 26+ must reach
        // startForeground promptly.
        startForeground(NOTIF_ONGOING, ongoingNotification("بيبدأ المراقبة…"));
        // A schedule alarm while monitoring is off only opens the door — it must not arm the background poll.
        boolean alarm = intent != null && intent.getBooleanExtra(EXTRA_ALARM, false) && !isOn(this);
        // Both loops are removed before being posted again, so repeated start commands never leave
        // two copies of a tick loop running.
        handler.removeCallbacks(pollTick);
        handler.removeCallbacks(schedTick);
        if (alarm) {
            // Fired by an exact alarm: run the due schedules, then stop again
            // since monitoring is off.
            stopBackgroundLive();
            handler.post(schedTick);
            // Gives the schedule tick 45 seconds, about four 10-second passes, to claim the due
            // entry and queue its unlock before the service stops.
            handler.postDelayed(new Runnable() {
                @Override public void run() { stopSelf(); }
            }, 45_000L);
        } else {
            // Monitoring on: start the poll and schedule ticks and arm the poll alarm.
            if (ShiftSettings.load(this).bgLive) {
                startBackgroundLive();
            } else {
                stopBackgroundLive();
            }
            handler.post(pollTick);
            handler.post(schedTick);
            armPollAlarm(this);
        }
        // Returned in both branches, so the system may recreate the service after killing it.
        return START_STICKY;
    }

    /** Order word for a punch: the user's distinct punches of the same day
     *  alternate between in and out. */
    private String orderWordFor(DeviceSession.AttendanceRecord r,
                                List<DeviceSession.AttendanceRecord> records) {
        if (r == null) return "";
        int earlier = 0; boolean has = false;
        if (records != null) {
            Set<String> seenTimes = new HashSet<String>();
            for (DeviceSession.AttendanceRecord o : records) {
                // Only punches by the same user on the same date count toward the ordinal.
                if (o == null || !r.userId.equals(o.userId) || !r.date.equals(o.date)) continue;
                // An entry whose time repeats an earlier one is counted once, whichever copy comes
                // first.
                if (!seenTimes.add(o.hexTime)) continue;
                if (o.epochSeconds <= r.epochSeconds) earlier++;
                if (o.hexTime.equals(r.hexTime)) has = true;
            }
        }
        // If r is in the list it was already counted; otherwise it is the next punch. Example: the
        // user punched at 08:00 and 12:00, and r at 17:00 is listed. earlier is 3, which is odd,
        // so the in word. Without 12:00, earlier is 2, even, so the out word.
        int ord = has ? earlier : earlier + 1;
        return (ord % 2 == 1) ? "دخول" : "خروج";
    }

    @Override public void onDestroy() {
        stopBackgroundLive();
        // Clears both tick loops and any pending stopSelf; shutdownNow interrupts a poll or unlock
        // still running on the worker.
        handler.removeCallbacksAndMessages(null);
        pool.shutdownNow();
        super.onDestroy();
    }

    /** Continuous background fingerprint monitoring, so punches arrive in real time
     *  even with the app closed. Started only when the bgLive shift setting is on;
     *  pauseForUi() pauses it while a full-screen reader is open. */
    private void startBackgroundLive() {
        // Returns early when a monitor already exists or LiveService reports it is running, so
        // this starts at most one live connection.
        if (background != null || LiveService.isRunning()) return;
        DeviceStorage.Device dev = DeviceStorage.activeDevice(this);
        background = new FingerprintLiveMonitor(this, dev.host, dev.port, CommKeyStore.getCommKey(this),
                5000, new FingerprintLiveMonitor.Listener() {
            @Override public void onSnapshot(List<DeviceSession.AttendanceRecord> batch,
                                   Map<String, DeviceSession.UserRecord> names) {
                // A snapshot replaces the list wholesale. Clear, add and trim run under one lock,
                // so readers never see a half-filled list.
                synchronized (streamed) { streamed.clear(); streamed.addAll(batch); trimStreamed(); }
                updateOngoing(DeviceStorage.activeDevice(MonitorService.this).name
                        + " · بث مباشر · " + batch.size() + " سجل");
            }
            @Override public void onPunch(DeviceSession.AttendanceRecord rec,
                                     DeviceSession.UserRecord user) {
                String name = user != null ? user.displayName()
                        : PeopleStore.resolveName(MonitorService.this, rec.userId, null);
                // The order word uses a copy of the streamed punches plus this one, so the punch
                // is found in the list and counts itself in the ordinal.
                List<DeviceSession.AttendanceRecord> day = new ArrayList<DeviceSession.AttendanceRecord>();
                synchronized (streamed) { day.addAll(streamed); }
                day.add(rec);
                String order = orderWordFor(rec, day);
                if (NotificationHelper.isWatched(MonitorService.this, rec.userId)) {
                    // The id is 9200 plus the low byte of the userId hash, so it lies between 9200
                    // and 9455; for example, a low byte of 42 gives 9242.
                    NotificationHelper.postNotification(MonitorService.this, "watched",
                            9200 + (rec.userId.hashCode() & 0xFF), "watched-" + rec.userId + "-" + rec.hexTime,
                            60_000L, "بصمة موظف متابع: " + name,
                            order + " · " + name + " · " + rec.date + " · " + rec.time
                                    + "\nالجهاز قال: " + AttendanceSync.statusLabel(rec.verifyMode)
                                    + " (" + rec.verifyMode + ")");
                }
                // Goes through notifyEvent, so nothing is posted when the live category is off,
                // and it replaces the previous event notification.
                notifyEvent("بصمة: " + name,
                        order + " · " + rec.date + " · " + rec.time + " · " + rec.weekday
                        + "\nالجهاز قال: " + punchLabel(rec.verifyMode));
                // Appended only after the order word is computed, so this punch is not counted
                // twice.
                synchronized (streamed) { streamed.add(rec); trimStreamed(); }
                // Check this punch against the shift rules right away.
                try {
                    ShiftSettings st = ShiftSettings.load(MonitorService.this);
                    // Rule-check failures are swallowed so one bad record cannot break the
                    // listener.
                    AttendanceAlerts.checkRecord(MonitorService.this, st, st.toRule(), rec, name, null);
                } catch (Throwable ignored) {}
            }
            @Override public void onModeChanged(boolean live, String detail) {
                updateOngoing(DeviceStorage.activeDevice(MonitorService.this).name
                        + (live ? " · بث مباشر · " : " · متابعة دورية · ") + detail);
            }
            @Override public void onConnectionLost(String detail, String code) {
                updateOngoing(detail + " · بيحاول تانى…");
            }
        });
        background.start();
    }

    private void stopBackgroundLive() {
        // Clearing the field sends pollTick back to full polls and lets startBackgroundLive create
        // a fresh monitor.
        if (background != null) { background.stop(); background = null; }
    }

    private void trimStreamed() {
        while (streamed.size() > 2000) streamed.remove(0);
    }

    /** Light in-between poll while the background live stream owns the device: runs
     *  the daily checks on the streamed punches without opening the device. */
    private void pollLight() {
        // Shares the polling flag with pollOnce, so a light poll and a full poll never run
        // together.
        if (polling || pausedForUi) return;
        polling = true;
        final List<DeviceSession.AttendanceRecord> snap = new ArrayList<DeviceSession.AttendanceRecord>();
        // Copied under the lock so the worker reads a fixed list while the stream keeps appending.
        synchronized (streamed) { snap.addAll(streamed); }
        pool.execute(new Runnable() {
            @Override public void run() {
                try {
                    Map<String, String> roster = new HashMap<String, String>();
                    for (PeopleStore.Person p : (java.util.Collection<PeopleStore.Person>) PeopleStore.loadPeople(MonitorService.this).values()) {
                        roster.put(p.id, p.name);
                    }
                    // The new-punch list is empty, because onPunch already notified each streamed
                    // punch; the snapshot is passed as the full log.
                    AttendanceAlerts.runDailyChecks(MonitorService.this, new ArrayList<DeviceSession.AttendanceRecord>(), snap, roster);
                } catch (Throwable ignored) {} finally { polling = false; }
            }
        });
    }

    private void createChannels() {
        // Channels exist only on API 26 and later; earlier versions build notifications without
        // one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Ongoing "monitor is on" icon: low importance → no sound, no heads-up.
        NotificationChannel ongoing = new NotificationChannel(
                CH_ONGOING, "مراقبة الجهاز",
                NotificationManager.IMPORTANCE_LOW);
        ongoing.setDescription("إشعار ثابت بيقول إن المراقبة شغالة");
        // New-punch alerts: high importance, WITH sound, heads-up popup.
        NotificationChannel punches = new NotificationChannel(
                CH_PUNCH, "بصمات جديدة",
                NotificationManager.IMPORTANCE_HIGH);
        punches.setDescription("إشعار لكل بصمة جديدة على الجهاز");
        // Creating a channel with an existing id keeps the user's settings for it, so repeating
        // this on every start is harmless.
        nm.createNotificationChannel(ongoing);
        nm.createNotificationChannel(punches);
    }

    private Notification ongoingNotification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 26 and later the builder must name a channel, or the notification is not shown.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? ChannelBuilders.create(this, CH_ONGOING)
                : new Notification.Builder(this);
        b.setContentTitle("ZKTeco K40 · المراقبة شغالة")
         .setContentText(text)
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(open)
         .setOngoing(true);
        return b.build();
    }

    private void notifyEvent(String title, String text) {
        // Returns without posting when the live category is turned off in NotificationHelper.
        if (!NotificationHelper.isEnabled(this, "live")) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? ChannelBuilders.create(this, CH_PUNCH)
                : new Notification.Builder(this);
        b.setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(open)
         .setAutoCancel(true);
        // All event notifications share one id, so each replaces the one before. After a poll with
        // three new punches, only the last one stays visible.
        nm.notify(NOTIF_EVENT, b.build());
    }

    private void updateOngoing(String text) {
        // Re-posting the ongoing notification replaces it in place on its silent
        // channel. Do NOT use notifyEvent here — that posts a punch alert.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ONGOING, ongoingNotification(text));
        } catch (Throwable t) {
            Log.w("zkmonitor", "ongoing update failed", t);
        }
    }

    private void pollOnce() {
        // Skipped if a poll is already queued or running, or if the UI holds the device.
        if (polling || pausedForUi) return;
        polling = true;
        final SharedPreferences p = prefs(this);
        // Read on the calling thread, so the worker uses the device that was active when the tick
        // fired.
        DeviceStorage.Device dev = DeviceStorage.activeDevice(this);
        final String host = dev.host;
        final int port = dev.port;
        final String kTs = devKey(KEY_LAST_TS, this), kUsersAt = devKey(KEY_USERS_AT, this), kUsers = devKey(KEY_USERS, this);
        pool.execute(new Runnable() { public void run() {
            // Waits up to 2.5 seconds for the terminal lock; a zero handle means the lock was not
            // obtained.
            long lockHandle = TerminalFacade.bindTerminal("poll", 2500L);
            if (lockHandle == 0L) {
                // Cleared here because this early return skips the reset at the end of the task.
                polling = false;
                // Count and stamp skipped polls so they can be shown in diagnostics.
                try {
                    p.edit().putInt("poll_skipped", p.getInt("poll_skipped", 0) + 1)
                            .putLong("poll_skipped_at", System.currentTimeMillis()).apply();
                } catch (Throwable ignored) {}
                return;
            }
            DeviceSession s = null;
            String res;
            try {
                s = CardSessions.openSession(MonitorService.this, host, port, 5000);
                s.ensureConnected(MainActivity.COMM_KEY);
                // counts[1] sizes the attendance read below; userNames reads the counts again for
                // users.
                int[] counts = s.readUserCounts();
                Map<String, String> names = userNames(s, p, kUsers, kUsersAt);
                List<DeviceSession.AttendanceRecord> records = s.readAttendance(counts[1]);
                long last = p.getLong(kTs, 0);
                // A stored time of 0 for this device makes this the baseline poll.
                boolean baseline = (last == 0);
                long newest = last;
                int fresh = 0;
                List<DeviceSession.AttendanceRecord> newPunches = new ArrayList<DeviceSession.AttendanceRecord>();
                for (DeviceSession.AttendanceRecord r : records) {
                    if (baseline) {
                        if (r.epochSeconds > newest) newest = r.epochSeconds;
                        continue;
                    }
                    // Only strictly newer punches count. For example, with last 1000 and records
                    // at 900, 1100 and 1200, fresh is 2 and newest becomes 1200.
                    if (r.epochSeconds > last) {
                        fresh++;
                        if (r.epochSeconds > newest) newest = r.epochSeconds;
                        String who = names.get(r.userId);
                        // Unknown or blank names fall back to the raw user id.
                        if (who == null || who.trim().length() == 0) who = r.userId;
                        notifyEvent("بصمة: " + who,
                                orderWordFor(r, records) + " · " + r.date + " · " + r.time + " · " + r.weekday
                                + "\nالجهاز قال: " + punchLabel(r.verifyMode));
                        newPunches.add(r);
                    }
                }
                // Written only when a newer time was seen, so a first poll of an empty log leaves
                // the next poll as the baseline again.
                if (newest != last) p.edit().putLong(kTs, newest).apply();
                if (baseline) {
                    notifyEvent("المراقبة اشتغلت", "من دلوقتي أي بصمة جديدة هتوصلك إشعار على "
                            + dev.name + ". السجلات القديمة (" + records.size() + ") مش هتتبعت.");
                }
                // Store in the punch history and upload.
                try {
                    // The whole log, not only the new punches, is imported and uploaded on every
                    // poll. Failures are swallowed so the result line is still written.
                    PunchHistoryDb.getInstance(MonitorService.this).importPunches(records, DeviceStorage.deviceLabel(MonitorService.this));
                    ApiClient.uploadRecords(MonitorService.this, records, DeviceStorage.deviceLabel(MonitorService.this));
                } catch (Throwable ignored) {}
                // Run the daily attendance checks.
                try { AttendanceAlerts.runDailyChecks(MonitorService.this, newPunches, records, names); }
                catch (Throwable ignored) {}
                res = dev.name + " · تمام · " + records.size() + " سجل · جديد: " + fresh;
            } catch (BiometricException e) {
                // Device errors show their code and reason; any other failure shows its toString.
                res = dev.name + " · فشل · " + e.code + " · " + e.reason;
            } catch (Throwable e) {
                res = dev.name + " · فشل · " + e;
            } finally {
                // Close while still holding the device lock, so the next
                // connection does not overlap this one.
                if (s != null) s.closeSockets();
                TerminalFacade.isTerminalDisabled(lockHandle);
            }
            // Unlike the per-device keys, the last poll time and result are shared by all devices.
            // A skipped poll never reaches this line.
            p.edit().putLong(KEY_LAST_POLL, System.currentTimeMillis()).putString(KEY_LAST_RESULT, res).apply();
            updateOngoing(res);
            // Reset last, after the result is stored and shown.
            polling = false;
        }});
    }

    /** Cached user uid → display name, refreshed from the device at most every 10 min. */
    private Map<String, String> userNames(DeviceSession s, SharedPreferences p, String kUsers, String kUsersAt) {
        Map<String, String> map = new HashMap<String, String>();
        long at = p.getLong(kUsersAt, 0);
        String cached = p.getString(kUsers, "");
        // The cache is used only when it is under 10 minutes old and non-empty. For example, a
        // cache saved 9 minutes ago is parsed, and one saved 11 minutes ago triggers a fresh
        // device read.
        if (at > 0 && System.currentTimeMillis() - at < 10 * 60_000L && cached.length() > 0) {
            return parseNames(cached, map);
        }
        // Only BiometricException is caught below, falling back to the cache even if it is stale.
        // Other exceptions reach pollOnce's catch and fail the poll.
        try {
            int[] counts = s.readUserCounts();
            List<DeviceSession.UserRecord> users = s.readUsers(counts[0]);
            // A failure to save users locally is only logged, so the name cache is still rebuilt.
            try { UserDatabase.getInstance(this).syncUsers(DeviceStorage.deviceLabel(this),
                    users, System.currentTimeMillis()); } catch (Throwable t) {
                System.out.println("users store save failed: " + t);
            }
            StringBuilder sb = new StringBuilder();
            for (DeviceSession.UserRecord u : users) {
                if (sb.length() > 0) sb.append('\n');
                // One uid|name pair per line, the format parseNames reads back.
                sb.append(u.uid).append('|').append(u.displayName());
                map.put(String.valueOf(u.uid), u.displayName());
            }
            p.edit().putString(kUsers, sb.toString()).putLong(kUsersAt, System.currentTimeMillis()).apply();
        } catch (BiometricException e) {
            // Fall back to the last good cache.
            if (cached.length() > 0) parseNames(cached, map);
        }
        return map;
    }

    /** Parse the cached lines (uid|name) into the names map. */
    private static Map<String, String> parseNames(String cached, Map<String, String> names) {
        for (String line : cached.split("\n")) {
            int bar = line.indexOf('|');
            // Lines with no bar or an empty uid are skipped. The name is everything after the
            // first bar, so 12|Ali maps 12 to Ali.
            if (bar <= 0) continue;
            names.put(line.substring(0, bar), line.substring(bar + 1));
        }
        return names;
    }

    private static String punchLabel(int code) {
        // Codes 0 and 1 get the two fixed words; any other code, for example 4, is shown with a
        // status prefix and its number.
        if (code == 0) return "دخول";
        if (code == 1) return "خروج";
        return "حالة " + code;
    }

    /** Fire any schedule whose time has arrived, mark it done, record the result,
     *  and notify. A schedule more than 5 minutes late is only reported as missed. */
    private void fireDueSchedule() {
        // Entries are changed in place, and the list is saved once at the end if any entry was
        // claimed.
        List<String[]> items = schedules(this);
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Fallback target for schedules stored without a host, port or name.
        DeviceStorage.Device _dd = DeviceStorage.activeDevice(this);
        for (String[] f : items) {
            if (!"0".equals(f[2])) continue;          // already done
            long at = Long.parseLong(f[1]);
            if (now < at) continue;                    // not yet due
            // Marked done before the unlock is queued, so the next 10-second tick cannot fire it
            // again. It stays done even if the unlock fails.
            f[2] = "1";                                // claim it
            // The length checks are needed because split drops trailing empty fields, so entries
            // with empty extras have fewer than 6 fields.
            final String sHost = f.length > 3 && f[3].length() > 0 ? f[3] : _dd.host;
            int parsedPort = _dd.port;
            // An unreadable stored port falls back to the active device's port.
            if (f.length > 4) { try { parsedPort = Integer.parseInt(f[4]); } catch (Exception e) {
                    parsedPort = _dd.port;
                    System.out.println("monitor: stored port unreadable, using the saved device port " + parsedPort + ": " + e);} }
            final int sPort = parsedPort;
            // The name falls back to the host when none is stored.
            final String sName = f.length > 5 && f[5].length() > 0 ? f[5] : sHost;
            // For example, for a schedule due at 10:00, a tick at 10:04 opens the door, and a tick
            // at 10:06 only reports the miss.
            if (now - at > 5 * 60_000L) {
                // More than 5 minutes late: don't open the door, just report the miss.
                notifyEvent("فات موعد فتح مجدول", sName + " · الموعد كان "
                        + new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(at))
                        + " والتطبيق كان مش قادر ينفذه في وقته.");
                AuditLog.log(this, "فتح مجدول", sName, "فات · "
                        + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(at)));
            } else {
                pool.execute(new Runnable() { public void run() {
                    // Waits up to 5 seconds for the terminal lock, twice as long as a poll waits.
                    long lockHandle = TerminalFacade.bindTerminal("schedule", 5000L);
                    if (lockHandle == 0L) {
                        notifyEvent("الفتح المجدول فشل", sName + " · المكنة مشغولة");
                        AuditLog.log(MonitorService.this, "فتح مجدول", sName, "فشل · المكنة مشغولة");
                        return; // stays marked done
                    }
                    DeviceSession s = CardSessions.openSession(MonitorService.this, sHost, sPort, 5000);
                    try {
                        DeviceSession.UnlockResult res2 = s.unlockDoor(MainActivity.COMM_KEY, 3);
                        if (res2.ok) {
                            notifyEvent("تم الفتح المجدول", sName + " · الجهاز رد ACK_OK (2000) · "
                                    + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
                            AuditLog.log(MonitorService.this, "فتح مجدول", sName, "ACK_OK · "
                                    + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
                        } else {
                            notifyEvent("الفتح المجدول اترفض", sName + " · " + res2.message + " (" + res2.code + ")");
                            AuditLog.log(MonitorService.this, "فتح مجدول", sName, "مرفوض · " + res2.message + " (" + res2.code + ")");
                        }
                    } catch (BiometricException e) {
                        notifyEvent("الفتح المجدول فشل", sName + " · " + e.code);
                        AuditLog.log(MonitorService.this, "فتح مجدول", sName, "فشل · " + e.code + " · " + e.reason);
                    } finally {
                        // Sockets close before the lock handle is passed back, the same order as
                        // in pollOnce.
                        s.closeSockets();
                        TerminalFacade.isTerminalDisabled(lockHandle);
                    }
                }});
            }
            // Set in both the missed and the fired case, since both changed the done flag.
            changed = true;
        }
        if (changed) saveSchedules(this, items);
    }
}
