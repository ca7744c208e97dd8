/*
 * Runs a foreground service that keeps one FingerprintLiveMonitor connected to the active device
 * and turns its callbacks into status fields, punch notifications and one ongoing status
 * notification. The static start and stop helpers write the stopped flag to prefs before starting
 * or stopping the service. onCreate publishes the instance in the static current field; the static
 * accessors read it and return a default when no service is running. onStartCommand starts the
 * engine once and schedules a watchdog on the main-looper handler that checks the engine every
 * minute. Engine callbacks update the fields and post the notification refresh and the listener
 * call to the main thread.
 */
package com.selrelio.zkreader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ChannelBuilders;
import unnamed.ChannelFactory;
import unnamed.ChannelSupport;
import unnamed.CommKeyStore;
import unnamed.ConnectionState;
import unnamed.LockoutTracker;
import unnamed.NotificationHelper;
import unnamed.PlatformSupport;
import unnamed.PunchSound;

/**
 * خدمة اللايف: بتتابع الجهاز في الخلفية (foreground) وبتبلّغ عن البصمات الجديدة.
 */
public class LiveService extends Service {

    /**
     * Channel id used both when the channel is created and when the builder is made on API 26 and
     * later.
     */
    static final String CH = "zk_live";
    /**
     * The same id is passed to startForeground and to notifyNow, so each status update replaces
     * the foreground notification instead of adding another.
     */
    static final int NOTIF = 1101;

    /**
     * Action set on the notification's stop button intent; onStartCommand checks for it before
     * doing anything else.
     */
    static final String ACTION_STOP = "com.example.zkreader.LIVE_STOP";
    // مفتاح في الـ prefs: الأدمن وقف اللايف بنفسه.
    static final String KEY_STOPPED = "live_stopped";

    private static final long WATCHDOG_MS = 60000L;

    /**
     * Read by the watchdog on every tick. While it is true, the watchdog neither restarts the
     * engine nor resets the lockout.
     */
    public static boolean stoppedByUser(android.content.Context c) {
        return MonitorService.prefs(c).getBoolean(KEY_STOPPED, false);
    }
    public static void startByOwner(android.content.Context c) {
        MonitorService.prefs(c).edit().putBoolean(KEY_STOPPED, false).apply();
        android.content.Intent it = new android.content.Intent(c, LiveService.class);
        // The from_user extra lets onStartCommand skip the PlatformSupport check, which would
        // otherwise stop the service right away.
        it.putExtra("from_user", true);

        try {
            // On API 26 and later the service must be started with startForegroundService.
            // onStartCommand calls startForeground on its normal path.
            if (android.os.Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable ignored) {}
    }

    // ========== الستايت العالمي ==========
    private static LiveService current;
    /**
     * Each service instance owns its own feed, so merged punches are lost when the service is
     * destroyed. feed() returns null while nothing is running.
     */
    private final AttendanceSync feed = new AttendanceSync();

    public static AttendanceSync feed() {
        LiveService s = current;
        return s == null ? null : s.feed;
    }

    public static boolean isRunning() {
        return current != null;
    }
    // =========================================

    private FingerprintLiveMonitor engine;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private long lastNotifyAt;

    // بيتأكد كل دقيقة إن الإنجن شغال، ولو وقع بيشغّله تاني.
    private final Runnable watchdog = new Runnable() {
        // A dead engine is restarted after the lockout state is cleared and the problem text is
        // emptied. A live engine whose attempts are blocked only gets the tracker reset when
        // shouldReset agrees.
        @Override public void run() {
            try {
                if (!stoppedByUser(LiveService.this) && engine != null) {
                    long now = System.currentTimeMillis();
                    if (!engine.isAlive()) {
                        LockoutTracker.resetEverything();
                        engine.start();
                        problem = "";
                        modeNote = "إعادة تشغيل تلقائية";
                    } else if (!LockoutTracker.canAttempt(now) && LockoutTracker.shouldReset()) {
                        LockoutTracker.resetEverything();
                    }
                }
            } catch (Throwable ignored) {}
            // Removing before re-posting keeps a single pending watchdog. Because this runs
            // outside the try, scheduling continues even after an exception.
            ui.removeCallbacks(this);
            ui.postDelayed(this, WATCHDOG_MS);
        }
    };

    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    /**
     * Set only by onModeChanged. It picks the live or periodic wording in reason and in the
     * notification line.
     */
    private boolean streaming;

    // === نصّ الحالة ===
    private String stateText = "بيتصل بالجهاز…";
    private String modeNote = "";
    private String problem = "";
    private String lastPunch = "";
    private String state = "بيحاول";
    private String reason = "بيتصل بالجهاز…";
    /**
     * Stays 0 until the first successful template load. onError uses it to tell "never connected"
     * apart from "connected before".
     */
    private long lastOkAt;
    /**
     * Count of consecutive errors. Both success callbacks set it back to 0.
     */
    private int fails;
    // عدد الفشل المتتالي قبل ما نظهر المشكلة (بعد أول نجاح).
    private static final int FAILS_BEFORE_BAD = 3;

    /**
     * Only one listener can be registered; setListener replaces it, and fire reads it once per
     * call.
     */
    private static StateListener listener;

    public interface StateListener { void onChanged(); }

    // أسماء المستخدمين اللي اتقرت من الجهاز: {userId، الاسم}.
    private java.util.List<String[]> roster = new java.util.ArrayList<String[]>();

    public static boolean streaming() {
        LiveService s = current;
        return s != null && s.streaming;
    }

    public static String stateText() {
        LiveService s = current;
        return s == null ? "" : s.stateText;
    }

    // الحالة المختصرة: "متصل" / "بيحاول"، ولو مفيش خدمة شغالة "واقف".
    public static String stateName() {
        LiveService s = current;
        return s == null ? "واقف" : s.state;
    }

    public static boolean holding() {
        LiveService s = current;
        // True only while a running service has an engine that reports an active hold.
        return s != null && s.engine != null && s.engine.isHoldActive();
    }

    // وقت آخر رد من الجهاز بصيغة HH:mm:ss، أو فاضي لو مفيش.
    private static String lastOkText() {
        // Reads the shared ConnectionState timestamp, not this instance's lastOkAt, so it may hold
        // a value even before this service has connected.
        long v = ConnectionState.getLastSeenAt();
        return v > 0 ? new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date(v)) : "";
    }

    /**
     * Priority order: a hold message first, then any lockout message, and otherwise the
     * ConnectionState description. Only the first two add the last reply time.
     */
    public static String statusLine() {
        String when = lastOkText();
        boolean held = holding();
        if (held)
            return "اللايف واقف مؤقتًا (التطبيق في الخلفية)" + (when.length() > 0 ? " · آخر رد " + when : "");
        String lock = LockoutTracker.getLockMessage(System.currentTimeMillis());
        if (lock.length() > 0)
            return lock + (when.length() > 0 ? " · آخر رد " + when : "");
        return ConnectionState.describeConnection(System.currentTimeMillis());
    }

    // سطر الحالة: "متصل / بيحاول يوصل / واقف" مع وقت آخر تواصل.
    private static String liveStateLine() {
        LiveService s = current;
        if (s == null) return "اللايف واقف";
        String last = s.lastOkAt > 0
                ? new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                        .format(new java.util.Date(s.lastOkAt))
                : "";
        if ("متصل".equals(s.state)) {
            if (s.lastOkAt > 0 && System.currentTimeMillis() - s.lastOkAt > 120000)
                return "بيحاول يوصل للجهاز · آخر تواصل " + last;
            return "متصل · " + s.reason + (last.length() > 0 ? " · آخر تواصل " + last : "");
        }
        if ("بيحاول".equals(s.state))
            return "بيحاول يوصل للجهاز" + (s.reason.length() > 0 ? " · " + s.reason : "")
                    + (last.length() > 0 ? " · آخر تواصل " + last : " · لسه متوصلناش");
        return "اللايف واقف";
    }

    // بيوقف الإنجن مؤقتًا علشان الواجهة، وresumeAfterUi بيرجّعه.
    private boolean wasRunningBeforeUi;
    public static void pauseForUi(long waitMs) {
        LiveService s = current;
        if (s != null && s.engine != null) {
            // The flag is set whenever an engine exists, whether or not it was alive.
            // resumeAfterUi therefore always starts it again after a pause.
            s.wasRunningBeforeUi = true;
            // Waits at most waitMs for the engine to stop before returning to the caller.
            s.engine.stopAndWait(waitMs);
        }
    }
    public static void resumeAfterUi() {
        LiveService s = current;
        // Without a matching earlier pauseForUi the flag is false and nothing is started.
        if (s != null && s.engine != null && s.wasRunningBeforeUi) {
            s.wasRunningBeforeUi = false;
            s.engine.start();
        }
    }

    // لو المحاولات مقفولة بنصفّرها، وبعدين بنصحّي خيط الإنجن.
    public static void poke() {
        LiveService s = current;
        if (s != null && s.engine != null) {
            // A blocked tracker is cleared first, so the interrupted thread's next attempt is not
            // refused by the lockout.
            if (!LockoutTracker.canAttempt(System.currentTimeMillis()))
                LockoutTracker.resetEverything();
            s.engine.interruptThread();
        }
    }

    public static void hold(boolean on) {
        LiveService s = current;
        // Does nothing when the service or the engine is absent, so a hold request made before
        // start is not remembered.
        if (s != null && s.engine != null) s.engine.setHold(on);
    }

    public static String stateLine() {
        LiveService s = current;
        // Returns empty text when stopped. Otherwise it returns statusLine, which depends only on
        // global tracker state.
        return s == null ? "" : statusLine();
    }

    public static java.util.List<String[]> roster() {
        LiveService s = current;
        // Returns the live list reference. Each template load replaces the field with a new list,
        // so a caller's copy does not update.
        return s == null ? null : s.roster;
    }

    public static String modeNote() {
        LiveService s = current;
        return s == null ? "" : s.modeNote;
    }

    // آخر رسالة خطأ في الاتصال.
    public static String problem() {
        LiveService s = current;
        return s == null ? "" : s.problem;
    }

    public static void setListener(StateListener l) { listener = l; }

    public static void start(Context c) {
        // Unlike startByOwner, this sends no from_user extra. On platforms where
        // PlatformSupport.isSupported() is true, the service therefore stops itself.
        MonitorService.prefs(c).edit().putBoolean(KEY_STOPPED, false).apply();
        Intent it = new Intent(c, LiveService.class);
        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable ignored) {}
    }

    public static void stop(Context c) {
        // The flag persists in prefs and stays true until start or startByOwner clears it.
        MonitorService.prefs(c).edit().putBoolean(KEY_STOPPED, true).apply();
        try { c.stopService(new Intent(c, LiveService.class)); } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        NetworkHelper.init(LiveService.this);
        ScannerGate.setCallback(new ServiceUiBridge());
        // Assigned before the channel and locks are set up, so static accessors see the instance
        // from this point on.
        current = this;
        createChannel();
        acquireLocks();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop button arrives here. stop() marks the service user-stopped and
        // then asks the system to stop it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop(this);
            return START_NOT_STICKY;
        }
        boolean fromUserTap = intent != null && intent.getBooleanExtra("from_user", false);
        PlatformSupport.initialize(this);
        // A restart without the user extra is dropped on supported platforms; this includes a
        // sticky restart with a null intent.
        if (PlatformSupport.isSupported() && !fromUserTap) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Goes foreground before the engine starts, with the initial connecting text.
        startForeground(NOTIF, build("بيتصل بالجهاز…"));
        startEngine();
        // الـ watchdog بيشتغل كل دقيقة.
        ui.removeCallbacks(watchdog);
        ui.postDelayed(watchdog, WATCHDOG_MS);
        // START_STICKY lets the system recreate the service. The redelivered intent may be null,
        // which onStartCommand treats as a non-user start.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        ui.removeCallbacks(watchdog);
        // Engine is stopped and nulled so callbacks already posted cannot reach it through the
        // static helpers.
        if (engine != null) { engine.stop(); engine = null; }
        releaseLocks();
        // Drops any pending notifyNow or fire posts from engine callbacks.
        ui.removeCallbacksAndMessages(null);
        // current is cleared before fire, so a listener that reads state sees the stopped
        // defaults.
        current = null;
        fire();
        super.onDestroy();
    }

    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zkreader:live");
                // Not reference-counted, so the single release in releaseLocks frees the lock
                // however many times acquire was called.
                wake.setReferenceCounted(false);
                wake.acquire();
            }
        } catch (Throwable ignored) {}
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zkreader:live");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        } catch (Throwable ignored) {}
    }

    // بيترجم تفاصيل الخطأ لرسالة عربي قصيرة؛ ولو مفيش تطابق بيرجع رسالة الخطأ نفسها.
    private static String shortReason(String err, String retry) {
        // Only the lowercased retry text is matched; err is used only for the fallback. The first
        // match wins, so "Connection reset" yields the session-closed message. A null retry with
        // err " boom " returns "boom".
        String e = retry == null ? "" : retry.toLowerCase(Locale.US);
        if (e.indexOf("timed out") >= 0 || e.indexOf("timeout") >= 0)
            return "الجهاز مش بيرد على الشبكة (مهلة الاتصال خلصت)";
        if (e.indexOf("refused") >= 0)
            return "البورت 4370 مقفول أو المكنة مشغولة باتصال تاني";
        if (e.indexOf("unreachable") >= 0 || e.indexOf("no route") >= 0)
            return "مفيش طريق للجهاز على الشبكة (IP أو واي فاي)";
        if (e.indexOf("failed to connect") >= 0)
            return "الاتصال بالجهاز فشل";
        if (e.indexOf("auth") >= 0)
            return "الجهاز رفض الاتصال (مفتاح غلط)";
        if (e.indexOf("reset") >= 0 || e.indexOf("closed") >= 0)
            return "الجهاز قفل الجلسة";
        return (err == null || err.trim().isEmpty()) ? "خطأ في الاتصال" : err.trim();
    }

    private void releaseLocks() {
        // isHeld is checked so that releasing a lock that was never acquired is skipped.
        try { if (wake  != null && wake.isHeld())  wake.release(); } catch (Throwable ignored) {}
        wake = null;
        try { if (wifi  != null && wifi.isHeld())  wifi.release(); } catch (Throwable ignored) {}
        wifi = null;
    }

    // ========== الإنجن ==========
    private void startEngine() {
        // Guard so repeated onStartCommand calls reuse the running engine instead of opening a
        // second connection.
        if (engine != null) return;
        DeviceStorage.Device d = DeviceStorage.activeDevice(this);
        // Host, port and comm key are read once here. Changing the device needs the engine to be
        // recreated.
        engine = new FingerprintLiveMonitor(this, d.host, d.port, CommKeyStore.getCommKey(this),
                5000,
                new FingerprintLiveMonitor.Listener() {

            @Override public void onSnapshot(List t, Map u) {
                // A successful load records the time both locally and in ConnectionState, and
                // clears the failure count.
                lastOkAt = System.currentTimeMillis();
                ConnectionState.recordSeen(lastOkAt); fails = 0;
                state = "متصل"; reason = streaming ? "بث مباشر" : "متابعة دورية";
                try {
                    // Keyed by userId, so a duplicate id keeps its first position but takes the
                    // later record's name. Empty ids are skipped.
                    java.util.Map<String, String[]> seen = new java.util.LinkedHashMap<String, String[]>();
                    for (DeviceSession.UserRecord ur : (Collection<DeviceSession.UserRecord>) u.values()) {
                        if (ur == null || ur.userId == null || ur.userId.length() == 0) continue;
                        seen.put(ur.userId, new String[] { ur.userId,
                            ur.hasCustomName() ? ur.name.trim() : "" });
                    }
                    roster = new java.util.ArrayList<String[]>(seen.values());
                } catch (Throwable ignored) {}
                // merge returns only entries not seen before. History import and upload run only
                // when something new arrived.
                java.util.List<AttendanceSync.LogEntry> added = feed.merge(t, u);
                if (!added.isEmpty()) {
                    notifyPunches(added);
                    try {
                        PunchHistoryDb.getInstance(LiveService.this).importPunches(t, DeviceStorage.deviceLabel(LiveService.this));
                    } catch (Throwable ignored) {}
                    try {
                        TaskRunner.uploadPunches(LiveService.this);
                    } catch (Throwable ignored) {}
                }
                try {
                    PeopleStore.importNames(LiveService.this, new java.util.ArrayList<DeviceSession.UserRecord>(u.values()));
                } catch (Throwable ignored) {}
                try {
                    java.util.List<DeviceSession.UserRecord> list = new java.util.ArrayList<DeviceSession.UserRecord>(u.values());
                    TaskRunner.syncUsers(LiveService.this, list);
                } catch (Throwable ignored) {}
                if (!added.isEmpty()) {
                    // The notification line shows the type of the newest entry in this batch.
                    AttendanceSync.LogEntry last = added.get(added.size() - 1);
                    lastPunch = last.deviceType;
                }
                // The Handler posts to the main looper, so notifyNow and the listener always run
                // on the main thread.
                ui.post(new Runnable() { public void run() { notifyNow(false); fire(); } });
            }

            @Override public void onModeChanged(boolean ok, String err) {
                streaming = ok;
                modeNote = "";
                problem = "";
                // ok chooses between live streaming and periodic polling text. Any callback here
                // counts as a successful connection and clears earlier problems.
                fails = 0; state = "متصل"; reason = ok ? "بث مباشر" : "متابعة دورية"; stateText = ok ? "بث مباشر · بيتابع الجهاز لحظة بلحظة" : "متابعة دورية";
                ui.post(new Runnable() { public void run() { notifyNow(false); fire(); } });
            }

            @Override public void onConnectionLost(String error, String retryMsg) {
                // Example: after a success, errors 1 and 2 return early and error 3 updates the
                // state. Before any success, lastOkAt is 0, so the first error is shown at once.
                fails++;
                ConnectionState.markReconnectCheck(System.currentTimeMillis());
                // بعد أول نجاح ما نظهرش الفشل غير لما يتكرر FAILS_BEFORE_BAD مرات.
                if (fails < FAILS_BEFORE_BAD && lastOkAt > 0) return;
                problem = error == null ? "" : error;
                state = "بيحاول";
                reason = shortReason(error, retryMsg);
                stateText = "بيحاول يوصل للجهاز";
                ui.post(new Runnable() { public void run() { notifyNow(false); fire(); } });
            }

            // Realtime events are ignored; new punches are picked up only through
            // onSnapshot.
            @Override public void onPunch(DeviceSession.AttendanceRecord event, DeviceSession.UserRecord user) {}
        });
        // start is called once here. Later restarts come from the watchdog or from resumeAfterUi.
        engine.start();
    }

    /** إشعار لكل بصمة جديدة. */
    private void notifyPunches(java.util.List<AttendanceSync.LogEntry> entries) {
        // لو التطبيق ظاهر على التبويب 1 ما فيش إشعار ولا صوت.
        if (MainActivity.appVisible && MainActivity.shownTab == 1) return;
        // The tone plays once per batch, not once per entry.
        if (entries != null && !entries.isEmpty()) {
            PunchSound.playPunchTone(this);
        }
        for (AttendanceSync.LogEntry e : entries) {
            if (e == null) continue;
            // Registered users with a name are shown by name. All others are shown by their device
            // key.
            String name = e.registered && e.userName != null && e.userName.length() > 0
                    ? e.userName : e.deviceKey;
            String title = "بصمة: " + name;
            String body = e.deviceType + " · " + e.statusText
                    + (e.modeText != null && e.modeText.length() > 0 ? " · " + e.modeText : "");
        String key = e.deviceKey + "|" + e.deviceName + "|" + e.deviceType;
        // hashCode % 900 lies in -899..899, so the id is in 9000..8999+900. Entries with the same
        // key replace each other's notification.
        int id = 9000 + Math.abs(key.hashCode() % 900);
        NotificationHelper.postNotification(this, "punch", id, key, 0, title, body);
        }
    }

// ========== أدوات مساعدة ==========
    private void createChannel() {
        // Channels exist only on API 26 and later. Older builds rely on the priority set in
        // build().
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                ChannelSupport.ensureLoaded();
                NotificationChannel ch = ChannelFactory.create(
                    CH, "اللايف", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("إشعار صغير بيقول إن اللايف شغال");
                ch.setShowBadge(false);
                ch.enableVibration(false);
                // Low importance, no sound and no vibration keep the frequent status updates
                // quiet.
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            } catch (Throwable ignored) {}
        }
    }

    private Notification build(String text) {
        // FLAG_IMMUTABLE is added only where the platform defines it, on API 23 and later.
        int flags = android.os.Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), flags);
        Notification.Builder b;
        if (android.os.Build.VERSION.SDK_INT >= 26) b = ChannelBuilders.create(this, CH);
        else b = new Notification.Builder(this);
        b.setContentTitle("اللايف شغال")
         .setContentText(text)
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(open)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setPriority(Notification.PRIORITY_LOW);
        try {
            // Request code 1 keeps this PendingIntent separate from the activity intent, which
            // uses code 0.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, LiveService.class).setAction(ACTION_STOP), flags);
            b.addAction(0, "إيقاف", stop);
        } catch (Throwable ignored) {}
        return b.build();
    }

    /**
     * Builds the notification text from the mode, the last punch type and any current problem, in
     * that order.
     */
    private String line() {
        StringBuilder s = new StringBuilder();
        s.append(streaming ? "بث مباشر" : "متابعة دورية");
        if (lastPunch.length() > 0) s.append(" · آخر بصمة ").append(lastPunch);
        if (problem.length() > 0) s.append(" · ").append(problem).append(" · بيحاول تانى");
        return s.toString();
    }

    private void notifyNow(boolean force) {
        long now = System.currentTimeMillis();
        // Example: an update at t=0 is shown and one at t=1500 ms is dropped. All current callers
        // pass false, so bursts within 2 s are collapsed.
        if (!force && now - lastNotifyAt < 2000) return;
        lastNotifyAt = now;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF, build(line()));
        } catch (Throwable ignored) {}
    }

    private static void fire() {
        StateListener l = listener;
        // Listener exceptions are swallowed so a faulty UI callback cannot break service shutdown
        // or callback handling.
        if (l != null) try { l.onChanged(); } catch (Throwable ignored) {}
    }

    /**
     * Binding is not supported; clients use the static accessors instead.
     */
    @Override public IBinder onBind(Intent i) { return null; }

}
