/*
 * Turns fingerprint attendance records into Android notifications, and writes a daily spreadsheet
 * report and a full backup to app storage. runDailyChecks is the entry point. It checks each new
 * record for an odd day, an odd time or an unknown user. It then looks at all of today's records
 * for scanner silence, missing punches, incomplete days and lateness, and finally produces the
 * once-a-day report and backup. The "zkreader" SharedPreferences hold what must survive between
 * runs: the missed-punch threshold, when the last silence alert fired, and the last day a report
 * or backup was made. Every alert raised directly here goes through postNotification, which
 * absorbs any failure.
 */
package com.selrelio.zkreader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.FingerprintUtils;
import unnamed.NotificationHelper;
import unnamed.XlsxWriter;

/**
 * اللي بيطلع بره الأبلكيشن: تنبيهات البصمة الغريبة، مراقبة الأجهزة، التقرير
 * اليومي، والنسخة الاحتياطية اليومية على الموبايل.
 */
public abstract class AttendanceAlerts {

    /**
     * Preference file shared by all the keys below; each read and write in this class opens it in
     * private mode.
     */
    private static final String PREFS = "zkreader";
    /**
     * Wall-clock milliseconds of the last scanner-silence alert, used to space repeated alerts at
     * least one gap length apart.
     */
    private static final String KEY_HEALTH_ALERT_AT = "health_alert_at";
    private static final String KEY_MISSED_TIME_MIN = "missed_time_min";
    /**
     * Holds the yyyy-MM-dd day the report was last produced; comparing it with todayDate() limits
     * the report to once per day.
     */
    private static final String KEY_REPORT_DAY = "report_sent_day";
    /**
     * Holds the yyyy-MM-dd day of the last backup; it is written only after a backup file was
     * actually saved.
     */
    private static final String KEY_BACKUP_DAY = "backup_done_day";

    /** شغل كل الفحوصات — التنبيهات، المراقبة، والتقرير/النسخة. */
    public static void runDailyChecks(Context context,
                                       List newRecords,
                                       List allRecords,
                                       Map nameMap) {
        // Settings are loaded once per run; the derived shift rule is passed to every per-record
        // check instead of rebuilding it for each record.
        ShiftSettings settings = ShiftSettings.load(context);
        AttendanceUtils.ShiftConfig shift = settings.toRule();

        // The list is cast without checking, so newRecords must be non-null and hold only
        // AttendanceRecord items; otherwise the loop throws and none of the later checks run.
        for (DeviceSession.AttendanceRecord record : (List<DeviceSession.AttendanceRecord>) newRecords) {
            // The name is resolved once per record and used only in the alert title.
            String name = resolveEmployeeName(context, nameMap, record);
            checkRecord(context, settings, shift, record, name, nameMap);
        }

        // The remaining checks read allRecords and return early on their own when it is null or
        // holds nothing for today; the report and backup step comes last.
        checkScannerHealth(context, settings, allRecords);
        // إشعار 1: الأشخاص اللي مبصموش النهارده (لو عدوا الساعة المحددة)
        notifyMissedPunches(context, allRecords, nameMap);
        // إشعار 2: ناسيين ضربة (دخول أو خروج) بعد نهاية الشيفت
        notifyIncompleteDays(context, allRecords, nameMap, shift);
        // إشعار 3: تأخير النهارده
        notifyLatePunches(context, allRecords, nameMap);
        // Runs on every call, but its own stored day keys keep the report and the backup to one
        // each per day.
        sendDailyReportAndBackup(context, settings, allRecords, nameMap);
    }

    /** فحص البصمة: يوم مش يوم شغل، ميعاد غريب، أو مستخدم مش في القايمة. */
    public static void checkRecord(Context context,
                                    ShiftSettings settings,
                                    AttendanceUtils.ShiftConfig shift,
                                    DeviceSession.AttendanceRecord record,
                                    String name,
                                    Map nameMap) {
        // An unparseable date gives -1, which skips the workday test and falls through to the
        // time-window test.
        int dayOfWeek = dayOfWeekOf(record.date);
        int minutes = AttendanceUtils.parseMinutes(record.time);
        List issues = new ArrayList();

        // Because of the else-if, a punch on a non-working day is reported for the day only, never
        // also for its time.
        if (dayOfWeek >= 0 && !shift.isWorkday(dayOfWeek)) {
            issues.add("اليوم " + ShiftSettings.DAY_NAMES[dayOfWeek] + " مش من أيام الشغل");
        } else if (minutes < shift.startMinutes - 60 || minutes > shift.getEndMinutes() + 120) {
            issues.add("الوقت " + record.time + " بره الشغل (" + settings.shiftStart + " - " + settings.shiftEnd + ")");
        }

        // A user counts as known if PeopleStore has the userId, or if nameMap has either the
        // userId or the numeric uid written as a string; a null nameMap leaves only the
        // PeopleStore test.
        boolean known = PeopleStore.loadPeople(context).containsKey(record.userId)
                || (nameMap != null && (nameMap.containsKey(record.userId)
                || nameMap.containsKey(String.valueOf(record.uid))));
        if (!known) {
            issues.add("المستخدم مش في قائمة الجهاز");
        }

        // A clean record raises no notification at all.
        if (issues.isEmpty()) {
            return;
        }

        // All reasons go into one line separated by " · ", so a record with two problems gives one
        // notification, not two.
        StringBuilder reasons = new StringBuilder();
        for (int i = 0; i < issues.size(); i++) {
            if (i > 0) {
                reasons.append(" · ");
            }
            reasons.append((String) issues.get(i));
        }
        String title = "بصمة محتاجة نظرة: " + name;
        String body = record.date + " · " + record.time + " · " + AttendanceSync.statusLabel(record.status)
                + "\n" + reasons;

        // showAlert always posts under id 1103, so an alert for a later record replaces the one
        // shown for an earlier record in the same run.
        showAlert(context, title, body);
    }

    /**
     * Minute of the day after which people without a punch are reported.
     */
    public static int getMissedTimeMinutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_MISSED_TIME_MIN, 660); // 11:00 ص افتراضي
    }

    /**
     * Clamps the value to 0..1439 so it is always a real minute of the day; for example 1500 is
     * stored as 1439, which is 23:59.
     */
    public static void setMissedTimeMinutes(Context context, int minutes) {
        if (minutes < 0) {
            minutes = 0;
        }
        if (minutes > 1439) {
            minutes = 1439;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_MISSED_TIME_MIN, minutes).apply();
    }

    /**
     * إشعار 1 — الأشخاص اللي مبصموش النهارده (لو عدوا {@code missed_time_min}).
     * اسماء مجمّعة في إشعار واحد.
     */
    public static void notifyMissedPunches(Context context,
                                            List allRecords,
                                            Map nameMap) {
        if (!NotificationHelper.isEnabled(context, "missed")) {
            return;
        }
        if (allRecords == null) {
            return;
        }
        // Records are matched to today by exact string equality, so record.date must use the same
        // yyyy-MM-dd form as todayDate().
        String today = todayDate();
        Calendar cal = Calendar.getInstance();
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // The current minute is compared with the stored threshold. With the default 660, a run at
        // 10:59 (659) returns silently and a run at 11:00 goes on.
        if (nowMinutes < getMissedTimeMinutes(context)) {
            return; // لسه بدري، استنى لحد ما نعدي الميقات
        }

        // The expected staff come from the PeopleStore name rows, not from nameMap: the first
        // column of each row, trimmed, with blank or missing ids skipped.
        List allIds = new ArrayList();
        List rows = PeopleStore.listNameRows(context);
        for (Object o : rows) {
            String[] row = (String[]) o;
            if (row != null && row.length > 0
                    && row[0] != null && row[0].trim().length() > 0) {
                allIds.add(row[0].trim());
            }
        }
        // With no known staff there is nobody to report, so nothing is posted.
        if (allIds.isEmpty()) {
            return;
        }

        List todayRecords = new ArrayList();
        for (Object o : allRecords) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            if (record != null && today.equals(record.date)) {
                todayRecords.add(record);
            }
        }
        // Times are compared as strings, so the order is chronological only when every time has
        // the same zero-padded width.
        Collections.sort(todayRecords, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((DeviceSession.AttendanceRecord) lhs).time
                        .compareTo(((DeviceSession.AttendanceRecord) rhs).time);
            }
        });

        // Each user's punches of the day alternate between entry and exit in time order. For
        // example, punches at 08:01, 12:00 and 12:30 are labelled entry, exit, entry.
        List punches = new ArrayList();
        Map counts = new HashMap();
        for (Object o : todayRecords) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            Integer count = (Integer) counts.get(record.userId);
            int c = count == null ? 0 : count.intValue();
            counts.put(record.userId, Integer.valueOf(c + 1));
            String type = (c % 2 == 0) ? "دخول" : "خروج";
            punches.add(new String[] { record.userId, record.time, type });
        }

        // The returned list is used as the set of ids with no punch today; an empty list means no
        // notification.
        List missing = FingerprintUtils.excludeListed(allIds, punches);
        if (missing.isEmpty()) {
            return; // الكل بصم — مفيش إشعار
        }

        StringBuilder body = new StringBuilder();
        // The body lists at most 12 people, while the title carries the full count. With 15
        // missing, the body shows 12 lines and the title says 15.
        int max = Math.min(missing.size(), 12);
        for (int i = 0; i < max; i++) {
            String id = (String) missing.get(i);
            // Names are looked up in nameMap by id only. Without a non-empty name, the bare id is
            // shown; with one, the line reads "name (id)".
            String name = nameMap == null ? null : (String) nameMap.get(id);
            String label = (name == null || name.length() == 0) ? id : name + " (" + id + ")";
            body.append(label).append("\n");
        }

        // The key passed to the helper includes today's date, so each day gets its own key for
        // this notification type.
        NotificationHelper.postNotification(
                context,
                "missed",
                9301,
                "missed-" + today,
                72000000L,
                "مين نسي يبصم (" + missing.size() + ")",
                "لسه مابصمش النهارده:\n" + body);
    }

    /**
     * إشعار 2 — الأشخاص اللي ناقصهم ضربة دخول أو خروج النهارده، بعد ما يعدي
     * آخر الشيفت.
     */
    public static void notifyIncompleteDays(Context context,
                                             List allRecords,
                                             Map nameMap,
                                             AttendanceUtils.ShiftConfig shift) {
        if (!NotificationHelper.isEnabled(context, "forgot")) {
            return;
        }
        if (allRecords == null || allRecords.isEmpty()) {
            return;
        }
        // Nothing is judged until the current minute reaches the shift end, because a missing exit
        // is normal while the shift is still running.
        if (currentMinuteOfDay() < shift.endMinutes) {
            return; // الشيفت لسه شغال — الناس جوة، مفيش حكم
        }

        String today = todayDate();
        List todayPunches = new ArrayList();
        for (Object o : allRecords) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            if (record != null && today.equals(record.date)) {
                // Only userId, date, time and state are carried into the PunchRecord handed to
                // buildExitList.
                AttendanceUtils.PunchRecord p = new AttendanceUtils.PunchRecord();
                p.employeeId = record.userId;
                p.date = record.date;
                p.time = record.time;
                p.index = record.status;
                todayPunches.add(p);
            }
        }
        if (todayPunches.isEmpty()) {
            return;
        }

        // The first seven characters of today's yyyy-MM-dd date give the year-month passed as the
        // period.
        List exits = ReportUtils.buildExitList(today.substring(0, 7), todayPunches, nameMap, shift, today);
        if (exits.isEmpty()) {
            return;
        }

        StringBuilder body = new StringBuilder();
        int shown = Math.min(exits.size(), 12);
        int missingOut = 0;
        int missingIn = 0;
        // The loop walks every event so both counters cover the full list, but it appends only the
        // first 12 to the body. Any missingType other than the exit label counts as a missing
        // entry.
        for (int i = 0; i < exits.size(); i++) {
            ReportUtils.ExitEvent event = (ReportUtils.ExitEvent) exits.get(i);
            if ("خروج".equals(event.label)) {
                missingOut++;
            } else {
                missingIn++;
            }
            if (i < shown) {
                body.append(event.displayName())
                    .append(" · ناقص ").append(event.label).append("\n");
            }
        }

        // The title shows the total number of events, and the body's first line splits it into
        // missing exits and missing entries.
        NotificationHelper.postNotification(
                context,
                "forgot",
                9302,
                "forgot-" + today,
                72000000L,
                "ضربات ناقصة النهاردة (" + exits.size() + ")",
                "ناقص خروج: " + missingOut + " · ناقص دخول: " + missingIn + "\n" + body);
    }

    /**
     * إشعار 3 — تأخير النهارده.
     */
    public static void notifyLatePunches(Context context, List allRecords, Map nameMap) {
        if (!NotificationHelper.isEnabled(context, "late")) {
            return;
        }
        if (allRecords == null || allRecords.isEmpty()) {
            return;
        }
        String today = todayDate();
        List rows = new ArrayList();
        // Only today's non-null records become schedule rows, each carrying a name resolved the
        // same way as in the per-record checks.
        for (Object o : allRecords) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            if (record == null || !today.equals(record.date)) {
                continue;
            }
            TimeSlots.ScheduleRow row = new TimeSlots.ScheduleRow();
            row.subject = record.userId;
            row.room = resolveEmployeeName(context, nameMap, record);
            row.section = record.date;
            row.startTime = record.time;
            row.endTime = String.valueOf(record.status);
            rows.add(row);
        }
        // The summarized rows and the stored payroll settings go to EntryFormatter; an empty
        // result means nobody to report today.
        List entries = EntryFormatter.recentEntries(
                TimeSlots.summarize(rows), PayrollPrefs.loadPayroll(context), today);
        if (entries.isEmpty()) {
            return;
        }
        // The key, title and body all come from EntryFormatter and depend on the entries found.
        NotificationHelper.postNotification(
                context,
                "late",
                9303,
                EntryFormatter.lateKey(today, entries),
                0L,
                EntryFormatter.formatCount(entries.size()),
                EntryFormatter.joinLimited(entries));
    }

    /**
     * لو عدى {@code healthGapMinutes} دقيقة في وقت الشغل من غير ولا بصمة، يبقى الجهاز
     * ممكن يكون وقع. التنبيه مش بيتكرر قبل ما تعدي نفس المدة.
     */
    public static void checkScannerHealth(Context context,
                                           ShiftSettings settings,
                                           List allRecords) {
        // A gap of zero or less turns this check off, and with no records there is no last punch
        // to measure from.
        if (settings.healthGapMinutes <= 0 || allRecords == null || allRecords.isEmpty()) {
            return;
        }
        AttendanceUtils.ShiftConfig shift = settings.toRule();
        int nowMinutes = currentMinuteOfDay();
        // The check runs only on a workday, from start plus the gap until the shift end. With
        // start 480 and a 45-minute gap, the earliest check is at minute 525 (08:45).
        if (!shift.isWorkday(todayDayOfWeek()) || nowMinutes < shift.startMinutes + settings.healthGapMinutes
                || nowMinutes > shift.getEndMinutes()) {
            return; // مش وقت شغل أو لسه بدري
        }

        String today = todayDate();
        // Finds the newest timestamp among today's records. The value is in seconds, since it is
        // multiplied by 1000 before being compared with currentTimeMillis.
        long latest = 0;
        for (Object o : allRecords) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            if (today.equals(record.date) && record.epochSeconds > latest) {
                latest = record.epochSeconds;
            }
        }
        // If nobody has punched today, there is no gap to measure, so no alert is raised.
        if (latest == 0) {
            return;
        }
        // Elapsed whole minutes since the last punch; for example, a punch 90 minutes ago with a
        // 45-minute gap passes this test and goes on to the throttle.
        long gapMinutes = (System.currentTimeMillis() - latest * 1000L) / 60000L;
        if (gapMinutes < settings.healthGapMinutes) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastAlert = prefs.getLong(KEY_HEALTH_ALERT_AT, 0);
        // After one alert, the next is allowed only once another full gap length has passed. With
        // a 45-minute gap, an alert at 10:00 blocks others until 10:45.
        if (System.currentTimeMillis() - lastAlert < settings.healthGapMinutes * 60000L) {
            return;
        }
        // The alert time is stored before the notification is posted.
        prefs.edit().putLong(KEY_HEALTH_ALERT_AT, System.currentTimeMillis()).apply();

        // Epoch seconds are turned into whole minutes and reduced modulo 1440 to a minute of the
        // day for formatClock.
        int minutes = (int) ((latest * 1000L / 60000L) % 1440);
        showAlert(context,
                "مفيش بصمات من " + gapMinutes + " دقيقة",
                "آخر بصمة النهاردة كانت " + AttendanceUtils.formatClock(minutes)
                        + ". اتأكد إن الجهاز شغال ومتصل بالشبكة.");
    }

    /**
     * بعد ميعاد التقرير بنبعت تقرير اليوم مرة واحدة، وبنحفظ كمان ملف كامل
     * بكل البصمات كنسخة احتياطية مرة في اليوم.
     */
    public static void sendDailyReportAndBackup(Context context,
                                                 ShiftSettings settings,
                                                 List allRecords,
                                                 Map nameMap) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = todayDate();
        int nowMinutes = currentMinuteOfDay();
        // The configured report time as a minute of the day, compared with the current minute just
        // below.
        int reportMinutes = AttendanceUtils.parseMinutes(settings.reportTime);

        // The report needs three things: it is enabled, the report time has passed, and it was not
        // already made today.
        if (settings.reportEnabled && nowMinutes >= reportMinutes
                && !today.equals(prefs.getString(KEY_REPORT_DAY, ""))) {
            String summary = buildSummary(context, allRecords, today, nameMap);
            File workbook = buildSpreadsheet(context, allRecords, today, nameMap, false);
            // The day is stored before notifying, and even when the workbook is null; notifyReport
            // then posts without a file path, and the report is not retried that day.
            prefs.edit().putString(KEY_REPORT_DAY, today).apply();
            notifyReport(context, "تقرير " + today, summary, workbook);
        }

        // The backup ignores reportEnabled and the report time, so the first run of each day tries
        // it.
        if (!today.equals(prefs.getString(KEY_BACKUP_DAY, ""))) {
            File backup = buildSpreadsheet(context, allRecords, today, nameMap, true);
            if (backup != null) {
                // The day is stored only after a file was saved, so a failed backup is tried again
                // on the next run.
                prefs.edit().putString(KEY_BACKUP_DAY, today).apply();
                notifyBackup(context, "نسخة " + today + " اتحفظت على التليفون", backup);
            }
        }
    }

    public static String buildSummary(Context context,
                                       List allRecords,
                                       String day,
                                       Map nameMap) {
        // Settings are reloaded here because this method can be called on its own, outside
        // runDailyChecks.
        ShiftSettings settings = ShiftSettings.load(context);
        // The records used have corrections applied and are limited to the given day; nameMap is
        // not used for naming them.
        List records = filterRecordsForDay(allRecords, day, context);
        List summaries = AttendanceUtils.buildDailySummaries(records, settings.toRule());
        int totalWorked = 0;
        int lateCount = 0;
        int totalLate = 0;
        int totalOvertime = 0;
        for (Object o : summaries) {
            AttendanceUtils.DailySummary summary = (AttendanceUtils.DailySummary) o;
            totalWorked += summary.totalDelayMinutes;
            totalLate += summary.lateMinutes;
            totalOvertime += summary.overtimeMinutes;
            // lateCount counts the summaries with any late minutes, while totalLate adds up all
            // their late minutes.
            if (summary.lateMinutes > 0) {
                lateCount++;
            }
        }
        // The count of people still inside comes from the period summary, computed from the
        // current minute of the day.
        int incomplete = AttendanceUtils.buildPeriodSummary(
                records,
                PeopleStore.listNameRows(context),
                settings.toRule(),
                day,
                currentMinuteOfDay()
        ).insideCount;

        return "بصمات: " + records.size()
                + " · أشخاص: " + summaries.size()
                + "\nساعات الشغل: " + AttendanceUtils.formatDuration(totalWorked)
                + "\nمتأخرين: " + lateCount + " (مجموع " + totalLate + " دقيقة)"
                + "\nإضافى: " + totalOvertime + " دقيقة · لسه جوه: " + incomplete;
    }

    /** بيبني شيت اليوم: تقرير ملخص، أو نسخة احتياطية بكل البصمات بعد التعديلات. */
    public static File buildSpreadsheet(Context context,
                                         List allRecords,
                                         String day,
                                         Map nameMap,
                                         boolean backup) {
        // With no records, null is returned; callers treat null as "no file".
        if (allRecords == null || allRecords.isEmpty()) {
            return null;
        }
        try {
            List rows = new ArrayList();
            // The backup has one row per corrected punch across every day in allRecords; the day
            // argument only names the file.
            if (backup) {
                rows.add(new String[] {
                        "الاسم", "رقم المستخدم", "الوظيفة", "القسم", "التليفون",
                        "التاريخ", "الوقت", "اليوم", "الدخول/الخروج", "التحقق"
                });
                List corrected = new ArrayList();
                for (Object o : allRecords) {
                    corrected.add(copyRecord((DeviceSession.AttendanceRecord) o));
                }
                // Corrections are applied to copies so the caller's records are left as they were.
                PunchCorrections.applyCorrections(context, corrected);
                for (Object o : corrected) {
                    DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
                    // Each row combines the resolved name, the stored person details, and the
                    // record's labelled status and verify mode.
                    PeopleStore.Person person = PeopleStore.getPerson(context, record.userId);
                    rows.add(new String[] {
                            resolveEmployeeName(context, nameMap, record),
                            record.userId,
                            person.note,
                            person.department,
                            person.badge,
                            record.date,
                            record.time,
                            record.weekday,
                            AttendanceSync.statusLabel(record.status),
                            AttendanceSync.modeLabel(record.verifyMode)
                    });
                }
            } else {
                // The report has one row per daily summary for the given day only.
                rows.add(new String[] {
                        "الاسم", "رقم المستخدم", "الوظيفة", "القسم", "التاريخ",
                        "دخول", "خروج", "ساعات", "تأخير", "إضافى", "الحالة"
                });
                ShiftSettings settings = ShiftSettings.load(context);
                List records = filterRecordsForDay(allRecords, day, context);
                List summaries = AttendanceUtils.buildDailySummaries(records, settings.toRule());
                for (Object o : summaries) {
                    AttendanceUtils.DailySummary summary = (AttendanceUtils.DailySummary) o;
                    PeopleStore.Person person = PeopleStore.getPerson(context, summary.employeeId);
                    rows.add(new String[] {
                            summary.employeeName,
                            summary.employeeId,
                            person.note,
                            person.department,
                            summary.date,
                            summary.firstPunchTime,
                            summary.checkOutTime,
                            summary.getTotalDelayText(),
                            summary.getLateText(),
                            summary.getOvertimeText(),
                            summary.status
                    });
                }
            }
            // A sheet holding only its header is not written, and null is returned.
            if (rows.size() < 2) {
                return null;
            }
            // The first row is used as the header and the rest as data.
            byte[] bytes = XlsxWriter.write(
                    backup ? "السجل" : "تقرير",
                    (String[]) rows.get(0),
                    rows.subList(1, rows.size())
            );
            // Files go under the app's private files directory in "daily"; if the folder can't be
            // created, null is returned.
            File dir = new File(context.getFilesDir(), "daily");
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // The name depends only on the kind and the day, so a second run on the same day
            // overwrites that day's file.
            File file = new File(dir, (backup ? "zk_backup_" : "zk_report_") + day + ".xlsx");
            FileOutputStream out = new FileOutputStream(file);
            // The stream is closed in finally, even when the write fails.
            try {
                out.write(bytes);
                out.flush();
            } finally {
                out.close();
            }
            return file;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Returns an empty list for null records. The day must be non-null, since it is compared with
     * day.equals.
     */
    public static List filterRecordsForDay(List records, String day, Context context) {
        List out = new ArrayList();
        if (records == null) {
            return out;
        }
        // نطبق التعديلات على نسخة عشان القايمة الأصلية ماتتغيرش.
        List corrected = new ArrayList();
        for (Object o : records) {
            corrected.add(copyRecord((DeviceSession.AttendanceRecord) o));
        }
        PunchCorrections.applyCorrections(context, corrected);
        for (Object o : corrected) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            if (!day.equals(record.date)) {
                continue;
            }
            AttendanceUtils.PunchRecord item = new AttendanceUtils.PunchRecord();
            item.employeeId = record.userId;
            // Names come from PeopleStore only, with null as the fallback passed to resolveName.
            item.employeeName = PeopleStore.resolveName(context, item.employeeId, null);
            item.date = record.date;
            item.time = record.time;
            item.index = record.status;
            out.add(item);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // إشعارات
    // ------------------------------------------------------------------

    public static void notifyReport(Context context, String title, String summary, File file) {
        // The report obeys the "daily" toggle, but the backup notification below has no toggle
        // check.
        if (!NotificationHelper.isEnabled(context, "daily")) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The absolute path travels as an extra so MainActivity can open or share the file when
        // the notification is tapped.
        if (file != null) {
            intent.putExtra("report_file", file.getAbsolutePath());
        }
        // Each notification type uses its own request code (21, 22, 23); with FLAG_UPDATE_CURRENT,
        // a shared code would let one type's extras overwrite another's, since extras are ignored
        // when PendingIntents are matched.
        PendingIntent pending = PendingIntent.getActivity(
                context, 21, intent, PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlags());
        // Report, backup and alerts post under separate ids (1101, 1102, 1103), so each type
        // replaces only its own previous notification.
        postNotification(context, "zk_report", 1101, title,
                summary + "\nدوس عشان تبعته واتساب أو تحفظه.", pending);
    }

    public static void notifyBackup(Context context, String title, File file) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (file != null) {
            intent.putExtra("backup_file", file.getAbsolutePath());
        }
        PendingIntent pending = PendingIntent.getActivity(
                context, 22, intent, PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlags());
        postNotification(context, "zk_report", 1102, title,
                "نسخة كاملة من السجل محفوظة على التليفون. دوس عشان تبعتها لنفسك على واتساب.",
                pending);
    }

    /**
     * Device alerts obey the "device" toggle and then share the alert id used by the record and
     * scanner checks.
     */
    public static void notifyDeviceAlert(Context context, String title, String body) {
        if (!NotificationHelper.isEnabled(context, "device")) {
            return;
        }
        showAlert(context, title, body);
    }

    /**
     * Tapping only opens MainActivity; unlike the report and backup notifications, no file path is
     * attached.
     */
    public static void showAlert(Context context, String title, String body) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlags());
        postNotification(context, "zk_report", 1103, title, body, pending);
    }

    public static void postNotification(Context context,
                                         String channelId,
                                         int id,
                                         String title,
                                         String body,
                                         PendingIntent pending) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // On API 26 and later a notification needs a channel. Creating one that already exists
            // only updates its name and description, so doing it on every post is harmless.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "تقارير وتنبيهات", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("التقرير اليومى وتنبيهات البصمات الغريبة");
                manager.createNotificationChannel(channel);
            }

            // Before API 26, the builder takes no channel id.
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            // BigTextStyle lets the multi-line bodies built above be shown in full when the
            // notification is expanded.
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pending);
            // Posting again with the same id replaces the earlier notification of that id.
            manager.notify(id, builder.build());
        } catch (Throwable error) {
            // أي خطأ في الإشعار بيتبلع عشان مايقعش التطبيق.
        }
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; adding it there sets mutability explicitly, which newer
     * Android versions require for PendingIntents.
     */
    public static int getPendingIntentFlags() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    public static String resolveEmployeeName(Context context,
                                              Map nameMap,
                                              DeviceSession.AttendanceRecord record) {
        // Lookup order is nameMap by userId, then nameMap by the uid as a string, then
        // PeopleStore. An empty name found by userId skips the uid lookup and goes straight to
        // PeopleStore.
        String name = nameMap == null ? null : (String) nameMap.get(record.userId);
        if (name == null && nameMap != null) {
            name = (String) nameMap.get(String.valueOf(record.uid));
        }
        if (name == null || name.length() == 0) {
            name = PeopleStore.resolveName(context, record.userId, null);
        }
        return name;
    }

    /**
     * Copies every field of the record so corrections can change the copy without changing the
     * source.
     */
    public static DeviceSession.AttendanceRecord copyRecord(DeviceSession.AttendanceRecord source) {
        DeviceSession.AttendanceRecord clone = new DeviceSession.AttendanceRecord();
        clone.userId = source.userId;
        clone.uid = source.uid;
        clone.date = source.date;
        clone.time = source.time;
        clone.weekday = source.weekday;
        clone.verifyMode = source.verifyMode;
        clone.status = source.status;
        clone.extra = source.extra;
        clone.epochSeconds = source.epochSeconds;
        return clone;
    }

    public static String todayDate() {
        // Locale.US keeps ASCII digits, so the result matches record dates exactly; the device's
        // default time zone decides which day it is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static int currentMinuteOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** يوم الأسبوع الحالي (0 = الأحد). */
    public static int todayDayOfWeek() {
        // Calendar counts Sunday as 1 to Saturday as 7, so subtracting 1 gives 0 to 6, the index
        // used with ShiftSettings.DAY_NAMES.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** يوم الأسبوع لأي تاريخ بصيغة yyyy-MM-dd، -1 لو فاسد. */
    public static int dayOfWeekOf(String date) {
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects impossible dates such as month 13. Those, and a null date,
            // end in the catch and return -1.
            format.setLenient(false);
            Date parsed = format.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(parsed);
            return cal.get(Calendar.DAY_OF_WEEK) - 1;
        } catch (Exception error) {
            return -1;
        }
    }
}
