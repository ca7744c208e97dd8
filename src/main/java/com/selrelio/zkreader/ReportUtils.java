/*
 * Turns raw punch records into per-day summaries for one month and into a list of exit events for
 * odd punch counts. Both builders first drop near-duplicate punches through
 * AttendanceUtils.filterDuplicatePunches using cfg.minGapMinutes. They then bucket the records by
 * date and, within a date, by employee id using the groupBy helpers, whose insertion-ordered maps
 * keep records in filtered order. Dates are compared as strings, so month, today and until must
 * use the same zero-padded year-month-day form as the records.
 */
package com.selrelio.zkreader;

import com.selrelio.zkreader.AttendanceUtils.PunchRecord;
import com.selrelio.zkreader.AttendanceUtils.ShiftConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** ملخصات تقارير الحضور والانصراف من السجلات الخام. */
public abstract class ReportUtils {

    /**
     * One row of the monthly report: total is the day's punch count, slotCount the number of
     * distinct employee ids that punched, and dateMillis holds whatever DeviceSession.weekdayName
     * returns for that day.
     */
    public static class DaySummary {
        public String date = "";
        public String dateMillis = "";
        public int total, slotCount, lateCount, missingCount, oddCount;
        public String firstTime = "", lastTime = "";
        public boolean isFuture;
    }

    public static class ExitEvent {
        public String date = "";
        public String key = "";
        public String name = "";
        public String label = "";
        public int count;

        /**
         * Returns the key alone when name is null or empty; otherwise it returns name, a middle
         * dot and key, so name "N" with key "17" gives "N · 17".
         */
        public String displayName() {
            return (name == null || name.length() == 0) ? key : name + " · " + key;
        }
    }

    /**
     * Produces one DaySummary per calendar day of month, which is read as yyyy-MM. Returns an
     * empty list when month is null, shorter than seven characters, or not numeric at positions
     * 0-3 and 5-6. cfg must be non-null because its fields are read before any day is built.
     */
    public static List buildMonthDays(String month, List punches, List employees,
                                      ShiftConfig cfg, String today) {
        List out = new ArrayList();
        if (month == null || month.length() < 7) return out;
        int year, mon;
        try {
            year = Integer.parseInt(month.substring(0, 4));
            mon = Integer.parseInt(month.substring(5, 7));
        } catch (NumberFormatException e) { return out; }

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so mon 2 becomes 1 here, and getActualMaximum then
        // yields 28 or 29 depending on the year.
        cal.set(year, mon - 1, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int employeeCount = (employees == null) ? 0 : employees.size();

        List filtered = AttendanceUtils.filterDuplicatePunches(punches, cfg.minGapMinutes);
        Map byDate = groupByDate(filtered);

        for (int day = 1; day <= daysInMonth; day++) {
            // Day keys are month plus a two-digit day, so day 5 gives month + "-05"; they must
            // match record.date or byDate lookups miss.
            String date = String.format(Locale.US, "%s-%02d", month, day);
            DaySummary item = new DaySummary();
            item.date = date;
            item.dateMillis = DeviceSession.weekdayName(year, mon, day);
            // Lexicographic comparison: days after today are flagged, but today itself is not.
            item.isFuture = today != null && date.compareTo(today) > 0;

            List dayPunches = (List) byDate.get(date);
            Map byPerson = groupByKey(dayPunches);
            item.slotCount = byPerson.size();
            item.total = (dayPunches == null) ? 0 : dayPunches.size();
            // First and last times follow the list order returned by filterDuplicatePunches, not a
            // sort by time.
            if (dayPunches != null && !dayPunches.isEmpty()) {
                item.firstTime = ((PunchRecord) dayPunches.get(0)).time;
                item.lastTime = ((PunchRecord) dayPunches.get(dayPunches.size() - 1)).time;
            }

            Iterator it = byPerson.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                List personPunches = (List) e.getValue();
                if (personPunches.isEmpty()) continue;
                PunchRecord first = (PunchRecord) personPunches.get(0);
                // A person whose first punch has index 1, 2 or 5 counts once as odd and is left
                // out of the late check.
                if (isClosedStatus(first)) { item.oddCount++; continue; }

                // With startMinutes 480 and graceMinutes 10, a first punch at 495 gives offset 15
                // and counts as late, while 485 gives 5 and does not.
                int offset = minutesOffset(first.getTimeMinutes(), cfg);
                if (offset > cfg.graceMinutes) item.lateCount++;
                // Each person adds at most one to oddCount, either here or through the
                // closed-status branch above.
                if (personPunches.size() % 2 == 1) item.oddCount++;
            }
            // Counts employees with no punch that day. It is clamped at zero because slotCount
            // includes any id that punched, even one outside employees, and it is forced to zero
            // for future days.
            item.missingCount = item.isFuture ? 0 : Math.max(0, employeeCount - item.slotCount);
            out.add(item);
        }
        return out;
    }

    /**
     * Lists one ExitEvent per employee per date whose filtered punch count is odd, newest date
     * first. The month filter applies only when month has at least seven characters, and until is
     * inclusive.
     */
    public static List buildExitList(String month, List punches, Map names, ShiftConfig cfg, String until) {
        List out = new ArrayList();
        List filtered = AttendanceUtils.filterDuplicatePunches(punches, cfg.minGapMinutes);
        Map byDate = groupByDate(filtered);
        List dates = new ArrayList(byDate.keySet());
        // A string sort of zero-padded date keys is chronological, and the loop below walks it
        // backwards.
        Collections.sort(dates);
        for (int i = dates.size() - 1; i >= 0; i--) {
            String date = (String) dates.get(i);
            if (month != null && month.length() >= 7 && !date.startsWith(month)) continue;
            if (until != null && date.compareTo(until) > 0) continue;
            Map byPerson = groupByKey((List) byDate.get(date));
            Iterator it = byPerson.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                List records = (List) e.getValue();
                if (records.isEmpty()) continue;
                // An id missing from names yields null, which createExitEvent turns into an empty
                // name.
                String name = (names == null) ? null : (String) names.get(e.getKey());
                if (records.size() % 2 == 1) {
                    // count carries the number of punches, so three punches give count 3.
                    out.add(createExitEvent(date, (String) e.getKey(), name, "خروج", records.size()));
                }
            }
        }
        return out;
    }

    // فرق الدقائق عن بداية الدوام، ضمن المدى [-720, 720)
    public static int minutesOffset(int time, ShiftConfig cfg) {
        // Adding 2160 keeps the dividend positive before the modulo. With start 1380 and time 30,
        // (30-1380+2160)%1440-720 = 90, so a punch after midnight lands 90 minutes after a
        // late-evening start.
        return (time - cfg.startMinutes + 2160) % 1440 - 720;
    }

    /**
     * True only for a non-null record whose index is 1, 2 or 5; buildMonthDays uses it to set a
     * person aside as odd.
     */
    public static boolean isClosedStatus(PunchRecord record) {
        return record != null && (record.index == 1 || record.index == 2 || record.index == 5);
    }

    public static ExitEvent createExitEvent(String date, String key, String name, String label, int count) {
        ExitEvent item = new ExitEvent();
        item.date = date;
        item.key = key;
        item.name = (name == null) ? "" : name;
        item.label = label;
        item.count = count;
        return item;
    }

    /**
     * Buckets records by record.date, keeping first-seen date order and input order within each
     * bucket; null input gives an empty map.
     */
    public static Map groupByDate(List punches) {
        Map map = new LinkedHashMap();
        if (punches == null) return map;
        Iterator it = punches.iterator();
        while (it.hasNext()) {
            PunchRecord record = (PunchRecord) it.next();
            List list = (List) map.get(record.date);
            if (list == null) { list = new ArrayList(); map.put(record.date, list); }
            list.add(record);
        }
        return map;
    }

    /**
     * Same bucketing as groupByDate, but keyed by employeeId.
     */
    public static Map groupByKey(List punches) {
        Map map = new LinkedHashMap();
        if (punches == null) return map;
        Iterator it = punches.iterator();
        while (it.hasNext()) {
            PunchRecord record = (PunchRecord) it.next();
            List list = (List) map.get(record.employeeId);
            if (list == null) { list = new ArrayList(); map.put(record.employeeId, list); }
            list.add(record);
        }
        return map;
    }
}
