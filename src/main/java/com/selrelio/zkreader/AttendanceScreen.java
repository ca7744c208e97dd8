/*
 * Drives the attendance tab. It reads punch records and the user list from the device, merges them
 * with manual punches saved on the phone and with stored time corrections, and renders either one
 * selected day (people who punched, or people absent) or a whole-month summary. The screen and the
 * day, month and full exports all read through collectRecords, so they always see the same merged
 * data. After a successful read, a background thread copies the records into the phone's punch
 * history store. That store also backs the offline fallback and the backup and wipe controls. All
 * state lives in instance fields that click handlers change before calling refreshView to redraw.
 */
package com.selrelio.zkreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.AuthTypes;
import unnamed.BiometricException;
import unnamed.SessionState;
import unnamed.StatusLabels;
import unnamed.WipeMessages;

/** حالة تبويب الحضور: تحميل السجلات، عرضها حسب اليوم، وتصديرها (CSV/XLSX). */
public class AttendanceScreen {

    /**
     * Host activity. Every view lookup, dialog, file save, confirmation and device job goes
     * through it.
     */
    private final MainActivity activity;

    private final TextView summaryText;
    /**
     * Progress and result line for device reads and punch edits.
     */
    private final TextView statusText;
    /**
     * Result line for the full export (exportAttendance), kept apart from the per-day and
     * per-month sheet messages that go to sheetPathText.
     */
    private final TextView exportStatusText;
    private final TextView dateLabel;
    private final TextView infoText;
    private final LinearLayout listLayout;

    private final Button loadButton;
    private final Button exportCsvButton;
    private final Button exportXlsxButton;
    private final Button prevDayButton;
    private final Button nextDayButton;
    private final Button pickDateButton;
    private final Button allModeButton;
    private final Button punchedModeButton;
    private final Button absentModeButton;

    private final Button dayXlsxButton;
    private final Button dayCsvButton;
    private final Button monthXlsxButton;

    /**
     * Last attendance list read from the device. A successful job replaces it whole; onError swaps
     * in cached history only while it is still empty. collectRecords copies its entries, so
     * applying corrections leaves this list as it was read.
     */
    private List<DeviceSession.AttendanceRecord> deviceRecords = new ArrayList<DeviceSession.AttendanceRecord>();
    /**
     * Users read in the second device session. It stays empty, or keeps the previous list, when
     * that session fails, and an empty list stops showAbsentList from computing absence.
     */
    private List<DeviceSession.UserRecord> users = new ArrayList<DeviceSession.UserRecord>();
    /**
     * Display names keyed both by userId and by uid as a string, so resolveName can match a record
     * by either key. Manual files only add names for ids that are not already mapped.
     */
    private final Map<String, String> nameOverrides = new HashMap<String, String>();
    /**
     * The selected day, and in month mode the selected month. It is moved by the prev/next
     * buttons, the date picker and taps on month rows.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * 0 = everyone who punched, 1 = punched, 2 = absent. In refreshView, modes 0 and 1 draw the
     * same per-person list.
     */
    private int mode = 0;
    /**
     * Set by a successful read, or by onError when it falls back to cached history. While false
     * with no data and no error, both views show the "not loaded yet" placeholder.
     */
    private boolean loaded;
    /**
     * True from the start of loadFromDevice until either callback runs. refreshIfStale and the
     * month toggle check it so they don't start a second read.
     */
    private boolean loading;
    /**
     * Message from activity.describe for the last failed read, or empty after a success. Views
     * test its length to decide whether to add the failure warning.
     */
    private String loadError = "";
    /** وقت آخر تحميل ناجح — بيتحمّل تاني لو فات أكتر من 10 دقايق. */
    private long loadedAtMs;
    /** عرض الشهر كلها (ملخص أيامه) بدل يوم معين. */
    private boolean monthMode;

    /**
     * Storage-status widgets may be absent from the layout, so every use of them is null-checked.
     */
    private final TextView dbStatusText;
    private final Button dbSaveButton;
    private final Button dbClearButton;
    private final Button dbCloudButton;
    private final TextView sheetPathText;

    /**
     * Column titles for per-user day tables. The order matches the arrays built in
     * buildUserSummaryRows, and exportMonth reuses them for every day sheet.
     */
    private static final String[] HEADERS = {
            "الاسم", "رقم المستخدم", "أول دخول", "آخر خروج", "المدة", "عدد البصمات"
    };

    /**
     * Looks up every view by id, so it must run after the layout holding these ids is inflated;
     * otherwise findViewById returns null and the listener setup fails.
     */
    public AttendanceScreen(final MainActivity activity) {
        this.activity = activity;
        summaryText = activity.findViewById(R.id.attCount);
        statusText = activity.findViewById(R.id.attStatus);
        exportStatusText = activity.findViewById(R.id.exportPath);
        dateLabel = activity.findViewById(R.id.attDateLabel);
        infoText = activity.findViewById(R.id.attSummary);
        listLayout = activity.findViewById(R.id.attList);
        loadButton = activity.findViewById(R.id.btnLoadAtt);
        exportCsvButton = activity.findViewById(R.id.btnExportCsv);
        exportXlsxButton = activity.findViewById(R.id.btnExportXlsx);
        prevDayButton = activity.findViewById(R.id.btnAttPrev);
        nextDayButton = activity.findViewById(R.id.btnAttNext);
        pickDateButton = activity.findViewById(R.id.btnAttPick);
        allModeButton = activity.findViewById(R.id.btnAttAll);
        punchedModeButton = activity.findViewById(R.id.btnAttPunched);
        absentModeButton = activity.findViewById(R.id.btnAttAbsent);
        dayXlsxButton = activity.findViewById(R.id.btnDayXlsx);
        dayCsvButton = activity.findViewById(R.id.btnDayCsv);
        monthXlsxButton = activity.findViewById(R.id.btnMonthXlsx);

        // Handlers only change state fields and then call refreshView, a loader or an export. None
        // of them draws list rows directly.
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadFromDevice(); }
        });
        exportCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportAttendance(false); }
        });
        exportXlsxButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportAttendance(true); }
        });
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calendar.add carries across month and year boundaries. Stepping back from the
                // first of a month lands on the last day of the previous month.
                calendar.add(Calendar.DATE, -1);
                refreshView();
            }
        });
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                calendar.add(Calendar.DATE, 1);
                refreshView();
            }
        });
        pickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based like Calendar's, so the picked value is
                        // stored unchanged.
                        calendar.set(year, month, day);
                        refreshView();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        allModeButton.setOnClickListener(new View.OnClickListener() {
            // Picking any day mode also leaves month mode, so the day list is what gets drawn.
            @Override public void onClick(View v) { mode = 0; monthMode = false; refreshView(); }
        });
        punchedModeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mode = 1; monthMode = false; refreshView(); }
        });
        absentModeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mode = 2; monthMode = false; refreshView(); }
        });
        dayXlsxButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportDay(true); }
        });
        dayCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportDay(false); }
        });
        monthXlsxButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportMonth(); }
        });

        // The month toggle is optional in the layout. When it is missing, month view can only be
        // left through a day-mode button and never entered.
        Button monthModeBtn = activity.findViewById(R.id.btnAttMonth);
        if (monthModeBtn != null) {
            monthModeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Toggling redraws from existing data. Only when nothing is loaded and nothing
                    // is in progress does it start a device read, and that read's callback does
                    // the redraw.
                    monthMode = !monthMode;
                    if (loaded || loading) refreshView(); else loadFromDevice();
                }
            });
        }

        dbStatusText = activity.findViewById(R.id.dbStatus);
        dbSaveButton = activity.findViewById(R.id.btnDbSave);
        dbClearButton = activity.findViewById(R.id.btnDbClear);
        dbCloudButton = activity.findViewById(R.id.btnDbCloud);
        sheetPathText = activity.findViewById(R.id.attSheetPath);

        if (dbSaveButton != null) {
            dbSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { exportDbBackup(); }
            });
        }
        if (dbClearButton != null) {
            dbClearButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showClearDialog(); }
            });
        }
        if (dbCloudButton != null) {
            dbCloudButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Puts the API client's one-line status into the storage message area.
                    showStatus(ApiClient.statusLine(activity), R.color.text_muted);
                }
            });
        }

        // First draw: the storage counts, plus the placeholder, since loaded is still false. The
        // first device read comes from refreshIfStale, the load button or the month toggle.
        refreshDbStatus();
        refreshView();
    }

    /** تحويل السجلات المحفوظة لنفس شكل سجلات الجهاز. */
    private List<DeviceSession.AttendanceRecord> toRecords(List<RecordMerger.SyncRecord> merged) {
        // Copies only the fields the history store keeps; weekday, hexTime and epochSeconds are
        // not set here. The stored source becomes the record's note.
        List<DeviceSession.AttendanceRecord> out = new ArrayList<DeviceSession.AttendanceRecord>();
        for (RecordMerger.SyncRecord m : merged) {
            DeviceSession.AttendanceRecord r = new DeviceSession.AttendanceRecord();
            r.userId = m.userId;
            r.uid = m.uid;
            r.date = m.date;
            r.time = m.time;
            r.verifyMode = m.punch;
            r.status = m.status;
            r.note = m.source;
            out.add(r);
        }
        return out;
    }

    /**
     * Formats an epoch-millisecond instant as 24-hour HH:mm in the default time zone, so a read at
     * 2:07 pm shows as 14:07.
     */
    static String formatClock(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new java.util.Date(ms));
    }

    /** مفتاح الماكينة اللي داخل عليها حالياً — عشان البصمات ما تتخلطش بين الأجهزة. */
    private String readDeviceKey() {
        // The same label refreshDbStatus reports. History is imported and read back under it,
        // which keeps punches from different machines apart.
        return DeviceStorage.deviceLabel(activity);
    }

    /** رسالة ملونة في خانة حالة المخزن المحلي. */
    private void showStatus(String text, int colorRes) {
        // Does nothing when the layout has no storage-status view, so storage actions never fail
        // on that account.
        if (dbStatusText == null) return;
        dbStatusText.setTextColor(activity.getResources().getColor(colorRes));
        dbStatusText.setText(text);
    }

    /** ملخص المخزن المحلي على الموبايل وآخر نسخة محفوظة. */
    public void refreshDbStatus() {
        // Builds a multi-line report: total stored rows, one line per device summary, this
        // machine's rows against other machines' rows, the API status line, and when the last
        // backup was made.
        if (dbStatusText == null) return;
        PunchHistoryDb db = PunchHistoryDb.getInstance(activity);
        int total = db.countAll();
        StringBuilder sb = new StringBuilder().append("المحفوظ على الموبايل: ").append(total).append(" سطر");
        List<String[]> perDevice = db.getDeviceSummaries();
        for (String[] d : perDevice) {
            sb.append("\n· ").append(d[0]).append(": ").append(d[1]).append(" سطر");
            // The bracketed pair is printed only when both trailing entries are non-null.
            // Otherwise a device line shows just its label and row count.
            if (d[2] != null && d[3] != null) {
                sb.append(" (").append(d[2]).append(" ← ").append(d[3]).append(")");
            }
        }
        // عدد السطور للماكينة الحالية وللماكينات التانية.
        String current = DeviceStorage.deviceLabel(activity);
        int forThis = db.countForDevice(current);
        int other = db.countNotFromDevice(current);
        sb.append("\nللماكينة الحالية (").append(current).append("): ").append(forThis).append(" سطر");
        // Rows from other machines are mentioned only when there are some.
        if (other > 0) {
            sb.append(" · سطور ماكينات تانية مخفية: ").append(other);
        }
        sb.append("\n").append(ApiClient.statusLine(activity));
        // The same preference key that exportDbBackup writes and clearStorage checks before a
        // wipe. The default 0 means no backup has ever been saved.
        long lastExport = activity.getSharedPreferences("zkreader", Activity.MODE_PRIVATE)
                .getLong("db_last_export_ms", 0);
        sb.append(lastExport > 0
                ? "\nآخر نسخة محفوظة: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new java.util.Date(lastExport))
                : "\nلسه مفيش نسخة محفوظة");
        showStatus(sb.toString(), R.color.text_muted);
    }

    /** يصدّر كل اللي محفوظ على المخزن المحلي إلى ملف Excel واحد. */
    private void exportDbBackup() {
        // Reads every stored row for all devices, not just the current one, so the backup covers
        // the whole store.
        List<RecordMerger.SyncRecord> all = PunchHistoryDb.getInstance(activity).getAllPunches();
        // With nothing stored, no file is written and the backup timestamp stays as it was, so an
        // empty backup cannot unlock a wipe.
        if (all.isEmpty()) {
            showStatus("مفيش حاجة محفوظة تتصدّر لسه.", R.color.warn);
            return;
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (RecordMerger.SyncRecord r : all) {
            // Null name, source and device become empty cells, so every row has exactly as many
            // values as the eight-column header.
            rows.add(new String[]{
                    r.date, r.time, r.userId,
                    r.name != null ? r.name : "",
                    String.valueOf(r.punch),
                    String.valueOf(r.status),
                    r.source != null ? r.source : "",
                    r.device != null ? r.device : ""
            });
        }
        try {
            // A second-resolution stamp gives a distinct file name to each backup taken in a
            // different second.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date());
            String path = activity.saveXlsxBook("zk_history_" + stamp + ".xlsx",
                    new String[]{"المحفوظ على الموبايل"},
                    new String[][]{{"التاريخ", "الوقت", "الكود", "الاسم", "الحالة", "التحقق", "المصدر", "الجهاز"}},
                    Collections.singletonList(rows));
            // The timestamp is written only after saveXlsxBook has returned a path. If the save
            // throws, the catch below runs instead and clearStorage still sees the old value.
            activity.getSharedPreferences("zkreader", Activity.MODE_PRIVATE).edit()
                    .putLong("db_last_export_ms", System.currentTimeMillis()).apply();
            // An audit entry is made only for a backup that was saved, and it records the row
            // count and the format.
            AuditLog.log(activity, "تصدير", "نسخة من مخزن الموبايل", all.size() + " سطر · xlsx");
            showStatus("اتحفظت نسخة من " + all.size() + " سطر\n" + path, R.color.ok);
        } catch (Exception ex) {
            // Any exception, including a failed write, is reported here, and nothing else changes.
            showStatus("حفظ النسخة فشل: " + ex, R.color.err);
        }
    }

    /** اختيار فترة المسح من التخزين المحلي. */
    private void showClearDialog() {
        // options and periods are parallel arrays. The tapped index picks the period key passed to
        // clearStorage, so both arrays must keep the same order and length.
        final String[] options = {"سجل يوم واحد", "سجل أسبوع", "سجل شهر", "امسح خالص وابدأ من جديد"};
        final String[] periods = {"day", "week", "month", "all"};
        new AlertDialog.Builder(activity)
                .setTitle("امسح من التخزين المحلي")
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearStorage(periods[which]);
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** حدود التاريخ للمسح: اليوم الحالي، أو آخر 7 أيام، أو آخر 30 يوم. */
    private String[] dateRangeFor(String period) {
        // Both bounds are yyyy-MM-dd strings and include today. "week" starts six days back,
        // giving seven calendar days; "month" starts 29 days back, giving 30.
        Calendar cal = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
        Calendar from = Calendar.getInstance();
        if ("day".equals(period)) {
            // نفس اليوم بس
        } else if ("week".equals(period)) {
            // For example, on the 20th of a month, "week" gives the 14th through the 20th.
            from.add(Calendar.DATE, -6);
        } else if ("month".equals(period)) {
            from.add(Calendar.DATE, -29);
        } else {
            // These bounds sort below and above any yyyy-MM-dd string. clearStorage handles "all"
            // through countAll and clearAll and does not read them.
            return new String[]{"0000-00-00", "9999-99-99"}; // الكل
        }
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime());
        return new String[]{start, today};
    }

    /**
     * Two guards run before any dialog opens: a wipe needs at least one saved backup and at least
     * one matching row. In each refusal WipeMessages phrases the reason from the same inputs,
     * with no typed text yet.
     */
    private void clearStorage(final String period) {
        final PunchHistoryDb db = PunchHistoryDb.getInstance(activity);
        final long lastExportMs = activity.getSharedPreferences("zkreader", Activity.MODE_PRIVATE)
                .getLong("db_last_export_ms", 0);
        final String[] range = dateRangeFor(period);
        // Counted once, shown in the dialog summary, and passed again to the final check when the
        // user confirms.
        final int matching = "all".equals(period) ? db.countAll() : db.countInRange(range[0], range[1]);

        // A zero timestamp means exportDbBackup has never succeeded, so nothing can be wiped until
        // a backup exists.
        if (lastExportMs <= 0) {
            showStatus(WipeMessages.wipeResultMessage("", lastExportMs, matching, period), R.color.warn);
            return;
        }
        if (matching <= 0) {
            showStatus(WipeMessages.wipeResultMessage("", lastExportMs, matching, period), R.color.warn);
            return;
        }

        // The typed word is the only confirmation. It is checked inside the positive-button
        // handler below, not when the dialog opens.
        final EditText input = activity.dialogField("اكتب «امسح» بنفسك", "", null);
        String summary = WipeMessages.periodLabel(period) + " · " + matching + " سطر\n"
                + WipeMessages.wipeSummary(matching, lastExportMs);

        new AlertDialog.Builder(activity)
                .setTitle("تأكيد المسح")
                .setMessage(summary)
                .setView(input)
                .setPositiveButton("امسح", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String typed = input.getText().toString();
                        // The same call as the early guards, now with the typed text. A non-empty
                        // result is a refusal and no rows are deleted.
                        String refusal = WipeMessages.wipeResultMessage(typed, lastExportMs, matching, period);
                        if (refusal.length() > 0) {
                            showStatus(refusal, R.color.warn);
                            return;
                        }
                        int removed;
                        // "all" empties the store. Other periods delete only rows inside the
                        // inclusive range that was computed before the dialog opened.
                        if ("all".equals(period)) {
                            removed = db.clearAll();
                        } else {
                            removed = db.deleteInRange(range[0], range[1]);
                        }
                        AuditLog.log(activity, "جهاز", "مسح مخزن الموبايل",
                                WipeMessages.periodLabel(period) + " · " + removed + " سطر · السحابة والمكنة مااتلمسوش");
                        showStatus("اتمسح " + removed + " سطر (" + WipeMessages.periodLabel(period)
                                + ") من نسخة الموبايل بس. اللايف والمكنة والسحابة زي ما هم.", R.color.ok);
                        // Recounts so the status block shows the deletion. The attendance list in
                        // memory and the on-screen day view are not touched.
                        refreshDbStatus();
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Enables or disables the twelve day-view and export buttons together. The month toggle and
     * the storage buttons keep their state.
     */
    public void setButtonsEnabled(boolean enabled) {
        loadButton.setEnabled(enabled);
        exportCsvButton.setEnabled(enabled);
        exportXlsxButton.setEnabled(enabled);
        prevDayButton.setEnabled(enabled);
        nextDayButton.setEnabled(enabled);
        pickDateButton.setEnabled(enabled);
        allModeButton.setEnabled(enabled);
        punchedModeButton.setEnabled(enabled);
        absentModeButton.setEnabled(enabled);
        dayXlsxButton.setEnabled(enabled);
        dayCsvButton.setEnabled(enabled);
        monthXlsxButton.setEnabled(enabled);
    }

    /** لو البيانات عتقت أو لسه ماتحمّلتش، نحدّث من الجهاز لوحدنا. */
    public void refreshIfStale() {
        refreshDbStatus();
        // Example: loaded at time T and called at T plus 11 minutes, 660000 exceeds 600000, so it
        // reloads. At T plus 9 minutes it only redraws.
        if (loaded && !loading && (System.currentTimeMillis() - loadedAtMs) > 10 * 60 * 1000L) {
            loadFromDevice();
        } else if (!loaded && !loading) {
            loadFromDevice();
        } else {
            refreshView();
        }
    }

    /**
     * Unlike showStatus there is no null check, so the target view must exist in the layout.
     */
    private void setTextColored(TextView view, String text, int colorRes) {
        view.setTextColor(activity.getResources().getColor(colorRes));
        view.setText(text);
    }

    /**
     * loading is set first, so refreshIfStale and the month toggle won't start a second read while
     * this one is pending. Both callbacks clear it.
     */
    public void loadFromDevice() {
        loading = true;
        // This progress text is replaced by onSuccess, by the background import's final report, or
        // by onError.
        setTextColored(statusText, "بيحمّل سجلات الحضور…", R.color.text_muted);
        // Tracks the two device sessions below under the labels "attendance" and "names"; each one
        // is opened and closed before the next begins.
        final SessionState session = new SessionState();

        activity.runJob(new MainActivity.DeviceJob() {
            @Override
            public void execute(DeviceSession device) throws BiometricException {
                // Order on the main connection: connect with COMM_KEY, read counts, read
                // attendance using counts[1] as the record count, then close the sockets before
                // the name session opens.
                device.ensureConnected(MainActivity.COMM_KEY);
                session.openSession("attendance");
                int[] counts = device.readUserCounts();
                // Assigned inside the job. If this read throws, the job fails and onError sees the
                // previous list, which may still be empty.
                deviceRecords = device.readAttendance(counts[1]);
                device.closeSockets();
                session.closeSession();
                // جلسة تانية منفصلة لقراءة أسماء المستخدمين.
                DeviceSession nameSession = CardSessions.openSession(activity, activity.currentIp(), activity.currentPort(), 5000);
                session.openSession("names");
                try {
                    nameSession.ensureConnected(MainActivity.COMM_KEY);
                    int[] uc = nameSession.readUserCounts();
                    users = nameSession.readUsers(uc[0]);
                } catch (BiometricException nameErr) {
                    device.log.add("names session failed (" + nameErr.code + "): " + nameErr.getMessage());
                } finally {
                    nameSession.disconnect();
                    session.closeSession();
                    device.log.addAll(nameSession.log);
                }
            }
        }, new MainActivity.JobCallback() {
            @Override
            public void onSuccess() {
                // Stamps the load time used by refreshIfStale and clears any earlier error text.
                loading = false;
                loaded = true;
                loadedAtMs = System.currentTimeMillis();
                loadError = "";
                // Rebuilt from scratch so names from an earlier read don't linger. Names from
                // manual files are added back by collectRecords during the refreshView below.
                nameOverrides.clear();
                for (DeviceSession.UserRecord u : users) {
                    nameOverrides.put(u.userId, u.displayName());
                    nameOverrides.put(String.valueOf(u.uid), u.displayName());
                }
                // This final local pins the list from this load, so the background thread keeps
                // working on it even if a later read replaces deviceRecords.
                final List<DeviceSession.AttendanceRecord> records = deviceRecords;
                refreshView();
                setTextColored(statusText, "تم تحميل " + records.size()
                        + " سجل من الجهاز (ACK_OK)\n" + "بحفظ نسخة على الموبايل…", R.color.text_muted);
                // The snapshot goes to ApiClient under this machine's key before the local history
                // import starts.
                ApiClient.saveSnapshot(activity, records, readDeviceKey());
                // The history import and the cache refresh run off the UI thread. Only the final
                // status text is posted back with runOnUiThread.
                Thread localThread = new Thread(new Runnable() {
                    public void run() {
                        String report;
                        try {
                            report = PunchHistoryDb.getInstance(activity)
                                    .importPunches(records, readDeviceKey()).summary();
                        } catch (Throwable t) {
                            report = "فشل الحفظ: " + t;
                        }
                        try {
                            // A failed cache refresh is ignored. The status line reports only the
                            // import result.
                            ApiClient.refreshCache(activity);
                        } catch (Throwable ignored) { }
                        final String localReport = report;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                setTextColored(statusText, "تم تحميل " + records.size()
                                        + " سجل من الجهاز (ACK_OK)\n" + "المحفوظ على الموبايل: " + localReport,
                                        R.color.ok);
                            }
                        });
                    }
                });
                localThread.start();
            }

            @Override
            public void onError(BiometricException ex) {
                loading = false;
                // describe returns at least two strings: the first is kept as loadError and both
                // are shown in the status line.
                String[] d = activity.describe(ex, activity.currentIp());
                loadError = d[0];
                // لو الجهاز مش متاح، نعرض اللي متحفظ قبل كده بدل ما نخلي الشاشة فاضية.
                if (deviceRecords.isEmpty()) {
                    // Reads only rows saved under this machine's key, so another machine's punches
                    // never appear here.
                    List<RecordMerger.SyncRecord> cached = PunchHistoryDb.getInstance(activity).getByDevice(readDeviceKey());
                    if (!cached.isEmpty()) {
                        deviceRecords = toRecords(cached);
                        // Marking the data loaded lets refreshView draw the cached rows instead of
                        // the placeholder. loadedAtMs is not updated, so if no read has succeeded
                        // yet it is still 0, and the next refreshIfStale call finds the data stale
                        // and tries the device again.
                        loaded = true;
                    }
                }
                refreshView();
                // Time of the last successful read from ApiClient, added as HH:mm only when it is
                // known (above zero).
                long lastRead = ApiClient.lastReadMillis(activity);
                // A warning colour when older data is on screen; the error colour when there is
                // nothing to show.
                if (loaded && !deviceRecords.isEmpty()) {
                    // عندنا بيانات قديمة، فنوضح إنها من آخر قراءة ناجحة.
                    setTextColored(statusText, d[0] + "\n" + d[1]
                                    + "\nالشاشة دي من آخر قراءة ناجحة"
                                    + (lastRead > 0 ? " (" + formatClock(lastRead) + ")" : "")
                                    + " · المكنة مش موصولة دلوقتي",
                            R.color.warn);
                } else {
                    setTextColored(statusText, d[0] + "\n" + d[1], R.color.err);
                }
            }
        });
    }

    /** السجلات للعرض: البصمات اللي من الجهاز + اللي تم إضافتها يدوي. */
    private List<DeviceSession.AttendanceRecord> collectRecords() {
        // Builds a new list on each call: copies of the device records tagged "جهاز", with saved
        // corrections applied, followed by every manual record tagged "يدوي". The view, the
        // reports and all exports start here.
        List<DeviceSession.AttendanceRecord> all = new ArrayList<DeviceSession.AttendanceRecord>();
        for (DeviceSession.AttendanceRecord r : deviceRecords) {
            // Working on copies leaves deviceRecords as it was read, and the current corrections
            // are applied again on every call.
            DeviceSession.AttendanceRecord rr = new DeviceSession.AttendanceRecord();
            rr.userId = r.userId; rr.uid = r.uid; rr.date = r.date; rr.time = r.time;
            rr.weekday = r.weekday; rr.status = r.status; rr.verifyMode = r.verifyMode;
            rr.hexTime = r.hexTime; rr.epochSeconds = r.epochSeconds;
            rr.note = "جهاز";
            all.add(rr);
        }
        // أي تصحيح محفوظ لبصمة معينة بيعدّل وقتها هنا (الملف الأصلي بروتوكول
        // الجهاز ماينفعش يتكتب عليه)، ويتطبّق على العرض والتقارير والتصدير
        // معاً لأنهم دايماً بيمروا بالدالة دي.
        PunchCorrections.applyCorrections(activity, all);
        // Manual entries get status 1, an empty hexTime (which applyPunchEdit uses to send edits
        // to the manual file) and a weekday computed from their date.
        for (AttendanceFiles.AttendanceRecord f : (List<AttendanceFiles.AttendanceRecord>) AttendanceFiles.loadAllRecords(activity)) {
            DeviceSession.AttendanceRecord rr = new DeviceSession.AttendanceRecord();
            rr.userId = f.userId; rr.date = f.date; rr.time = f.time;
            rr.weekday = weekdayOf(rr.date);
            rr.status = 1;
            rr.verifyMode = f.punch; rr.hexTime = ""; rr.epochSeconds = 0;
            rr.note = "يدوي";
            all.add(rr);
            // A name from the file is used only when neither the device users nor an earlier
            // manual record has already mapped this userId.
            if (f.userName != null && f.userName.length() > 0 && !nameOverrides.containsKey(f.userId)) {
                nameOverrides.put(f.userId, f.userName);
            }
        }
        return all;
    }

    /** تاريخ بالشكل yyyy-MM-dd → اسم يوم الأسبوع، أو فاضي لو التاريخ مش مظبوط. */
    static String weekdayOf(String iso) {
        try {
            String[] p = iso.split("-");
            return DeviceSession.weekdayName(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception ex) { return ""; }
    }

    /**
     * Formats the selected calendar day, not the current date.
     */
    private String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Calendar months are zero-based, so one is added, matching weekdayOf, which passes the month
     * part of yyyy-MM-dd straight through.
     */
    private String headerDate() {
        return DeviceSession.weekdayName(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)) + " · " + todayKey();
    }

    private List<DeviceSession.AttendanceRecord> todayRecords(List<DeviceSession.AttendanceRecord> all) {
        return recordsOnDay(all, todayKey());
    }

    /**
     * Keeps records whose date string equals day exactly, then sorts by time and breaks ties by
     * userId. String order works because times are zero-padded, so "08:05:00" sorts before
     * "17:30:00".
     */
    private List<DeviceSession.AttendanceRecord> recordsOnDay(List<DeviceSession.AttendanceRecord> all, String day) {
        List<DeviceSession.AttendanceRecord> todays = new ArrayList<DeviceSession.AttendanceRecord>();
        for (DeviceSession.AttendanceRecord r : all) {
            if (day.equals(r.date)) todays.add(r);
        }
        PunchSorting.sortByTime(todays);
        Collections.sort(todays, new Comparator<DeviceSession.AttendanceRecord>() {
            public int compare(DeviceSession.AttendanceRecord a, DeviceSession.AttendanceRecord b) {
                int c = a.time.compareTo(b.time);
                if (c != 0) return c;
                return a.userId.compareTo(b.userId);
            }
        });
        return todays;
    }

    /**
     * Looks up the name by userId first, then by uid. A missing or blank name falls back to the
     * userId, so a user whose name is only spaces is shown by id.
     */
    private String resolveName(String userId, int uid) {
        String name = nameOverrides.get(userId);
        if (name == null) name = nameOverrides.get(String.valueOf(uid));
        return (name == null || name.trim().length() == 0) ? userId : name;
    }

    /**
     * yyyy-MM of the selected calendar, used for month labels and as the month passed to the
     * report builders.
     */
    private String monthKey() {
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.getTime());
    }

    /**
     * Names are resolved here, so month reports use the same names as the day list. verifyMode is
     * carried into index.
     */
    private List<AttendanceUtils.PunchRecord> toReportRows(List<DeviceSession.AttendanceRecord> records) {
        List<AttendanceUtils.PunchRecord> out = new ArrayList<AttendanceUtils.PunchRecord>();
        for (DeviceSession.AttendanceRecord r : records) {
            AttendanceUtils.PunchRecord p = new AttendanceUtils.PunchRecord();
            p.employeeId = r.userId;
            p.employeeName = resolveName(r.userId, r.uid);
            p.date = r.date;
            p.time = r.time;
            p.index = r.verifyMode;
            out.add(p);
        }
        return out;
    }

    /**
     * Skips null users and empty ids. The second element is the trimmed custom name, or empty when
     * hasCustomName is false.
     */
    private List<String[]> userNameEntries() {
        List<String[]> out = new ArrayList<String[]>();
        for (DeviceSession.UserRecord u : users) {
            if (u == null || u.userId == null || u.userId.length() == 0) continue;
            String customName = u.hasCustomName() ? u.name.trim() : "";
            out.add(new String[]{u.userId, customName});
        }
        return out;
    }

    /**
     * Month view. All three day-mode buttons are drawn inactive. The rows come from
     * ReportUtils.buildMonthDays over every merged record and the device user list.
     */
    private void refreshMonthView() {
        dateLabel.setText("شهر " + monthKey());
        styleModeButton(allModeButton, false);
        styleModeButton(punchedModeButton, false);
        styleModeButton(absentModeButton, false);
        listLayout.removeAllViews();
        // The same placeholder rule as the day view: no data, not loaded and no error.
        if (!loaded && deviceRecords.isEmpty() && loadError.length() == 0) {
            infoText.setText("");
            summaryText.setText("لسه ماحمّلناش سجلات من المكنة · استنى ثانية أو دوس «تحميل»");
            return;
        }
        // Uses the full merged list, so manual punches and corrections count in the month figures.
        List<AttendanceUtils.PunchRecord> all = toReportRows(collectRecords());
        List<String[]> emps = userNameEntries();
        AttendanceUtils.ShiftConfig shift = ShiftSettings.load(activity).toRule();
        // The real current date, unlike todayKey(). The selected calendar only decides which month
        // is built.
        String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        String monthKey = monthKey();

        List<ReportUtils.DaySummary> days = ReportUtils.buildMonthDays(monthKey, all, emps, shift, todayKey);
        int totalSlots = 0, totalLate = 0, totalMissing = 0;
        for (ReportUtils.DaySummary d : days) {
            // Future days are left out of the totals, so the rest of the current month adds
            // nothing to the present, late or absent counts.
            if (d.isFuture) continue;
            totalSlots += d.slotCount;
            totalLate += d.lateCount;
            totalMissing += d.missingCount;
        }

        // The shift start and end, and the grace minutes, come from the saved ShiftSettings rule
        // that was also given to the report builders.
        infoText.setText("الشهر: " + monthKey + " · على المكنة " + emps.size() + " مستخدم\n"
                + "الوردية " + AttendanceUtils.formatClock(shift.startMinutes) + " - "
                + AttendanceUtils.formatClock(shift.endMinutes) + " · التأخير بعد "
                + shift.graceMinutes + " دقيقة"
                + (loadError.length() > 0 ? "\nتحذير: قراءة السجلات فشلت (" + loadError + ")" : ""));
        summaryText.setText("أيام الشهر: " + days.size()
                + " · حاضر " + totalSlots + " · متأخر " + totalLate + " · غايب " + totalMissing);

        // هيدر العمود
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        String[] headTitles = {"اليوم", "حاضر", "متأخر", "غايب", "ناقص"};
        // Weights sum to 13: the day column takes 5/13 of the width and each count column 2/13.
        // Row cells reuse this array, so the columns line up with the header.
        int[] weights = {5, 2, 2, 2, 2};
        for (int i = 0; i < headTitles.length; i++) {
            TextView t = new TextView(activity);
            t.setText(headTitles[i]);
            t.setTextSize(11);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            t.setTextColor(activity.getResources().getColor(R.color.accent));
            t.setGravity(Gravity.CENTER);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
            header.addView(t);
        }
        listLayout.addView(header);

        for (final ReportUtils.DaySummary d : days) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int pad = activity.dp(6);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = activity.dp(3);
            row.setLayoutParams(rowLp);

            // substring(8) takes the two day digits of a yyyy-MM-dd date, so a date ending in
            // "-07" contributes "07".
            String label = d.dateMillis + " " + d.date.substring(8);
            String[] cells = {
                    label,
                    String.valueOf(d.slotCount),
                    String.valueOf(d.lateCount),
                    d.isFuture ? "—" : String.valueOf(d.missingCount),
                    d.oddCount != 0 ? String.valueOf(d.oddCount) : "—"
            };
            for (int i = 0; i < cells.length; i++) {
                TextView c = new TextView(activity);
                c.setText(cells[i]);
                c.setTextSize(11);
                c.setGravity(Gravity.CENTER);
                int colorRes = R.color.text_primary;
                // The fourth column is always muted. The late column turns to the warning colour,
                // and the last column to the error colour, only when their counts are above zero.
                if (i == 3) colorRes = R.color.text_muted;
                else if (i == 2 && d.lateCount > 0) colorRes = R.color.warn;
                else if (i == 4 && d.oddCount > 0) colorRes = R.color.err;
                c.setTextColor(activity.getResources().getColor(colorRes));
                c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
                row.addView(c);
            }
            // Tapping a day parses its date (month minus one for Calendar), leaves month mode and
            // shows that day. A malformed date returns early and changes nothing.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        String[] p = d.date.split("-");
                        calendar.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
                    } catch (Exception ex) { return; }
                    monthMode = false;
                    refreshView();
                }
            });
            listLayout.addView(row);
        }

        // الضربات الناقصة في الشهر كله
        List<ReportUtils.ExitEvent> exits = ReportUtils.buildExitList(monthKey, all, nameOverrides, shift, todayKey);
        TextView warningsHeader = new TextView(activity);
        // The header shows the ok colour when no events were found and the error colour otherwise.
        warningsHeader.setText(exits.isEmpty() ? "مفيش ضربات ناقصة في الشهر ده"
                : "تنبيهات: " + exits.size() + " ضربة ناقصة (دخول بدون خروج أو العكس)");
        warningsHeader.setTextColor(activity.getResources().getColor(exits.isEmpty() ? R.color.ok : R.color.err));
        warningsHeader.setTextSize(12);
        warningsHeader.setTypeface(null, android.graphics.Typeface.BOLD);
        warningsHeader.setPadding(0, activity.dp(12), 0, activity.dp(4));
        listLayout.addView(warningsHeader);
        int shown = 0;
        for (ReportUtils.ExitEvent e : exits) {
            // At most 40 lines are listed. With 55 events, 40 lines appear and the note reports 15
            // more.
            if (shown >= 40) {
                TextView more = new TextView(activity);
                more.setText("وفيه " + (exits.size() - shown) + " كمان — تصدير الشهر فيه التفاصيل.");
                more.setTextSize(11);
                more.setTextColor(activity.getResources().getColor(R.color.text_muted));
                listLayout.addView(more);
                break;
            }
            TextView line = new TextView(activity);
            line.setText(e.date + " · " + e.displayName() + " · ناقص " + e.label + " (" + e.count + " ضربة)");
            line.setTextSize(11);
            line.setTextColor(activity.getResources().getColor(R.color.warn));
            line.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(2));
            listLayout.addView(line);
            shown++;
        }
    }

    /**
     * Day view. It groups the selected day's sorted records by userId in first-punch order, fills
     * the info block, then lists people (modes 0 and 1) or absentees (mode 2).
     */
    private void refreshView() {
        if (monthMode) {
            refreshMonthView();
            return;
        }
        dateLabel.setText(headerDate());
        styleModeButton(allModeButton, mode == 0);
        styleModeButton(punchedModeButton, mode == 1);
        styleModeButton(absentModeButton, mode == 2);
        listLayout.removeAllViews();

        // The placeholder shows only when there is no data and no error. After a failed load the
        // view continues, so the warning appears.
        if (!loaded && deviceRecords.isEmpty() && loadError.length() == 0) {
            infoText.setText("");
            summaryText.setText("لسه ماحمّلناش سجلات من المكنة · استنى ثانية أو دوس «تحميل»");
            listLayout.removeAllViews();
            return;
        }

        List<DeviceSession.AttendanceRecord> all = collectRecords();
        List<DeviceSession.AttendanceRecord> records = todayRecords(all);
        Map<String, List<DeviceSession.AttendanceRecord>> perPerson =
                new LinkedHashMap<String, List<DeviceSession.AttendanceRecord>>();
        // The LinkedHashMap keeps the order in which each userId first appears. Records are
        // time-sorted, so people are listed by their earliest punch.
        for (DeviceSession.AttendanceRecord r : records) {
            List<DeviceSession.AttendanceRecord> list = perPerson.get(r.userId);
            if (list == null) { list = new ArrayList<DeviceSession.AttendanceRecord>(); perPerson.put(r.userId, list); }
            list.add(r);
        }

        StringBuilder info = new StringBuilder();
        // Counts distinct people. "of N users" is added only when the user list is known.
        info.append("بصموا النهاردة: ").append(perPerson.size());
        if (!users.isEmpty()) info.append(" من ").append(users.size()).append(" مستخدم");
        info.append('\n');
        // Because records are sorted, the first and last entries give the day's earliest and
        // latest punch times across everyone.
        info.append("أول بصمة: ").append(records.isEmpty() ? "—" : records.get(0).time)
                .append(" · آخر بصمة: ").append(records.isEmpty() ? "—" : records.get(records.size() - 1).time).append('\n');
        // مصدر البصمة: جهاز ولا يدوي ولا معدّل.
        int fromDevice = 0, manual = 0, edited = 0;
        // Each record counts once, as manual, edited or device, by its note. Any other source
        // counts as device.
        for (DeviceSession.AttendanceRecord r : records) {
            String src = StatusLabels.sourceOf(r.note);
            if ("يدوي".equals(src)) manual++;
            else if ("معدّل".equals(src)) edited++;
            else fromDevice++;
        }
        int finger = 0, card = 0, passwordOrOther = 0;
        // Manual records count under password/manual whatever their status. Otherwise status 2
        // counts as card, 1 as fingerprint, and anything else as password/other.
        for (DeviceSession.AttendanceRecord r : records) {
            if ("يدوي".equals(StatusLabels.sourceOf(r.note))) { passwordOrOther++; continue; }
            if (r.status == 2) card++;
            else if (r.status == 1) finger++;
            else passwordOrOther++;
        }
        info.append("سجلات اليوم ده: ").append(records.size())
                .append(" · ").append(StatusLabels.summarize(fromDevice, manual, edited)).append('\n');
        info.append("بصمة ").append(finger).append(" · كارت ").append(card)
                .append(" · باسورد/يدوي ").append(passwordOrOther);
        // The warning stays with the day's figures, saying the failure does not mean there are no
        // records.
        if (loadError.length() > 0) {
            info.append("\nتحذير: قراءة سجلات الجهاز فشلت (").append(loadError)
                    .append(") — مش معناها إن مفيش سجلات.");
        }
        infoText.setText(info.toString());

        // The list gives way to the failure message only when there are no records at all and the
        // read failed. Otherwise the existing data still shows, with the warning above.
        if (all.isEmpty() && loadError.length() > 0) {
            summaryText.setText("مش قادرين نقرا سجلات الجهاز دلوقتي.");
            return;
        }

        if (mode == 2) {
            showAbsentList(perPerson);
            return;
        }

        // At most 400 rows are built, and the summary reports how many are shown.
        int shown = 0;
        for (Map.Entry<String, List<DeviceSession.AttendanceRecord>> entry : perPerson.entrySet()) {
            if (shown >= 400) break;
            shown++;
            listLayout.addView(buildPersonRow(entry.getKey(), entry.getValue()));
        }
        summaryText.setText(perPerson.isEmpty()
                ? "مفيش ولا بصمة في اليوم ده"
                : "اللي بصموا: " + perPerson.size() + " · معروض " + shown);
        if (mode == 1 && perPerson.isEmpty()) {
            summaryText.setText("مفيش ولا بصمة في اليوم ده");
        }
    }

    /**
     * Absence is measured against the device user list, so with no users loaded it stops with a
     * prompt to load again.
     */
    private void showAbsentList(Map<String, List<DeviceSession.AttendanceRecord>> perPerson) {
        if (users.isEmpty()) {
            summaryText.setText("مش عارفين قائمة المستخدمين، فمش قادرين نحسب الغياب. اضغط «تحميل السجلات» تاني.");
            return;
        }
        int absent = 0;
        int shown = 0;
        for (DeviceSession.UserRecord u : users) {
            // A user counts as present when either their userId or their uid as a string has
            // punches that day.
            if (perPerson.containsKey(u.userId) || perPerson.containsKey(String.valueOf(u.uid))) continue;
            absent++;
            // Every absentee counts toward the total, but rows stop at 400, and "shown N" is added
            // only when some were left out.
            if (shown >= 400) continue;
            shown++;
            listLayout.addView(buildAbsentRow(u));
        }
        summaryText.setText("الغياب في اليوم ده: " + absent + " من " + users.size()
                + (absent > shown ? " · معروض " + shown : ""));
    }

    /**
     * The active mode gets the soft button background and accent text; the others get the tab
     * background and muted text.
     */
    private void styleModeButton(Button b, boolean active) {
        b.setBackgroundResource(active ? R.drawable.bg_button_soft : R.drawable.bg_tab);
        b.setTextColor(activity.getResources().getColor(active ? R.color.accent : R.color.text_muted));
    }

    /**
     * The punches come from refreshView, time-sorted and never empty, so the first and last give
     * entry and exit.
     */
    private LinearLayout buildPersonRow(final String userId, final List<DeviceSession.AttendanceRecord> punches) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = activity.dp(10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = activity.dp(6);
        row.setLayoutParams(rowLp);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        DeviceSession.AttendanceRecord first = punches.get(0);
        DeviceSession.AttendanceRecord last = punches.get(punches.size() - 1);

        TextView nameView = new TextView(activity);
        nameView.setText(resolveName(userId, first.uid) + " (" + userId + ")");
        nameView.setTextColor(activity.getResources().getColor(R.color.text_primary));
        nameView.setTextSize(15);
        nameView.setTypeface(null, android.graphics.Typeface.BOLD);
        body.addView(nameView);

        TextView timesView = new TextView(activity);
        // With a single punch, entry and exit show the same time and a note marks it as one punch.
        timesView.setText("دخول " + first.time + " · خروج " + last.time
                + (punches.size() < 2 ? " (بصمة واحدة)" : ""));
        timesView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        timesView.setTextSize(12);
        // Left-to-right direction keeps the times readable inside the right-to-left layout.
        timesView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        body.addView(timesView);

        TextView metaView = new TextView(activity);
        metaView.setText("عدد البصمات: " + punches.size() + " · المدة: " + formatDuration(first, last));
        metaView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        metaView.setTextSize(11);

        // مصدر البصمات في السطر، ولو فيه بصمة متعدّلة بنوضح الأصل.
        List<String> sourceNotes = new ArrayList<String>();
        String editedWithOriginal = "";
        // Collects every punch's note for joinSources. The first edited punch with non-empty extra
        // text supplies the "original" suffix.
        for (DeviceSession.AttendanceRecord r : punches) {
            sourceNotes.add(r.note);
            if ("معدّل".equals(StatusLabels.sourceOf(r.note))
                    && r.extra.length() > 0 && editedWithOriginal.length() == 0) {
                editedWithOriginal = r.extra;
            }
        }
        String sourceText = StatusLabels.joinSources(sourceNotes);
        if (editedWithOriginal.length() > 0) {
            sourceText += " · الأصل " + editedWithOriginal;
        }
        TextView sourceView = new TextView(activity);
        sourceView.setText(sourceText);
        // Muted only when the combined source text is exactly "جهاز". Any manual or edited punch
        // in the row switches it to accent.
        sourceView.setTextColor(activity.getResources().getColor(
                sourceText.equals("جهاز") ? R.color.text_muted : R.color.accent));
        sourceView.setTextSize(11);
        sourceView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.addView(metaView);
        body.addView(sourceView);
        row.addView(body);

        Button punchesButton = new Button(activity);
        punchesButton.setText("تفاصيل");
        punchesButton.setTextSize(11);
        punchesButton.setAllCaps(false);
        punchesButton.setTextColor(activity.getResources().getColor(R.color.accent));
        punchesButton.setBackgroundResource(R.drawable.bg_button_soft);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(activity.dp(74), activity.dp(36));
        btnLp.setMarginStart(activity.dp(6));
        punchesButton.setLayoutParams(btnLp);
        // Opens the per-punch dialog for this person's list of the day.
        punchesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showPunchDialog(userId, punches); }
        });
        row.addView(punchesButton);

        return row;
    }

    /**
     * Uses displayName directly, since absent users come straight from the device user list.
     */
    private LinearLayout buildAbsentRow(DeviceSession.UserRecord user) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = activity.dp(10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = activity.dp(6);
        row.setLayoutParams(rowLp);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView nameView = new TextView(activity);
        nameView.setText(user.displayName() + " (" + user.userId + ")");
        nameView.setTextColor(activity.getResources().getColor(R.color.text_primary));
        nameView.setTextSize(14);
        body.addView(nameView);

        TextView metaView = new TextView(activity);
        metaView.setText("مفيش ولا بصمة في اليوم ده");
        metaView.setTextColor(activity.getResources().getColor(R.color.warn));
        metaView.setTextSize(11);
        body.addView(metaView);

        row.addView(body);
        return row;
    }

    /**
     * Example: "08:05:00" to "16:40:30" is 29100 to 60030 seconds, a difference of 30930 s, which
     * gives "8س 35د". The same record, equal times, unparseable times or an end before the start
     * give a dash.
     */
    static String formatDuration(DeviceSession.AttendanceRecord first, DeviceSession.AttendanceRecord last) {
        if (first == last || first.time.equals(last.time)) return "—";
        int startSec = toSeconds(first.time);
        int endSec = toSeconds(last.time);
        if (startSec < 0 || endSec < 0 || endSec < startSec) return "—";
        int diff = endSec - startSec;
        return (diff / 3600) + "س " + ((diff % 3600) / 60) + "د";
    }

    /**
     * Needs three colon-separated numbers. "09:15" without seconds, or null, returns -1, which
     * both callers treat as unusable.
     */
    static int toSeconds(String time) {
        try {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Integer.parseInt(parts[2]);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** عرض كل بصمات اليوم واحدة واحدة، مع إمكانية تعديل أي بصمة. */
    private void showPunchDialog(final String userId, final List<DeviceSession.AttendanceRecord> punches) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dp(16);
        list.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText(resolveName(userId, punches.get(0).uid) + " · " + headerDate());
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setTextSize(15);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        list.addView(title);

        for (int i = 0; i < punches.size(); i++) {
            final DeviceSession.AttendanceRecord r = punches.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int rp = activity.dp(9);
            row.setPadding(rp, rp, rp, rp);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = activity.dp(6);
            row.setLayoutParams(lp);

            LinearLayout textCol = new LinearLayout(activity);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView lineView = new TextView(activity);
            // Shows the time, the entry/exit label derived from verifyMode, and the authentication
            // type derived from status.
            lineView.setText(r.time + " · " + punchTypeLabel(r.verifyMode)
                    + " · " + AuthTypes.authTypeLabel(r.status));
            lineView.setTextColor(activity.getResources().getColor(R.color.text_primary));
            lineView.setTextSize(13);
            lineView.setTypeface(android.graphics.Typeface.MONOSPACE);
            lineView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            // مصدر البصمة (جهاز/يدوي/معدّل).
            TextView srcView = new TextView(activity);
            // Describes the source from note and extra, in muted colour for device punches and
            // accent for others.
            srcView.setText(StatusLabels.describe(r.note, r.extra));
            srcView.setTextColor(activity.getResources().getColor(StatusLabels.isDeviceSource(r.note)
                    ? R.color.text_muted : R.color.accent));
            srcView.setTextSize(10);
            srcView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            textCol.addView(lineView);
            textCol.addView(srcView);
            row.addView(textCol);

            Button edit = new Button(activity);
            edit.setText("تعديل");
            edit.setTextSize(11);
            edit.setAllCaps(false);
            edit.setTextColor(activity.getResources().getColor(R.color.accent));
            edit.setBackgroundResource(R.drawable.bg_button_soft);
            edit.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(56), activity.dp(34)));
            edit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showEditDialog(r); }
            });
            row.addView(edit);
            list.addView(row);
        }

        // The ScrollView keeps the dialog usable when one person has many punches in a day.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        new AlertDialog.Builder(activity)
                .setTitle("بصمات اليوم")
                .setView(scroll)
                .setPositiveButton("إغلاق", null)
                .create().show();
    }

    /**
     * 0 gives the entry label, 1 the exit label, and any other value "حالة" followed by the
     * number, so 4 gives "حالة 4". Every caller passes verifyMode.
     */
    static String punchTypeLabel(int status) {
        return status == 0 ? "دخول" : status == 1 ? "خروج" : ("حالة " + status);
    }

    /** تعديل تاريخ ووقت بصمة واحدة — بيتحفظ في التطبيق بس، مش في الجهاز. */
    private void showEditDialog(final DeviceSession.AttendanceRecord r) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dp(16);
        box.setPadding(pad, pad, pad, pad);

        TextView note = new TextView(activity);
        note.setText("الوقت الحالي: " + r.date + " " + r.time);
        note.setTextColor(activity.getResources().getColor(R.color.text_muted));
        note.setTextSize(12);
        note.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        box.addView(note);

        final EditText newDate = activity.dialogField("التاريخ (سنة-شهر-يوم)", r.date, box);
        final EditText newTime = activity.dialogField("الوقت (ساعة:دقيقة:ثانية)", r.time, box);
        newDate.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        newTime.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        TextView hint = new TextView(activity);
        hint.setText("سجل الجهاز مش بيتعدّل: البروتوكول مفيهوش أمر كتابة حضور. "
                + "التعديل بيتحفظ في التطبيق وبيستخدم في اليوم والتقارير والتصدير.");
        hint.setTextColor(activity.getResources().getColor(R.color.warn));
        hint.setTextSize(11);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = activity.dp(10);
        hint.setLayoutParams(hintLp);
        box.addView(hint);

        new AlertDialog.Builder(activity)
                .setTitle("تعديل وقت بصمة")
                .setView(box)
                .setPositiveButton("التالي", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String date = newDate.getText().toString().trim();
                        String time = newTime.getText().toString().trim();
                        // Date is checked before time, so when both are invalid only the date
                        // message is shown.
                        if (!PunchCorrections.isValidDate(date)) {
                            setTextColored(statusText, "التاريخ لازم يكون بالشكل ده: 2026-12-08", R.color.err);
                            return;
                        }
                        if (!PunchCorrections.isValidTime(time)) {
                            setTextColored(statusText, "الوقت لازم يكون بالشكل ده: 09:15:00", R.color.err);
                            return;
                        }
                        applyPunchEdit(r, date, time);
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Shows the old and new values and saves only after confirmation. Records with a null or empty
     * hexTime are manual and are rewritten in the manual file. Device punches get a Correction
     * keyed by punchKey, which collectRecords applies on every later call.
     */
    private void applyPunchEdit(final DeviceSession.AttendanceRecord r, final String newDate, final String newTime) {
        String name = resolveName(r.userId, r.uid);
        String summary = "السجل: " + name + " (" + r.userId + ") · " + punchTypeLabel(r.verifyMode)
                + "\n\nالقديم: " + r.date + " " + r.time
                + "\nالجديد: " + newDate + " " + newTime
                + "\n\nهيتحفظ في التطبيق بس. سجل الجهاز هيفضل زي ما هو.";
        activity.confirm("تأكيد تعديل الوقت", summary, "احفظ", new Runnable() {
            public void run() {
                // collectRecords sets hexTime to an empty string for manual entries, which is what
                // sends them down this branch.
                if (r.hexTime == null || r.hexTime.length() == 0) {
                    // بصمة يدوية — نعدلها في ملف السجلات اليدوية بدل ملف تصحيحات الجهاز.
                    try {
                        // The manual record is found by userId, old date, old time and verifyMode,
                        // then given the new date and time.
                        AttendanceFiles.updateRecord(activity, r.userId, r.date, r.time, r.verifyMode,
                                newDate, newTime);
                        AuditLog.log(activity, "تعديل وقت بصمة",
                                resolveName(r.userId, r.uid) + " (" + r.userId + ")",
                                "الوقت " + newDate + " " + newTime + " · بصمة " + r.verifyMode);
                        setTextColored(statusText, "اتحفظ التعديل · " + r.time + " ← " + newTime, R.color.ok);
                        refreshView();
                    } catch (Exception ex) {
                        setTextColored(statusText, "التعديل مش اتحفظ: " + ex, R.color.err);
                    }
                    return;
                }
                PunchCorrections.Correction c = new PunchCorrections.Correction();
                // origDate and origTime keep the values as they were displayed when the edit was
                // made.
                c.created = System.currentTimeMillis();
                c.key = PunchCorrections.punchKey(activity, r);
                c.userId = r.userId;
                c.name = resolveName(r.userId, r.uid);
                c.newDate = newDate;
                c.newTime = newTime;
                c.origDate = r.date;
                c.origTime = r.time;
                try {
                    // The audit entry carries the correction key so the log line can be matched to
                    // the stored correction.
                    PunchCorrections.saveCorrection(activity, c);
                    AuditLog.logEntry(activity, "تعديل وقت بصمة",
                            c.name + " (" + r.userId + ")",
                            "الوقت " + c.newDate + " " + c.newTime + " · بصمة " + r.verifyMode,
                            c.key);
                    activity.appendLog(Collections.singletonList("punch fix · " + c.name
                            + " · " + c.newDate + " " + c.newTime));
                    setTextColored(statusText, "اتحفظ التعديل · "
                            + c.newDate + " " + c.newTime + " (الجهاز زي ما هو)", R.color.ok);
                    // refreshView runs collectRecords again, which picks up the new correction.
                    refreshView();
                } catch (Exception ex) {
                    setTextColored(statusText, "التعديل مش اتحفظ: " + ex, R.color.err);
                }
            }
        });
    }

    /** يجمع بصمات يوم معين حسب رقم المستخدم. */
    private Map<String, List<DeviceSession.AttendanceRecord>> groupByUser(
            List<DeviceSession.AttendanceRecord> all, String dateKey) {
        Map<String, List<DeviceSession.AttendanceRecord>> perUser =
                new LinkedHashMap<String, List<DeviceSession.AttendanceRecord>>();
        for (DeviceSession.AttendanceRecord r : all) {
            if (!dateKey.equals(r.date)) continue;
            List<DeviceSession.AttendanceRecord> list = perUser.get(r.userId);
            if (list == null) { list = new ArrayList<DeviceSession.AttendanceRecord>(); perUser.put(r.userId, list); }
            list.add(r);
        }
        return perUser;
    }

    /**
     * Rows are sorted by resolved name, ignoring case. For each user, first and last are taken
     * from that user's list in the order collectRecords produced. A totals row is always appended,
     * so callers treat a size of 1 or less as no data.
     */
    private List<String[]> buildUserSummaryRows(String dateKey, List<DeviceSession.AttendanceRecord> all) {
        final Map<String, List<DeviceSession.AttendanceRecord>> perUser = groupByUser(all, dateKey);
        List<String> userIds = new ArrayList<String>(perUser.keySet());
        // The comparator reads each group's first uid so the name lookup can fall back to uid,
        // matching the screen.
        Collections.sort(userIds, new Comparator<String>() {
            public int compare(String a, String b) {
                String na = resolveName(a, perUser.get(a).get(0).uid);
                String nb = resolveName(b, perUser.get(b).get(0).uid);
                return na.compareToIgnoreCase(nb);
            }
        });
        List<String[]> table = new ArrayList<String[]>();
        // Totals add the floored minutes per user. For example, 480 and 455 minutes give 935,
        // shown as "15س 35د".
        int totalMinutes = 0;
        int totalPunches = 0;
        for (String userId : userIds) {
            List<DeviceSession.AttendanceRecord> punches = perUser.get(userId);
            DeviceSession.AttendanceRecord first = punches.get(0);
            DeviceSession.AttendanceRecord last = punches.get(punches.size() - 1);
            table.add(new String[]{
                    resolveName(userId, first.uid), userId, first.time, last.time,
                    formatDuration(first, last), String.valueOf(punches.size())
            });
            totalPunches += punches.size();
            totalMinutes += workMinutes(first, last);
        }
        table.add(new String[]{"الإجمالي", perUser.size() + " مستخدم", "", "", formatMinutes(totalMinutes), String.valueOf(totalPunches)});
        return table;
    }

    /** دقايق العمل لنفس الموظف في اليوم — من أول بصمة لآخر بصمة. */
    static int workMinutes(DeviceSession.AttendanceRecord first, DeviceSession.AttendanceRecord last) {
        int s = toSeconds(first.time), e = toSeconds(last.time);
        if (s < 0 || e < 0 || e < s) return 0;
        return (e - s) / 60;
    }

    /** 455 دقيقة → "7س 35د" */
    static String formatMinutes(int minutes) {
        if (minutes <= 0) return "—";
        return (minutes / 60) + "س " + (minutes % 60) + "د";
    }

    /** تصدير يوم واحد: صف ملخص لكل موظف. */
    private void exportDay(boolean asXlsx) {
        List<DeviceSession.AttendanceRecord> all = collectRecords();
        final String dateKey = todayKey();
        List<String[]> table = buildUserSummaryRows(dateKey, all);
        // A table holding only the totals row means nobody punched that day.
        if (table.size() <= 1) {
            setTextColored(sheetPathText, "مفيش بصمات في " + dateKey + "، فمفيش شيت يتعمل.", R.color.warn);
            return;
        }
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date());
            String fileName;
            String path;
            if (asXlsx) {
                fileName = "zk_day_" + dateKey + "_" + stamp + ".xlsx";
                path = activity.saveXlsx(fileName, dateKey, HEADERS, table);
            } else {
                fileName = "zk_day_" + dateKey + "_" + stamp + ".csv";
                StringBuilder sb = new StringBuilder();
                // The CSV header repeats the HEADERS titles by hand, and every cell goes through
                // csvEscape.
                sb.append("الاسم,رقم المستخدم,أول دخول,آخر خروج,المدة,عدد البصمات\n");
                for (String[] row : table) {
                    for (int c = 0; c < row.length; c++) { if (c > 0) sb.append(','); sb.append(csvEscape(row[c])); }
                    sb.append('\n');
                }
                path = activity.saveCsv(fileName, sb.toString());
            }
            setTextColored(sheetPathText, "اتصدّر شيت يوم " + dateKey + " · "
                    + (table.size() - 1) + " مستخدم\n" + path, R.color.ok);
            AuditLog.log(activity, "تصدير", "شيت يوم " + dateKey,
                    (table.size() - 1) + " مستخدم · " + (asXlsx ? "xlsx" : "csv"));
        } catch (Exception ex) {
            setTextColored(sheetPathText, "التصدير فشل: " + ex, R.color.err);
        }
    }

    /** تصدير شهر كامل: شيت لكل يوم فيه بصمات + شيت ملخص يجمع أيام الشهر. */
    private void exportMonth() {
        // Walks every day of the selected month and skips days with no punches. The workbook gets
        // a summary sheet first, then one sheet per active day named by its date.
        List<DeviceSession.AttendanceRecord> all = collectRecords();
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.getTime());
        Calendar monthStart = Calendar.getInstance();
        // The day is set to 1 before getActualMaximum, so the result is the selected month's
        // length, for example 29 for a leap-year February.
        monthStart.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        int daysInMonth = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);

        List<String> dayKeys = new ArrayList<String>();
        List<String[]> summary = new ArrayList<String[]>();
        List<List<String[]>> daySheets = new ArrayList<List<String[]>>();
        int monthUsers = 0;
        int monthPunches = 0;
        for (int day = 1; day <= daysInMonth; day++) {
            // Zero-pads the day, so day 5 gives a key ending in "-05" that matches record dates in
            // yyyy-MM-dd form.
            String key = String.format(Locale.US, "%s-%02d", month, day);
            List<String[]> table = buildUserSummaryRows(key, all);
            // Day tables are built with the same helper as exportDay, so day sheets match the
            // single-day export.
            if (table.size() <= 1) continue; // يوم فاضي متعملوش شيت له
            // Sorted by time, so the summary's first and last entries are the day's earliest and
            // latest punch.
            List<DeviceSession.AttendanceRecord> dayRecords = recordsOnDay(all, key);
            int userCount = table.size() - 1;
            summary.add(new String[]{
                    key, DeviceSession.weekdayName(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, day),
                    String.valueOf(userCount), dayRecords.get(0).time,
                    dayRecords.get(dayRecords.size() - 1).time, String.valueOf(dayRecords.size())
            });
            // Adds up daily user counts, so a person present on 20 days counts 20 times in the
            // month total.
            monthUsers += userCount;
            monthPunches += dayRecords.size();
            dayKeys.add(key);
            daySheets.add(table);
        }
        // With no active days, no workbook is written.
        if (daySheets.isEmpty()) {
            setTextColored(sheetPathText, "مفيش أي بصمات في شهر " + month + "، فمفيش شيت يتعمل.", R.color.warn);
            return;
        }
        // The month totals row goes at the end of the summary sheet.
        summary.add(new String[]{"إجمالي الشهر", daySheets.size() + " يوم", String.valueOf(monthUsers), "", "", String.valueOf(monthPunches)});

        // Index 0 holds the summary, and index i+1 holds day sheet i. Names, headers and sheets
        // must stay aligned for saveXlsxBook.
        String[] sheetNames = new String[daySheets.size() + 1];
        String[][] sheetHeaders = new String[daySheets.size() + 1][];
        List<List<String[]>> sheets = new ArrayList<List<String[]>>();
        sheetNames[0] = "ملخص " + month;
        sheetHeaders[0] = new String[]{"اليوم", "اليوم بالأسبوع", "عدد اللي بصموا", "أول بصمة", "آخر بصمة", "عدد السجلات"};
        sheets.add(summary);
        for (int i = 0; i < daySheets.size(); i++) {
            sheetNames[i + 1] = dayKeys.get(i);
            sheetHeaders[i + 1] = HEADERS;
            sheets.add(daySheets.get(i));
        }

        try {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date());
            String fileName = "zk_month_" + month + "_" + stamp + ".xlsx";
            String path = activity.saveXlsxBook(fileName, sheetNames, sheetHeaders, sheets);
            setTextColored(sheetPathText, "اتصدّر شيت شهر " + month + " · "
                    + daySheets.size() + " يوم + صفحة ملخص\n" + path, R.color.ok);
            AuditLog.log(activity, "تصدير", "شيت شهر " + month,
                    daySheets.size() + " يوم · xlsx");
        } catch (Exception ex) {
            setTextColored(sheetPathText, "التصدير فشل: " + ex, R.color.err);
        }
    }

    /**
     * Adds quotes only when the value contains a comma, a quote or a newline, and doubles any
     * quotes inside. So a,"b" becomes "a,""b""". Null becomes empty.
     */
    private static String csvEscape(String value) {
        if (value == null) return "";
        boolean needQuotes = value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0;
        String escaped = value.replace("\"", "\"\"");
        return needQuotes ? "\"" + escaped + "\"" : escaped;
    }

    /**
     * Exports every merged record across all days, one row per punch, with the same six columns in
     * both formats. When there is nothing to export, it prompts for a load first.
     */
    private void exportAttendance(boolean asXlsx) {
        List<DeviceSession.AttendanceRecord> all = collectRecords();
        if (all.isEmpty()) {
            setTextColored(exportStatusText, "حمّل السجلات الأول من الزرار اللي فوق، بعدين اتصدّر.", R.color.err);
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // The column names are English. The punch column holds the entry/exit label from
            // verifyMode, and the status column holds the raw number.
            sb.append("user_id,date,time,weekday,punch,status\n");
            for (DeviceSession.AttendanceRecord r : all) {
                sb.append(r.userId).append(',').append(r.date).append(',').append(r.time).append(',')
                        .append(r.weekday).append(',').append(punchTypeLabel(r.verifyMode)).append(',').append(r.status).append('\n');
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date());
            String fileName;
            String path;
            // The CSV text above is built in either case, but only the CSV branch writes it; the
            // XLSX branch builds its own rows with the same columns.
            if (asXlsx) {
                fileName = "zk_attendance_" + stamp + ".xlsx";
                List<String[]> rows = new ArrayList<String[]>();
                for (DeviceSession.AttendanceRecord r : all) {
                    rows.add(new String[]{r.userId, r.date, r.time, r.weekday, punchTypeLabel(r.verifyMode), String.valueOf(r.status)});
                }
                path = activity.saveXlsx(fileName, "Attendance", new String[]{"user_id", "date", "time", "weekday", "punch", "status"}, rows);
            } else {
                fileName = "zk_attendance_" + stamp + ".csv";
                path = activity.saveCsv(fileName, sb.toString());
            }
            setTextColored(exportStatusText, "اتصدّر " + all.size() + " سجل\n" + path, R.color.ok);
            // After a save, the export is recorded in both the activity log (with the path) and
            // the audit log (with the format).
            activity.appendLog(Collections.singletonList("attendance export · " + all.size() + " records · " + path));
            AuditLog.log(activity, "تصدير", "سجلات الحضور",
                    all.size() + " سجل · " + (asXlsx ? "xlsx" : "csv"));
        } catch (Exception ex) {
            setTextColored(exportStatusText, "التصدير فشل: " + ex, R.color.err);
        }
    }
}
