/*
 * Builds one employee's attendance record from raw device punches and turns it into display text
 * and table rows. build picks the punches that belong to the employee by code or user id and drops
 * near-duplicate punches. It then sorts them newest first, gets per-day summaries from
 * AttendanceUtils and totals them, and fills the first-entry and last-exit fields. The display and
 * row methods only read the fields that build has filled. Several of them expect the punch list to
 * be newest first: the oldest punch is last and the newest is at index 0.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendanceRecord {
    public String code = "";
    public String name = "";
    public int userId = -1;
    public String privilege = "";
    public String jobTitle = "";
    public String department = "";
    public String phone = "";
    /**
     * True whenever build was given a fingerprint map, even if that map has no entry for this
     * user. fingerprintSummary and toSummaryRows use it to tell "not read from the device" apart
     * from "read, but none enrolled".
     */
    public boolean deviceRead;

    public final List fingerprintIds = new ArrayList();
    /**
     * After build, holds only this employee's punches, de-duplicated and ordered newest first.
     */
    public final List<DeviceSession.AttendanceRecord> punches = new ArrayList<DeviceSession.AttendanceRecord>();
    /**
     * Stays empty when build gets no shift config, so the three minute totals below stay at zero.
     */
    public final List<AttendanceUtils.DailySummary> dailySummaries = new ArrayList<AttendanceUtils.DailySummary>();

    public int presentDays;
    /**
     * Sum of each daily summary's totalDelayMinutes, formatted with AttendanceUtils.formatDuration
     * for display.
     */
    public int totalDuration;
    public int lateMinutes;
    public int overtimeMinutes;

    public String firstDate = "";
    public String firstTime = "";
    /**
     * Stays empty when the newest day has an odd punch count; lastExitText then shows a dash.
     */
    public String lastDate = "";
    public String lastTime = "";

    public final List<String> notes = new ArrayList<String>();
    public boolean included = true;
    /** True once the terminal's punch log was read, even when it held nothing for this person. */
    public boolean punchDataRead;

    public boolean hasPunches() {
        return !punches.isEmpty();
    }

    /**
     * Null code or name becomes an empty string. A null punch list gives a record with no punches
     * and zero totals. Fingerprint ids are copied and sorted only when the map is present and
     * userId is positive.
     */
    public static AttendanceRecord build(String code, String name, List punches, Map fingerprintsByUserId, int userId, AttendanceUtils.ShiftConfig config) {
        AttendanceRecord record = new AttendanceRecord();
        record.code = code == null ? "" : code;
        record.name = name == null ? "" : name;
        record.userId = userId;
        record.deviceRead = fingerprintsByUserId != null;
        if (fingerprintsByUserId != null && userId > 0) {
            List fingerprintIds = (List) fingerprintsByUserId.get(userId);
            if (fingerprintIds != null) {
                record.fingerprintIds.addAll(fingerprintIds);
                Collections.sort(record.fingerprintIds);
            }
        }
        if (punches != null) {
            for (Iterator iterator = punches.iterator(); iterator.hasNext(); ) {
                DeviceSession.AttendanceRecord punch = (DeviceSession.AttendanceRecord) iterator.next();
                if (matches(punch, record.code, userId)) record.punches.add(punch);
            }
        }
        // filterDuplicates leaves the punches ascending by date, time and verify mode. The sort
        // below is stable, so punches with equal epochSeconds keep that ascending order.
        filterDuplicates(record.punches);
        Collections.sort(record.punches, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                DeviceSession.AttendanceRecord first = (DeviceSession.AttendanceRecord) left;
                DeviceSession.AttendanceRecord second = (DeviceSession.AttendanceRecord) right;
                if (first.epochSeconds == second.epochSeconds) return 0;
                // Descending by epochSeconds: index 0 is the newest punch and the last index is
                // the oldest.
                return first.epochSeconds > second.epochSeconds ? -1 : 1;
            }
        });

        List punchRows = new ArrayList();
        for (Iterator iterator = record.punches.iterator(); iterator.hasNext(); ) {
            DeviceSession.AttendanceRecord punch = (DeviceSession.AttendanceRecord) iterator.next();
            AttendanceUtils.PunchRecord row = new AttendanceUtils.PunchRecord();
            row.employeeId = record.code;
            row.employeeName = record.name;
            row.date = punch.date;
            row.time = punch.time;
            // The punch's verify mode is passed to the summary builder as the row index.
            row.index = punch.verifyMode;
            punchRows.add(row);
        }
        if (config != null) {
            record.dailySummaries.addAll(AttendanceUtils.buildDailySummaries(punchRows, config));
            // Reverses whatever order buildDailySummaries returns for the newest-first rows.
            Collections.reverse(record.dailySummaries);
        }
        for (Iterator iterator = record.dailySummaries.iterator(); iterator.hasNext(); ) {
            AttendanceUtils.DailySummary summary = (AttendanceUtils.DailySummary) iterator.next();
            record.totalDuration += summary.totalDelayMinutes;
            record.lateMinutes += summary.lateMinutes;
            record.overtimeMinutes += summary.overtimeMinutes;
        }

        Set days = new LinkedHashSet();
        for (Iterator iterator = record.punches.iterator(); iterator.hasNext(); ) {
            DeviceSession.AttendanceRecord punch = (DeviceSession.AttendanceRecord) iterator.next();
            days.add(punch.date);
        }
        // Counts distinct date strings. Three punches on one date and one on another give 2.
        record.presentDays = days.size();

        if (!record.punches.isEmpty()) {
            // The last element is the oldest punch after the descending sort, so it gives the
            // first entry.
            DeviceSession.AttendanceRecord first = (DeviceSession.AttendanceRecord) record.punches.get(record.punches.size() - 1);
            record.firstDate = first.date;
            record.firstTime = first.time;

            // آخر خروج بيتسجّل بس لو عدد ضربات آخر يوم زوجي.
            String latestDate = ((DeviceSession.AttendanceRecord) record.punches.get(0)).date;
            // Example: four punches on the newest date set lastDate and lastTime from punches[0].
            // Three punches leave both empty.
            int latestDayCount = 0;
            for (Iterator iterator = record.punches.iterator(); iterator.hasNext(); ) {
                DeviceSession.AttendanceRecord punch = (DeviceSession.AttendanceRecord) iterator.next();
                if (latestDate.equals(punch.date)) latestDayCount++;
            }
            boolean completeLatestPair = latestDayCount % 2 == 0;
            if (completeLatestPair) {
                DeviceSession.AttendanceRecord latest = (DeviceSession.AttendanceRecord) record.punches.get(0);
                record.lastDate = latest.date;
                record.lastTime = latest.time;
            }
        }
        return record;
    }

    // بيشيل الضربات المكررة في نفس اليوم اللي بينها 3 ثواني أو أقل.
    public static void filterDuplicates(List punches) {
        // Lists with fewer than two punches are returned unchanged, without sorting.
        if (punches == null || punches.size() < 2) return;
        Collections.sort(punches, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                DeviceSession.AttendanceRecord first = (DeviceSession.AttendanceRecord) left;
                DeviceSession.AttendanceRecord second = (DeviceSession.AttendanceRecord) right;
                int result = first.date.compareTo(second.date);
                if (result != 0) return result;
                // Time strings are compared as text, which matches clock order for zero-padded
                // HH:MM:SS values.
                result = first.time.compareTo(second.time);
                if (result != 0) return result;
                return first.verifyMode - second.verifyMode;
            }
        });
        List filtered = new ArrayList();
        DeviceSession.AttendanceRecord previous = null;
        for (Iterator iterator = punches.iterator(); iterator.hasNext(); ) {
            DeviceSession.AttendanceRecord current = (DeviceSession.AttendanceRecord) iterator.next();
            int currentSeconds = parseTimeSeconds(current.time);
            // The comparison is against the last kept punch, not the last one seen, so a chain
            // does not collapse entirely. For 08:00:00, 08:00:02 and 08:00:04, the middle punch is
            // dropped, but 08:00:04 is four seconds after the kept 08:00:00 and stays.
            int previousSeconds = previous == null ? -100000 : parseTimeSeconds(previous.time);
            // Punches whose time fails to parse (the -100000 sentinel) are never dropped. Two
            // punches with the same time but different verify modes differ by 0 seconds, so the
            // later-sorted one is dropped.
            boolean sameDayClose = previous != null
                    && current.date.equals(previous.date)
                    && currentSeconds > -100000
                    && previousSeconds > -100000
                    && currentSeconds - previousSeconds >= 0
                    && currentSeconds - previousSeconds <= 3;
            if (!sameDayClose) {
                filtered.add(current);
                previous = current;
            }
        }
        // The caller's list is changed in place, so build's record.punches is filtered directly.
        punches.clear();
        punches.addAll(filtered);
    }

    // بيرجع -100000 لو الوقت مش صالح.
    public static int parseTimeSeconds(String value) {
        // "08:15" gives 29700 and "08:15:30" gives 29730. Parts after the third are ignored, and
        // hours are not range-checked, so "25:00" gives 90000.
        if (value == null) return -100000;
        String[] parts = value.split(":");
        if (parts.length < 2) return -100000;
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            int second = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
            return hour * 3600 + minute * 60 + second;
        } catch (NumberFormatException e) {
            return -100000;
        }
    }

    /**
     * Counts the position from the list's end. With five punches, index 4 gives 0 (true) and index
     * 3 gives 1 (false).
     */
    public static boolean isEvenFromEnd(List punches, int index) {
        if (punches == null) return false;
        int fromEnd = punches.size() - 1 - index;
        return fromEnd % 2 == 0;
    }

    /**
     * There are three ways to match: the code equals the punch's userId string; the punch uid
     * equals a positive userId; or the punch uid written in decimal equals the code. So code "12"
     * matches uid 12 even when userId is -1.
     */
    public static boolean matches(DeviceSession.AttendanceRecord punch, String code, int userId) {
        if (punch == null) return false;
        if (code != null && code.length() > 0 && code.equals(punch.userId)) return true;
        if (userId > 0 && punch.uid == userId) return true;
        return punch.uid > 0 && String.valueOf(punch.uid).equals(code);
    }

    /**
     * Returns one of three states: not read, read with none enrolled, or the sorted ids joined
     * with an Arabic comma.
     */
    public String fingerprintSummary() {
        if (!deviceRead) return "مش مقروء من الجهاز";
        if (fingerprintIds.isEmpty()) return "مفيش بصمة مسجّلة على الجهاز للكود ده";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fingerprintIds.size(); i++) {
            if (i > 0) result.append("، ");
            result.append(fingerprintIds.get(i));
        }
        return result.toString();
    }

    /**
     * Shows oldest date → newest date, or a single date when all punches fall on the same day.
     */
    public String periodLabel() {
        if (!hasPunches()) return "مفيش بصمات";
        String firstDate = ((DeviceSession.AttendanceRecord) punches.get(punches.size() - 1)).date;
        String lastDate = ((DeviceSession.AttendanceRecord) punches.get(0)).date;
        if (firstDate.equals(lastDate)) return firstDate;
        return firstDate + " → " + lastDate;
    }

    /**
     * Late and overtime are shown as raw minute counts, while the duration goes through
     * formatDuration.
     */
    public String summaryText() {
        return "أيام الحضور: " + presentDays
                + " · مجموع الساعات: " + AttendanceUtils.formatDuration(totalDuration)
                + " · تأخير: " + lateMinutes + " دقيقة"
                + " · إضافى: " + overtimeMinutes + " دقيقة";
    }

    public String displayTitle() {
        return name.length() == 0 ? "كود " + code : name + " · كود " + code;
    }

    public String firstEntryText() {
        if (firstTime.length() == 0) return "—";
        return firstDate + " " + firstTime;
    }

    public String lastExitText() {
        if (lastTime.length() == 0) return "—";
        return lastDate + " " + lastTime;
    }

    /**
     * Produces two-column label/value rows matching SUMMARY_HEADERS, in a fixed order. Each note
     * adds its own row, and the export date is always the last row.
     */
    public List toSummaryRows(String exportDate) {
        List rows = new ArrayList();
        addRow(rows, "الاسم", name);
        addRow(rows, "الكود", code);
        addRow(rows, "الوظيفة", jobTitle);
        addRow(rows, "القسم", department);
        addRow(rows, "التليفون", phone);
        addRow(rows, "الصلاحية", privilege);
        // When read, shows the fingerprint count followed by the id list in parentheses, for
        // example "2 (1، 3)".
        addRow(rows, "البصمات المسجّلة", deviceRead
                ? (fingerprintIds.isEmpty() ? "مفيش" : String.valueOf(fingerprintIds.size()) + " (" + fingerprintSummary() + ")")
                : "مش مقروءة من الجهاز");
        addRow(rows, "أيام الحضور", String.valueOf(presentDays));
        addRow(rows, "عدد الضربات", String.valueOf(punches.size()));
        addRow(rows, "أول دخول", firstEntryText());
        addRow(rows, "آخر خروج", lastExitText());
        addRow(rows, "مجموع الساعات", AttendanceUtils.formatDuration(totalDuration));
        addRow(rows, "مجموع التأخير", lateMinutes + " دقيقة");
        addRow(rows, "مجموع الإضافى", overtimeMinutes + " دقيقة");
        addRow(rows, "الفترة", periodLabel());
        for (Iterator iterator = notes.iterator(); iterator.hasNext(); ) {
            String note = (String) iterator.next();
            addRow(rows, "ملاحظة", note);
        }
        addRow(rows, "تاريخ التصدير", exportDate);
        return rows;
    }

    /**
     * Produces one five-column row per punch, newest first, matching EXPORT_HEADERS. The verify
     * mode fills the type column through statusLabel, and status fills the source column through
     * modeOrDash.
     */
    public List toExportRows() {
        List rows = new ArrayList();
        for (Iterator iterator = punches.iterator(); iterator.hasNext(); ) {
            DeviceSession.AttendanceRecord punch = (DeviceSession.AttendanceRecord) iterator.next();
            rows.add(new String[]{punch.date, punch.weekday, punch.time,
                    AttendanceSync.statusLabel(punch.verifyMode), modeOrDash(punch.status)});
        }
        return rows;
    }

    public static void addRow(List rows, String label, String value) {
        // A null value is stored as an empty string so table writers never see null cells.
        rows.add(new String[]{label, value == null ? "" : value});
    }

    public static String modeOrDash(int value) {
        // A negative status shows a dash instead of being passed to modeLabel.
        return value < 0 ? "—" : AttendanceSync.modeLabel(value);
    }

    public static final String[] SUMMARY_HEADERS = new String[]{"البيان", "القيمة"};
    public static final String[] EXPORT_HEADERS = new String[]{"التاريخ", "اليوم", "الوقت", "النوع", "المصدر"};
}
