/*
 * Drives the live punches section of the main activity: it draws what LiveService reports and
 * never talks to the device itself. onResume registers a redraw listener on LiveService and starts
 * the service unless the user stopped it. It then posts pollTick, which repeats every 20 seconds
 * while screenActive is true. Both the listener and the poll copy the service's AttendanceSync
 * into feed and redraw the state line, stats, timeline and punch list from it. lastCount holds the
 * previous total, so only a rise beeps, and lastSignature lets the poll skip rebuilding an
 * unchanged list. The buttons toggle the service, mute alerts, and write feed's records to an xlsx
 * file that is saved or shared.
 */
package com.selrelio.zkreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.LockoutTracker;
import unnamed.NotificationHelper;
import unnamed.XlsxWriter;

/**
 * قسم "بصمات لحظية" — واجهة بس. الاتصال بالجهاز شغال في LiveService،
 * والقسم بيعرض الحالة والبصمات اللي بيرجعها.
 */
public class LiveScreen {

    // نعرض لحد 300 بصمة بس في اللست — الباقي في الذاكرة للتصدير.
    private static final int LIST_LIMIT = 300;

    // عناوين أعمدة ملف التصدير.
    private static final String[] exportHeaders = {
            "الاسم", "رقم المستخدم", "الصلاحية", "التاريخ", "الوقت",
            "اليوم", "الدخول/الخروج", "التحقق"
    };

    /**
     * Owning activity; it supplies the views, the context for prefs and system services, app
     * logging, dp conversion and the file save and share helpers.
     */
    private final MainActivity activity;
    /**
     * Bound to the main looper, so pollTick runs on the UI thread where every view update in this
     * class happens.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // الحالة — المصدر LiveService، والواجهة بس بترسم اللي بيقوله.
    private boolean liveRunning;
    private boolean stopped;
    /**
     * Starts as an empty AttendanceSync so getRecords and getTotalCount work before the service
     * supplies one; it is replaced only when LiveService.feed() returns non-null, so the last
     * records stay on screen after the service stops.
     */
    private AttendanceSync feed = new AttendanceSync();
    /**
     * -1 means no baseline yet: the first refresh only records the total without alerting, so
     * punches already present when the section opens do not beep.
     */
    private int lastCount = -1;
    /**
     * Overwritten by updateList in the constructor; refreshAll compares the current list against
     * it to decide whether to rebuild the views.
     */
    private int lastSignature = Integer.MIN_VALUE;
    /**
     * Toggled only by soundButton; when false, playAlert returns before beeping or vibrating.
     */
    private boolean soundOn = true;
    private String modeNote = "";
    private String problem = "";
    private String statusNote = "";
    private FingerprintLiveMonitor controller;

    // الـViews
    private final TextView stateView;
    private final TextView statsView;
    private final TextView lastView;
    private final TextView saveStatusView;
    private final LinearLayout listContainer;
    private final LinearLayout insideContainer;
    private final Button toggleButton;
    private final Button soundButton;
    private final Button saveButton;
    private final Button shareButton;

    /**
     * Created lazily on the first alert and reused for later beeps; releaseTone frees it when the
     * service is stopped.
     */
    private ToneGenerator tone;
    /**
     * True between onResume and onPause; the service listener and pollTick skip all redraws while
     * it is false.
     */
    private boolean screenActive;

    // نبضة كل 20 ثانية بتحدّث الشاشة طول ما القسم ظاهر.
    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            // Reschedules itself before checking screenActive, so the chain keeps going even on a
            // skipped tick; only removeCallbacks in onPause, stopLiveService or a later re-post
            // ends it.
            handler.postDelayed(this, 20_000L);
            if (!screenActive) return;
            refreshAll();
        }
    };

    /**
     * Called when the section becomes visible; it marks the screen active, hooks the redraw
     * listener, starts the service if needed, and kicks off an immediate poll.
     */
    public void onResume() {
        LockoutTracker.resetEverything();
        if (controller != null) controller.interruptThread();
        screenActive = true;

        // القسم بيسجل على الخدمة ويعرض. لو مفيش خدمة شغالة واليوزر
        // مقفلهاش بنفسه، نشغلها من هنا.
        LiveService.setListener(new LiveService.StateListener() {
            @Override public void onChanged() {
                if (screenActive) refreshState();
            }
        });
        if (LiveService.isRunning() || LiveService.stoppedByUser(activity)) {
            refreshState();
        } else {
            startLiveService();
        }

        // Removing first guarantees that repeated resumes never leave two pollTick chains running
        // side by side; the post then runs one tick at once.
        handler.removeCallbacks(pollTick);
        handler.post(pollTick); // تحديث فوري
    }

    public void onPause() {
        // بس بنفك الاشتراك — الخدمة بتكمل لوحدها في الخلفية.
        screenActive = false;
        // Cancelling here stops the 20-second chain; the next onResume restarts it.
        handler.removeCallbacks(pollTick);
    }

    /**
     * Looks up the section's views by id, so the activity's layout must already be set. It wires
     * the four buttons and draws a first state from the still-empty feed.
     */
    public LiveScreen(MainActivity activity) {
        this.activity = activity;

        stateView = (TextView) activity.findViewById(R.id.liveState);
        statsView = (TextView) activity.findViewById(R.id.liveStats);
        lastView = (TextView) activity.findViewById(R.id.liveLast);
        saveStatusView = (TextView) activity.findViewById(R.id.liveSaveStatus);
        listContainer = (LinearLayout) activity.findViewById(R.id.liveList);
        insideContainer = (LinearLayout) activity.findViewById(R.id.liveInside);
        toggleButton = (Button) activity.findViewById(R.id.btnLiveToggle);
        soundButton = (Button) activity.findViewById(R.id.btnLiveSound);
        saveButton = (Button) activity.findViewById(R.id.btnLiveSave);
        shareButton = (Button) activity.findViewById(R.id.btnLiveShare);

        toggleButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // liveRunning is refreshed from LiveService.isRunning by updateControls on each
                // refresh, so the toggle follows the service even when it was started or stopped
                // elsewhere.
                if (liveRunning) {
                    stopped = true;
                    stopLiveService();
                    setStateText("اللايف مقفول · دوس «شغّل اللايف» تاني لما تحب",
                            R.color.text_muted);
                } else {
                    stopped = false;
                    startLiveService();
                }
            }
        });
        soundButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                soundOn = !soundOn;
                updateSoundButton();
            }
        });
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { exportFile(false); }
        });
        shareButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { exportFile(true); }
        });
        // لمس الرسالة: لو الإشعارات مقفولة نطلبها، وإلا نعلّم إن كارت المساعدة اتقرا.
        if (lastView != null) {
            lastView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    if (NotificationHelper.canPostNotifications(activity)) {
                        // Once notifications are allowed, a tap stores live_oem_hint_done; after
                        // that oemHintText returns an empty text and updateOemHintView hides the
                        // card.
                        MonitorService.prefs(activity).edit()
                                .putBoolean("live_oem_hint_done", true).apply();
                        updateOemHintView();
                    } else {
                        ensureNotifications();
                    }
                }
            });
        }

        // With the empty feed these draw the muted sound label, the "no punches yet" stats and the
        // empty-list message.
        updateSoundButton();
        updateOemHintView();
        setStateText("اللايف مقفول · هيتشغّل لوحده أول ما تفتح القسم", R.color.text_muted);
        updateStatsText();
        updateTimeline();
        updateList();
    }

    /** يشغّل الخدمة ويجهّز الزرار والحالة، ويسأل عن إعفاء البطارية أول مرة. */
    private void startLiveService() {
        if (LiveService.isRunning()) {
            refreshState();
            return;
        }
        liveRunning = true;
        stopped = false;
        problem = "";
        statusNote = "";
        modeNote = "";
        toggleButton.setText("وقّف اللايف");
        toggleButton.setBackgroundResource(R.drawable.bg_button_danger);
        toggleButton.setTextColor(activity.getResources().getColor(R.color.err));
        setStateText("بيتصل بالجهاز…", R.color.warn);
        // Asked before the service starts; the live_battery_asked flag keeps this dialog to a
        // single appearance per install.
        askBatteryExemption();
        LiveService.startByOwner(activity);
        // Re-registers the same redraw listener that onResume sets, gated on screenActive.
        LiveService.setListener(new LiveService.StateListener() {
            @Override public void onChanged() {
                if (screenActive) refreshState();
            }
        });
        // Restarts the poll chain, since stopLiveService cancels it.
        handler.removeCallbacks(pollTick);
        handler.post(pollTick);
    }

    /** يطلب صلاحية الإشعارات، ولو رجعت true يفتح إعدادات إشعارات التطبيق. */
    private void ensureNotifications() {
        if (activity.ensureNotificationPermission()) {
            openNotificationSettings();
        } else {
            updateOemHintView();
        }
    }

    /** يفتح إعدادات إشعارات التطبيق، أو تفاصيل التطبيق لو مش متاحة. */
    private void openNotificationSettings() {
        try {
            android.content.Intent it;
            // The per-app notification settings screen exists from API 26; older versions open the
            // app details page instead.
            if (Build.VERSION.SDK_INT >= 26) {
                it = new android.content.Intent(
                        android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                it = new android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                it.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(it);
        } catch (Throwable ignored) {
            // Used if the first intent cannot be started; a failure here is dropped silently, so a
            // tap may simply do nothing.
            try {
                android.content.Intent d = new android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                d.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(d);
            } catch (Throwable ignored2) {}
        }
    }

    /** يحدّث الشاشة من حالة LiveService، ويصوّت ويسجّل أحدث بصمة لما العدد يزيد. */
    public void refreshState() {
        // Status goes to the activity only while the service runs; when stopped, the activity
        // keeps what it last showed.
        if (LiveService.isRunning()) {
            activity.onLiveStatus(LiveService.stateName(), LiveService.statusLine());
        }
        AttendanceSync latest = LiveService.feed();
        if (latest != null) feed = latest;
        updateControls();
        int count = feed.getTotalCount();
        if (lastCount < 0) {
            lastCount = count; // أول فتحة — نعلّم العدد بس من غير ما نرن
        } else if (count > lastCount) {
            lastCount = count;
            // The whole alert block is guarded so a failure in sound, logging or the activity
            // callback still lets the redraw below run.
            try {
                playAlert();
                java.util.List<AttendanceSync.LogEntry> recs = feed.getRecords();
                if (!recs.isEmpty()) {
                    // Index 0 is taken as the newest record. When several punches arrive between
                    // refreshes there is one alert, and only this record is logged and passed to
                    // onLivePunch.
                    AttendanceSync.LogEntry newest = recs.get(0);
                    logPunches(java.util.Collections.singletonList(newest));
                    activity.onLivePunch(newest);
                }
            } catch (Throwable e) {
                logError(e);
            }
        }
        // Unlike refreshAll, this path rebuilds the list on every call without checking
        // lastSignature.
        updateList();
        updateStatsText();
        updateTimeline();
    }

    /** النبضة الدورية: تحديث شامل، وكل خطوة معزولة عشان أي خطأ يتسجل من
        غير ما يوقف الواجهة. */
    private void refreshAll() {
        // لو الخدمة وقفت من غير ما اليوزر يقفلها — نشغلها تاني.
        if (!LiveService.isRunning() && !LiveService.stoppedByUser(activity)) {
            // A failed restart is logged, and the rest of the tick still runs.
            try { LiveService.startByOwner(activity); } catch (Throwable e) { logError(e); }
        }
        try { updateControls(); } catch (Throwable e) { logError(e); }
        try {
            AttendanceSync latest = LiveService.feed();
            if (latest != null) feed = latest;
            int count = feed.getTotalCount();
            // Same baseline and rise logic as refreshState, but the poll only beeps; it neither
            // logs the punch nor calls onLivePunch.
            if (lastCount < 0) {
                lastCount = count;
            } else if (count > lastCount) {
                lastCount = count;
                try { playAlert(); } catch (Throwable e) { logError(e); }
            }
            // The signature depends only on list size and the first entry, so a tick with the same
            // records skips the costly view rebuild.
            if (listSignature(feed.getRecords()) != lastSignature) updateList();
        } catch (Throwable e) { logError(e); }
        try { updateStatsText(); } catch (Throwable e) { logError(e); }
        try { updateTimeline(); } catch (Throwable e) { logError(e); }
    }

    /** رقم بيتغير لما القايمة تتغير — عشان منعيدش رسم اللست مع كل نبضة لو
        مفيش جديد. */
    private static int listSignature(java.util.List<AttendanceSync.LogEntry> recs) {
        // A null list and an empty list share signature 0.
        if (recs == null || recs.isEmpty()) return 0;
        AttendanceSync.LogEntry r0 = recs.get(0);
        // Example: 2 records whose first entry has deviceType hash A and deviceKey hash B give
        // (2*961 + A)*31 + B, with int overflow wrapping silently.
        return (recs.size() * 961 + (r0 == null ? 0 : r0.deviceType.hashCode())) * 31
                + (r0 == null ? 0 : r0.deviceKey.hashCode());
    }

    /** يكتب الخطأ في اللوج — بيمنع الكراش من غير ما يخفي إن فيه حاجة غلط. */
    private void logError(Throwable e) {
        // The logging call is guarded too, so logError can never throw back into the caller's
        // catch block.
        try { activity.appendLog(java.util.Collections.singletonList(
                "live screen: " + String.valueOf(e))); } catch (Throwable ignored) {}
    }

    /** يزامن الزرار والحالة مع LiveService. */
    private void updateControls() {
        // Reads fresh state on each call and sets the button to the same two looks that
        // startLiveService and stopLiveService set by hand.
        liveRunning = LiveService.isRunning();
        modeNote = LiveService.modeNote();
        problem = LiveService.problem();
        if (liveRunning) {
            setStateText(LiveService.statusLine(),
                    "متصل".equals(LiveService.stateName()) ? R.color.ok : R.color.warn);
            toggleButton.setText("وقّف اللايف");
            toggleButton.setBackgroundResource(R.drawable.bg_button_danger);
            toggleButton.setTextColor(activity.getResources().getColor(R.color.err));
        } else {
            setStateText("اللايف مقفول · دوس «شغّل اللايف»", R.color.text_muted);
            toggleButton.setText("شغّل اللايف");
            toggleButton.setBackgroundResource(R.drawable.bg_button);
            toggleButton.setTextColor(activity.getResources().getColor(R.color.on_accent));
        }
        // Re-checked on every refresh, so the card updates after the user grants notifications in
        // settings and returns.
        updateOemHintView();
    }

    /**
     * يظهر رسالة «إشعارات الموبايل مقفولة» طول ما الصلاحية مقفولة، وإلا
     * كارت المساعدة حسب شركة الموبايل (لو فيه).
     */
    private void updateOemHintView() {
        if (lastView == null) return;
        if (!NotificationHelper.canPostNotifications(activity)) {
            lastView.setText("إشعارات الموبايل مقفولة للتطبيق، فمش هيوصلك تنبيه لما حد يبصم. دوس هنا واسمح بالإشعارات.");
            lastView.setTextColor(activity.getResources().getColor(R.color.err));
            lastView.setVisibility(View.VISIBLE);
        } else {
            String hint = oemHintText(activity);
            lastView.setText(hint);
            lastView.setTextColor(activity.getResources().getColor(R.color.warn));
            // An empty hint hides the view entirely instead of leaving a blank row.
            lastView.setVisibility(hint.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @return نص كارت المساعدة لشركات الموبايل اللي في القايمة (حسب
     *     Build.MANUFACTURER)، أو «» لو اليوزر خلّص أو الشركة مش منهم.
     */
    static String oemHintText(Context ctx) {
        // اليوزر داس على الرسالة خلاص — منظهرهاش تاني.
        if (MonitorService.prefs(ctx).getBoolean("live_oem_hint_done", false)) return "";

        // String.valueOf turns a null MANUFACTURER into "null". Lower-casing with Locale.US keeps
        // the match independent of the device language, and contains() also matches names embedded
        // in longer strings.
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US);
        // Only makers in this fixed list get the card; every other device gets an empty text and
        // the card stays hidden.
        if (!maker.contains("xiaomi") && !maker.contains("redmi") && !maker.contains("poco")
                && !maker.contains("samsung") && !maker.contains("oppo") && !maker.contains("vivo")
                && !maker.contains("realme") && !maker.contains("huawei") && !maker.contains("honor")
                && !maker.contains("oneplus") && !maker.contains("infinix") && !maker.contains("tecno")) {
            return "";
        }
        return "عشان اللايف ميتقفلش لما الشاشة تطفي: " +
                "من إعدادات الموبايل اسمح لـACME TIMEDESK بـ«تشغيل تلقائى» و«بدون قيود بطارية». " +
                "دوس هنا بعد ما تعملها.";
    }

    /** يطلب إعفاء التطبيق من تحسينات البطارية مرة واحدة بس، بنافذة تأكيد
        قبل ما يفتح طلب النظام. */
    private void askBatteryExemption() {
        // The battery-optimisation APIs used here exist from API 23; below that nothing is asked.
        if (Build.VERSION.SDK_INT < 23) return;
        if (MonitorService.prefs(activity).getBoolean("live_battery_asked", false)) return;
        try {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // بنسأل مرة واحدة بس، سواء ضغط اسمح ولا بعدين.
            MonitorService.prefs(activity).edit().putBoolean("live_battery_asked", true).apply();
            if (pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
            new AlertDialog.Builder(activity)
                    .setTitle("عشان اللايف ميتقفلش")
                    .setMessage("أندرويد بيقفل الاتصال لما الشاشة تطفي. " +
                            "اسمح لـACME TIMEDESK يشتغل من غير قيود البطارية، " +
                            "واللايف يفضل شغال وانت مش فاتح التطبيق.")
                    .setPositiveButton("اسمح", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                // The system request needs the package URI in its data; any
                                // failure to launch it is swallowed.
                                android.content.Intent it = new android.content.Intent(
                                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                it.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(it);
                            } catch (Throwable ignored) {}
                        }
                    })
                    .setNegativeButton("بعدين", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /** يطلب من الخدمة تقف. القايمة بتفضل في الذاكرة — مش بنمسحها هنا. */
    private void stopLiveService() {
        // pollTick is cancelled so no further ticks run until onResume or startLiveService posts
        // it again.
        liveRunning = false;
        stopped = true;
        handler.removeCallbacks(pollTick);
        LiveService.stop(activity);
        toggleButton.setText("شغّل اللايف");
        toggleButton.setBackgroundResource(R.drawable.bg_button);
        toggleButton.setTextColor(activity.getResources().getColor(R.color.on_accent));
        setStateText("اللايف مقفول · دوس «شغّل اللايف» تاني لما تحب", R.color.text_muted);
        // Frees the tone generator; playAlert creates a new one on the next alert.
        releaseTone();
    }

    /** يسجل البصمات في لوج التطبيق. */
    private void logPunches(List<AttendanceSync.LogEntry> punches) {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        for (AttendanceSync.LogEntry e : punches) {
            lines.add("live punch · " + e.displayUser() + " · " + e.deviceType + " · " + e.statusText);
        }
        activity.appendLog(lines);
    }

    /** يحفظ/يشارك قايمة البصمات دي في ملف Excel. */
    private void exportFile(boolean share) {
        setColoredText(saveStatusView,
                share ? "بجهّز الملف للمشاركة…" : "بجهّز ملف Excel…", R.color.text_muted);
        try {
            doExport(share);
        } catch (MainActivity.StoragePermissionException e) {
            setColoredText(saveStatusView,
                    "محتاج صلاحية التخزين — وافق على الطلب اللي ظهر، والحفظ هيكمل لوحده",
                    R.color.warn);
            activity.askStorage(new Runnable() { @Override public void run() { exportFile(false); } });
        } catch (Throwable e) {
            setColoredText(saveStatusView, "الحفظ فشل: " + String.valueOf(e), R.color.err);
            com.selrelio.zkreader.AuditLog.log(activity, "تصدير",
                    "البصمات اللايف فشل", String.valueOf(e));
        }
    }

    /**
     * Exports every record in feed, including those beyond LIST_LIMIT that the list does not show;
     * an empty feed only sets an error message.
     */
    private void doExport(boolean share) throws Exception {
        List<AttendanceSync.LogEntry> punches = feed.getRecords();
        if (punches.isEmpty()) {
            setColoredText(saveStatusView,
                    "مفيش بصمات ظاهرة تحفظها. شغّل اللايف واستنى أول بصمة.",
                    R.color.err);
            return;
        }
        java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
        for (AttendanceSync.LogEntry e : punches) {
            // The eight values map position by position onto exportHeaders, so changing one array
            // means changing the other.
            rows.add(new String[] {
                    e.userName, e.deviceKey, e.displayName, e.deviceName, e.deviceType,
                    e.extra, e.describeEvent(), e.modeText
            });
        }
        // Locale.US keeps ASCII digits, and the fixed pattern makes names sort by time and differ
        // per second.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = "zk_live_" + ts + ".xlsx";
        byte[] xlsx = XlsxWriter.build("Live", exportHeaders, rows);
        if (share) {
            // shareFile stores the bytes and returns a Uri for the receiving app to read.
            Uri uri = activity.shareFile(name, xlsx);
            android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_SEND);
            it.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            it.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            // The read-grant flag covers URIs in the intent's data and ClipData, so the Uri is
            // placed in ClipData as well as EXTRA_STREAM.
            it.setClipData(android.content.ClipData.newRawUri("live", uri));
            it.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(android.content.Intent.createChooser(it, "ابعت سجل البصمات"));
            setColoredText(saveStatusView, "جاهز للمشاركة · " + rows.size() + " بصمة", R.color.ok);
        } else {
            String path = activity.saveBytes(name,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
            setColoredText(saveStatusView, "اتحفظ " + rows.size() + " بصمة\n" + path, R.color.ok);
            com.selrelio.zkreader.AuditLog.log(activity, "تصدير", "البصمات اللايف",
                    rows.size() + " بصمة · " + path);
            activity.appendLog(java.util.Collections.singletonList(
                    "live save · " + rows.size() + " rows · " + path));
        }
    }

    /**
     * Counts punches for the largest deviceName value, grouped by deviceKey, collapsing repeats of
     * one user within 3 seconds, and writes the summary to statsView.
     */
    private void updateStatsText() {
        List<AttendanceSync.LogEntry> punches = feed.getRecords();

        // بنحسب على آخر يوم موجود في السجلات، والبصمات المكررة لنفس اليوزر
        // في خلال 3 ثواني بتتعد مرة واحدة.
        String latestDay = "";
        for (AttendanceSync.LogEntry e : punches) {
            // Largest by String.compareTo; starting from the empty string, any non-empty value
            // replaces it.
            if (e.deviceName.compareTo(latestDay) > 0) latestDay = e.deviceName;
        }
        Map<String, List<AttendanceSync.LogEntry>> users =
                new java.util.LinkedHashMap<String, List<AttendanceSync.LogEntry>>();
        Set<String> seen = new HashSet<String>();
        for (AttendanceSync.LogEntry e : punches) {
            if (!e.deviceName.equals(latestDay)) continue;
            List<AttendanceSync.LogEntry> g = users.get(e.deviceKey);
            if (g == null) { g = new ArrayList<AttendanceSync.LogEntry>(); users.put(e.deviceKey, g); }
            g.add(e);
        }

        int realTotal = 0; String lastTime = "—";
        for (List<AttendanceSync.LogEntry> g : users.values()) {
            int prev = -100_000;
            // Walks each group from its last index to index 0; prev holds the last counted time in
            // seconds.
            for (int i = g.size() - 1; i >= 0; i--) {
                int t = parseTime(g.get(i).deviceType);
                // The first record is always counted. A later one is skipped when it lies within 3
                // seconds of the last counted time. Example: 08:00:00, 08:00:02 and 08:00:05 give
                // 28800, 28802 and 28805; the second is skipped (2 ≤ 3), and the third is counted
                // (5 > 3), for a total of 2.
                if (prev > -100_000 && t >= 0 && t - prev <= 3) continue;
                realTotal++; prev = t;
                // Takes the time of the first record counted overall, which is the last-index
                // record of the first group.
                if (lastTime.equals("—")) lastTime = g.get(i).deviceType;
            }
            // One key per group, so seen.size() is the number of distinct users on that day.
            seen.add(g.get(0).deviceKey);
        }

        StringBuilder sb = new StringBuilder();
        if (realTotal == 0) {
            sb.append("لسه مفيش بصمات ظاهرة.");
        } else {
            sb.append("النهاردة ").append(latestDay).append(": ").append(realTotal)
                    .append(" بصمة · ").append(seen.size()).append(" مستخدم · آخر بصمة ")
                    .append(lastTime).append("\nجديد من ساعة ما فتحت القسم: ")
                    .append(feed.getTotalCount());
        }
        statsView.setText(sb.toString());
    }

    /** يرسم عدادات اليوم والموجودين والمتأخرين حسب إعدادات الشيفت. */
    private void updateTimeline() {
        if (insideContainer == null) return;
        insideContainer.removeAllViews();

        ShiftSettings cfg = ShiftSettings.load(activity);
        AttendanceUtils.ShiftConfig rule = cfg.toRule();
        java.util.List<AttendanceSync.LogEntry> punches = feed.getRecords();
        // Matched by plain string equality against getSelectedUser and each deviceName, so those
        // values must use this same pattern to count as today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // لو الفيد على يوم تاني غير النهاردة بنعرض رسالة بدل العدادات.
        String pickedRaw = feed.getSelectedUser();
        // A null or empty value is treated as today.
        boolean isToday = pickedRaw == null || pickedRaw.length() == 0
                || pickedRaw.equals(today);
        String picked = isToday ? today : pickedRaw;

        // In this branch statsView is also overwritten. Since refreshState and refreshAll call
        // updateStatsText just before this, the message replaces their summary.
        if (punches.isEmpty() || !isToday) {
            TextView empty = new TextView(activity);
            empty.setTextColor(activity.getResources().getColor(R.color.warn));
            empty.setTextSize(13);
            empty.setLineSpacing(activity.dp(3), 1f);
            empty.setText(punches.isEmpty()
                    ? "لسه مفيش قراءة من المكنة لليوم ده · تاريخ المكنة: " + picked +
                      "\nالعدادات هتظهر أول ما اللايف يقرا السجل."
                    : "آخر سجلات المكنة من يوم " + picked + " (مش النهاردة) · " +
                      "مفيش سجلات لليوم الحالي على المكنة.");
            insideContainer.addView(empty);
            if (statsView != null) statsView.setText(
                    "مفيش قراءة لليوم · آخر قراءة من المكنة: " + picked);
            return;
        }

        java.util.List<AttendanceUtils.PunchRecord> records =
                new java.util.ArrayList<AttendanceUtils.PunchRecord>();
        // Only records whose deviceName equals picked become PunchRecords; unregistered users get
        // an empty name.
        for (AttendanceSync.LogEntry e : punches) {
            if (!e.deviceName.equals(picked)) continue;
            AttendanceUtils.PunchRecord r = new AttendanceUtils.PunchRecord();
            r.employeeId = e.deviceKey;
            r.employeeName = e.registered ? e.userName : "";
            r.date = e.deviceName;
            r.time = e.deviceType;
            r.index = e.statusCode;
            records.add(r);
        }

        int nowMins = currentMinutes();
        java.util.List<String[]> roster = LiveService.roster();
        // The service's roster is used when it has rows, otherwise the one from PeopleStore; the
        // first cell of each row serves as the employee id below.
        if (roster == null || roster.isEmpty()) roster = PeopleStore.listNameRows(activity);
        AttendanceUtils.PeriodSummary summary =
                AttendanceUtils.buildPeriodSummary(records, roster, rule, picked, nowMins);

        int notCameCount = summary.notCameCount;
        int totalCount = summary.missingCount;

        // Shows the larger of the summary's late-missing count and the count from
        // countMissingEmployees.
        int outsideRoster = Math.max(summary.missingCount, AttendanceUtils.countMissingEmployees(
                records, roster, picked, rule.minGapMinutes));
        // العدادات بتتحسب بس للي في القايمة (roster).
        java.util.Set<String> rosterIds = new java.util.HashSet<String>();
        // Rows that are null, empty or have a null first cell are skipped.
        for (String[] r : roster) if (r != null && r.length > 0 && r[0] != null) rosterIds.add(r[0]);
        // The inside, out and late figures count only ids on the roster, while the rows drawn
        // below list all summary entries.
        int distinctInside = 0;
        for (AttendanceUtils.EmployeeStatus s : summary.insideEntries)
            if (rosterIds.contains(s.employeeId)) distinctInside++;
        int distinctOut = 0;
        for (AttendanceUtils.EmployeeStatus s : summary.outEntries)
            if (rosterIds.contains(s.employeeId)) distinctOut++;
        int lateCountOnRoster = 0;
        for (AttendanceUtils.EmployeeStatus s : summary.lateEntries)
            if (rosterIds.contains(s.employeeId)) lateCountOnRoster++;

        TextView header = new TextView(activity);
        header.setText("الموجودين دلوقتى: " + distinctInside +
                " · خارج: " + distinctOut +
                " · لسه ماجاش: " + notCameCount +
                " · متأخر: " + lateCountOnRoster +
                " · الإجمالى: " + totalCount + " من " + roster.size() +
                (outsideRoster > 0 ? " · بصموا وبره القايمة: " + outsideRoster : ""));
        header.setTextColor(activity.getResources().getColor(R.color.accent));
        header.setTextSize(14);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(0, activity.dp(6), 0, activity.dp(4));
        insideContainer.addView(header);

        TextView meta = new TextView(activity);
        // The prefix appears only before the shift start. For example, at 07:30 (450 minutes) with
        // startMinutes 480, the meta line first shows the start clock.
        String extra = nowMins < rule.startMinutes ? "الشيفت لسه مبدأش (بيبدأ " +
                AttendanceUtils.formatClock(rule.startMinutes) + ") · " : "";
        meta.setText(extra + cfg.describe());
        meta.setTextColor(activity.getResources().getColor(R.color.text_muted));
        meta.setTextSize(11);
        meta.setPadding(0, 0, 0, activity.dp(6));
        insideContainer.addView(meta);

        // Returns before drawing rows when nobody is inside or late; otherwise inside rows come
        // first, then late rows.
        if (summary.insideEntries.isEmpty() && summary.lateEntries.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText(summary.notCameCount > 0
                    ? "محدش بصم دخول لحد دلوقتى · " + summary.notCameCount +
                      " مستخدم مستنى"
                    : "مفيش حد جوه دلوقتى.");
            none.setTextColor(activity.getResources().getColor(R.color.text_muted));
            none.setTextSize(12);
            none.setPadding(0, activity.dp(2), 0, activity.dp(4));
            insideContainer.addView(none);
            return;
        }

        for (final AttendanceUtils.EmployeeStatus s : summary.insideEntries) {
            String text = "● " + s.getDisplayName() + " · " + s.getStatusText();
            insideContainer.addView(makeRowView(text, R.color.ok, s));
        }
        for (final AttendanceUtils.EmployeeStatus s : summary.lateEntries) {
            // Entries with status "inside" are left out of this loop.
            if ("inside".equals(s.status)) continue;
            String icon = "! ";
            String text = icon + s.getDisplayName() + " · متأخر " + s.lateMinutes +
                    " دقيقة · " + s.getStatusText();
            insideContainer.addView(makeRowView(text, R.color.warn, s));
        }
    }

    /** يبني سطر قابل للضغط — بيفتح كارت اليوزر لو لمسته. */
    private android.view.View makeRowView(String text, int colorRes,
            final AttendanceUtils.EmployeeStatus s) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(activity.getResources().getColor(colorRes));
        t.setTextSize(12);
        t.setPadding(activity.dp(4), activity.dp(3), activity.dp(4), activity.dp(3));
        t.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                ReportViews.showUserCard(activity, s.employeeId,
                        s.employeeName == null ? "" : s.employeeName, feed.getRecords());
            }
        });
        return t;
    }

    /** يبني قايمة البصمات لحد LIST_LIMIT بس؛ كل سطر بيفتح كارت اليوزر. */
    private void updateList() {
        // Recording the signature here lets refreshAll skip the next rebuild if the records have
        // not changed.
        listContainer.removeAllViews();
        List<AttendanceSync.LogEntry> punches = feed.getRecords();
        lastSignature = listSignature(punches);

        if (punches.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("لسه مفيش بصمات. أول ما حد يبصم على الجهاز هتلاقيه هنا.");
            empty.setTextColor(activity.getResources().getColor(R.color.text_muted));
            empty.setTextSize(12);
            empty.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
            listContainer.addView(empty);
            return;
        }

        int shown = 0;
        for (final AttendanceSync.LogEntry entry : punches) {
            // The check happens before the increment, so at most LIST_LIMIT rows are added; with
            // 450 records, 300 rows are drawn and the note below reports 150 more.
            if (shown++ >= LIST_LIMIT) break;
            listContainer.addView(makePunchRow(entry));
        }

        if (punches.size() > LIST_LIMIT) {
            TextView more = new TextView(activity);
            more.setText("وفيه " + (punches.size() - LIST_LIMIT) +
                    " بصمة أقدم في الذاكرة — بتتحفظ كلها مع بعض.");
            more.setTextColor(activity.getResources().getColor(R.color.text_muted));
            more.setTextSize(11);
            more.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), 0);
            listContainer.addView(more);
        }
    }

    /**
     * Builds one card: a top line with time, name, an optional id and a "new" badge, then a detail
     * line; entry.live selects the highlighted background and text color.
     */
    private View makePunchRow(final AttendanceSync.LogEntry entry) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(entry.live ? R.drawable.bg_row_new : R.drawable.bg_row);
        int pad = activity.dp(10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = activity.dp(6);
        row.setLayoutParams(lp);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ReportViews.showUserCard(activity, entry.deviceKey, entry.userName,
                        feed.getRecords());
            }
        });

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        TextView time = new TextView(activity);
        time.setText(entry.deviceType);
        time.setTextColor(activity.getResources().getColor(R.color.accent));
        time.setTextSize(14);
        time.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        top.addView(time);

        // اسم اليوزر، والـID جنبه لو متسجل.
        TextView act = new TextView(activity);
        act.setText("  " + entry.displayUser());
        act.setTextColor(activity.getResources().getColor(R.color.text_primary));
        act.setTextSize(15);
        act.setTypeface(null, Typeface.BOLD);
        act.setMaxLines(1);
        act.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name the leftover space and lets it ellipsize, so the id
        // and badge to its right stay visible.
        act.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(act);

        TextView idBadge = new TextView(activity);
        idBadge.setText(" · " + entry.deviceKey);
        // The badge shows only for registered entries, whereas the detail line below includes the
        // ID for every entry.
        idBadge.setVisibility(entry.registered ? View.VISIBLE : View.GONE);
        idBadge.setTextColor(activity.getResources().getColor(R.color.accent));
        idBadge.setTextSize(13);
        idBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        idBadge.setMaxLines(1);
        top.addView(idBadge);

        if (entry.live) {
            TextView badge = new TextView(activity);
            badge.setText("جديد");
            badge.setTextColor(activity.getResources().getColor(R.color.on_accent));
            badge.setTextSize(10);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setBackgroundResource(R.drawable.bg_button);
            badge.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(2));
            top.addView(badge);
        }
        row.addView(top);

        TextView info = new TextView(activity);
        info.setText("ID " + entry.deviceKey + " · " + entry.displayName + " · " + entry.describeEvent() +
                " · " + entry.modeText + "\n" + entry.deviceName + " · " + entry.extra);
        info.setTextColor(activity.getResources().getColor(entry.live
                ? R.color.text_primary : R.color.text_muted));
        info.setTextSize(12);
        info.setPadding(0, activity.dp(3), 0, 0);
        row.addView(info);

        return row;
    }

    private void updateSoundButton() {
        soundButton.setText(soundOn ? "الصوت: مفتوح (بيصوّت)" : "الصوت: مقفول (ساكت)");
        soundButton.setTextColor(activity.getResources().getColor(
                soundOn ? R.color.accent : R.color.text_muted));
    }

    private void setStateText(String text, int colorRes) {
        setColoredText(stateView, text, colorRes);
    }

    /**
     * Color and text are applied together on each call, so a status line never keeps the color of
     * an earlier message.
     */
    private void setColoredText(TextView view, String text, int colorRes) {
        view.setTextColor(activity.getResources().getColor(colorRes));
        view.setText(text);
    }

    /**
     * Beep and vibration are in separate try blocks, so a failure in one still lets the other run.
     */
    private void playAlert() {
        if (!soundOn) return;
        // بيب + هزة خفيفة.
        try {
            // ToneGenerator volume runs 0 to 100 on the notification stream; the beep lasts 180 ms
            // and the vibration 120 ms.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 180);
        } catch (Throwable ignored) {}
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(120);
        } catch (Throwable ignored) {}
    }

    /** يرجع الوقت الحالي بالدقايق من أول اليوم. */
    private static int currentMinutes() {
        // Uses local time; for example, 14:05 gives 14*60 + 5 = 845, which is compared with
        // rule.startMinutes in the timeline.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** يحوّل الوقت (00:00:00 أو 00:00) لثواني، أو -1 لو مش مفهوم. */
    private static int parseTime(String dateTime) {
        // Example: "08:15:30" gives 8*3600 + 15*60 + 30 = 29730 and "08:15" gives 29700, while a
        // string with no colon or a non-numeric part gives -1.
        if (dateTime == null) return -1;
        String[] parts = dateTime.split(":");
        if (parts.length < 2) return -1;
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = Integer.parseInt(parts[1].trim());
            int s = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
            return h * 3600 + m * 60 + s;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
    /**
     * The field is nulled even if release throws, so playAlert builds a fresh generator next time.
     */
    private void releaseTone() {
        try { if (tone != null) tone.release(); } catch (Throwable ignored) {}
        tone = null;
    }
}
