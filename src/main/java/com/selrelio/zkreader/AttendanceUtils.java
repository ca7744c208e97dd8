/*
 * Turns raw clock punch records into attendance reports: filterDuplicatePunches drops near-repeat
 * punches per employee and day, buildDailySummaries pairs each employee-day's punches into in/out
 * spans with lateness and overtime, and buildPeriodSummary sorts the employees of one date into
 * inside, out or not yet arrived. Times are minutes since midnight read from "HH:mm" strings, and
 * offsets from the shift start go through minutesFromShiftStart, which treats a ShiftConfig whose
 * end is not after its start as an overnight shift. For such shifts, moveOvernightShifts and the
 * previous-date lookup let punches after midnight count toward the day the shift began. The nested
 * classes are mutable holders that the builders fill in.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AttendanceUtils {

    public static int shiftOffset(int totalMinutes, ShiftConfig shift) {
        return minutesFromShiftStart(totalMinutes, shift);
    }

    /**
     * Counts distinct employee ids that punched on selectedDate after duplicate filtering and are
     * not the first column of any exemptList row; a null source or null selectedDate gives 0.
     */
    public static int countMissingEmployees(List<PunchRecord> source, List<String[]> exemptList,
                                            String selectedDate, int minGapMinutes) {
        if (source == null) return 0;
        Set<String> exemptIds = new HashSet<>();
        if (exemptList != null) {
            for (String[] row : exemptList) {
                if (row != null && row.length > 0 && row[0] != null) exemptIds.add(row[0]);
            }
        }
        Set<String> missingIds = new HashSet<>();
        for (PunchRecord record : filterDuplicatePunches(source, minGapMinutes)) {
            if (record == null || selectedDate == null || !selectedDate.equals(record.date)) continue;
            if (exemptIds.contains(record.employeeId)) continue;
            missingIds.add(record.employeeId);
        }
        return missingIds.size();
    }

    /**
     * Groups by employee and date, keeps a punch only if it is at least the gap after the last
     * kept punch of its bucket, then sorts everything by date, time and id. With a gap of 2,
     * punches at 08:00, 08:01 and 08:03 keep 08:00 and 08:03, because 08:03 is measured from the
     * kept 08:00, not from the dropped 08:01.
     */
    public static List<PunchRecord> filterDuplicatePunches(List<PunchRecord> source, int minGapMinutes) {
        List<PunchRecord> result = new ArrayList<>();
        if (source == null || source.isEmpty()) return result;

        Map<String, List<PunchRecord>> grouped = new LinkedHashMap<>();
        for (PunchRecord record : source) {
            String key = record.employeeId + "|" + record.date;
            List<PunchRecord> bucket = grouped.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                grouped.put(key, bucket);
            }
            bucket.add(record);
        }

        // A zero or negative gap keeps every punch, since sorted buckets never give a negative
        // difference.
        int gap = minGapMinutes <= 0 ? 0 : minGapMinutes;
        for (List<PunchRecord> bucket : grouped.values()) {
            Collections.sort(bucket, byTimeOfDay());
            // Far below any real minute count, so the first punch of each bucket always passes the
            // gap test.
            int lastKeptMinutes = -100000;
            for (PunchRecord record : bucket) {
                int minutes = record.getTimeMinutes();
                if (minutes - lastKeptMinutes < gap) continue;
                result.add(record);
                lastKeptMinutes = minutes;
            }
        }

        Collections.sort(result, new Comparator<PunchRecord>() {
            @Override
            public int compare(PunchRecord a, PunchRecord b) {
                int dateCompare = a.date.compareTo(b.date);
                if (dateCompare != 0) return dateCompare;
                int timeCompare = a.getTimeMinutes() - b.getTimeMinutes();
                if (timeCompare != 0) return timeCompare;
                return a.employeeId.compareTo(b.employeeId);
            }
        });
        return result;
    }

    public static List<DailySummary> buildDailySummaries(List<PunchRecord> rawPunches, ShiftConfig shift) {
        List<DailySummary> summaries = new ArrayList<>();
        Map<String, DailySummary> byKey = new LinkedHashMap<>();
        // Duplicates are removed before grouping, so every bucket starts with at least one punch
        // and list.get(0) below cannot fail.
        List<PunchRecord> punches = filterDuplicatePunches(rawPunches, shift.minGapMinutes);
        Map<String, List<PunchRecord>> grouped = new LinkedHashMap<>();
        for (PunchRecord punch : punches) {
            String key = punch.employeeId + "|" + punch.date;
            List<PunchRecord> bucket = grouped.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                grouped.put(key, bucket);
            }
            bucket.add(punch);
        }

        if (shift.endMinutes <= shift.startMinutes) {
            // Must run before the per-day loop, since it moves early-morning punches into the
            // previous day's bucket and drops buckets it empties.
            moveOvernightShifts(grouped, shift);
        }
        for (Map.Entry<String, List<PunchRecord>> entry : grouped.entrySet()) {
            List<PunchRecord> list = entry.getValue();
            // Sorting by shift offset rather than clock time keeps an overnight shift's
            // after-midnight punches after its evening ones.
            Collections.sort(list, byShiftOffset(shift));
            PunchRecord first = list.get(0);
            PunchRecord last = list.get(list.size() - 1);

            DailySummary summary = new DailySummary();
            summary.employeeId = first.employeeId;
            summary.employeeName = first.employeeName;
            summary.date = first.date;
            summary.punchCount = list.size();
            summary.firstPunchTime = first.time.length() >= 5 ? first.time.substring(0, 5) : first.time;

            int delay = 0;
            // Adds up the spans of consecutive pairs (1st to 2nd, 3rd to 4th, ...); punches 09:00,
            // 12:00, 13:00, 17:00 give 180 + 240 = 420. A pair crossing midnight, 22:00 to 02:00,
            // gives -1200, which normalizeMinutes turns into 240.
            for (int i = 0; i + 1 < list.size(); i += 2) {
                delay += normalizeMinutes(list.get(i + 1).getTimeMinutes() - list.get(i).getTimeMinutes());
            }
            summary.totalDelayMinutes = delay;
            summary.pairCount = list.size() / 2;

            // An odd count leaves the last punch without a partner; it is kept as the unpaired
            // time and no checkout is set.
            if (list.size() % 2 == 1) {
                summary.unpairedTime = truncateTime(last.time);
            }
            if (list.size() > 1 && list.size() % 2 == 0) {
                summary.checkOutTime = last.time.length() >= 5 ? last.time.substring(0, 5) : last.time;
            }

            // With a 09:00 start and 15 grace minutes, a first punch at 09:20 gives 20 - 15 = 5;
            // an early arrival has a negative offset and clamps to 0.
            summary.lateMinutes = Math.max(0,
                    minutesFromShiftStart(first.getTimeMinutes(), shift) - shift.graceMinutes);

            // checkOutTime stays empty unless the count is even and above one, so overtime and
            // leftEarly are only set for fully paired days.
            if (summary.checkOutTime.length() > 0) {
                int shiftDuration = shift.getEndMinutes() - shift.startMinutes;
                int worked = minutesFromShiftStart(last.getTimeMinutes(), shift);
                // For an overnight 22:00 to 06:00 shift the duration is 1800 - 1320 = 480; a last
                // punch at 07:00 has offset 540, giving 60 minutes of overtime.
                summary.overtimeMinutes = Math.max(0, worked - shiftDuration);
                summary.leftEarly = worked < shiftDuration;
            }

            // An odd punch count takes the first label whatever the lateness; otherwise positive
            // lateness takes the second and the rest the third.
            if (list.size() % 2 == 1) {
                summary.status = "ناقص بصمة";
            } else if (summary.lateMinutes > 0) {
                summary.status = "متأخر";
            } else {
                summary.status = "حاضر";
            }
            byKey.put(entry.getKey(), summary);
            summaries.add(summary);
        }

        // Dates in the yyyy-MM-dd form that nextDate builds compare as strings in calendar order.
        Collections.sort(summaries, new Comparator<DailySummary>() {
            @Override
            public int compare(DailySummary first, DailySummary second) {
                int dateCompare = first.date.compareTo(second.date);
                if (dateCompare != 0) return dateCompare;
                return first.employeeName.compareTo(second.employeeName);
            }
        });
        return summaries;
    }

    /**
     * Changes the grouped map in place: for each employee, when two buckets fall on consecutive
     * dates and the first has an odd punch count, the later day's punches before one hour ahead of
     * shift start move to the earlier bucket.
     */
    public static void moveOvernightShifts(Map<String, List<PunchRecord>> grouped, ShiftConfig shift) {
        Map<String, List<String>> datesByEmployee = new LinkedHashMap<>();
        for (Map.Entry<String, List<PunchRecord>> entry : grouped.entrySet()) {
            List<PunchRecord> bucket = entry.getValue();
            if (bucket.isEmpty()) continue;
            // Every punch in a bucket shares the employee and date of its key, so the first punch
            // stands for the bucket.
            String employeeId = bucket.get(0).employeeId;
            String date = bucket.get(0).date;
            List<String> dates = datesByEmployee.get(employeeId);
            if (dates == null) {
                dates = new ArrayList<>();
                datesByEmployee.put(employeeId, dates);
            }
            dates.add(date);
        }

        for (Map.Entry<String, List<String>> entry : datesByEmployee.entrySet()) {
            String employeeId = entry.getKey();
            List<String> dates = entry.getValue();
            Collections.sort(dates);
            for (int i = 0; i + 1 < dates.size(); i++) {
                String firstDate = dates.get(i);
                String nextDate = dates.get(i + 1);
                if (!nextDate(firstDate).equals(nextDate)) continue;
                List<PunchRecord> first = grouped.get(employeeId + "|" + firstDate);
                List<PunchRecord> next = grouped.get(employeeId + "|" + nextDate);
                // A bucket emptied and removed in the step before comes back as null here, so that
                // date is skipped as a first day.
                if (first == null || next == null || first.isEmpty()) continue;
                Collections.sort(first, byShiftOffset(shift));
                // An even count means the earlier day's shift already closed, so nothing is
                // borrowed.
                if (first.size() % 2 == 0) continue;

                // An open day takes the next day's punches made before the shift start minus an hour
                Collections.sort(next, byShiftOffset(shift));
                // For a 22:00 start the cutoff is 21:00 (1260), so a 06:05 punch (365) on the next
                // day moves; with a start before 01:00 the cutoff is negative and nothing moves.
                int earlyMorningCutoff = shift.startMinutes - 60;
                List<PunchRecord> moved = new ArrayList<>();
                for (PunchRecord punch : next) {
                    if (punch.getTimeMinutes() < earlyMorningCutoff) moved.add(punch);
                }
                if (moved.isEmpty()) continue;

                // Moved punches keep their own date field; buildDailySummaries sorts the bucket
                // again by shift offset, so their place at the end of the list does not matter.
                first.addAll(moved);
                next.removeAll(moved);
                if (next.isEmpty()) grouped.remove(employeeId + "|" + nextDate);
            }
        }
    }

    /**
     * Reads the year, month and day from fixed positions of a yyyy-MM-dd string and steps back one
     * day through Calendar, which rolls over month and year ends. Any failure, including a null or
     * short string, returns the input unchanged.
     */
    public static String previousDate(String value) {
        try {
            int year = Integer.parseInt(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(5, 7));
            int day = Integer.parseInt(value.substring(8, 10));
            Calendar calendar = Calendar.getInstance();
            // Clearing first removes the current time of day and other fields, so only the parsed
            // date is set.
            calendar.clear();
            calendar.set(year, month - 1, day);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            return String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception error) {
            return value;
        }
    }

    /**
     * Same parsing as previousDate, one day forward; bad input comes back unchanged, so the
     * equality test in moveOvernightShifts fails for it.
     */
    public static String nextDate(String value) {
        try {
            int year = Integer.parseInt(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(5, 7));
            int day = Integer.parseInt(value.substring(8, 10));
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception error) {
            return value;
        }
    }

    /**
     * Rows of allEmployees hold an id in the first column and an optional name in the second. Each
     * punching or listed employee ends up in exactly one of the inside, out or not-came lists, and
     * late ones also go in lateEntries.
     */
    public static PeriodSummary buildPeriodSummary(List<PunchRecord> rawPunches,
                                                   List<String[]> allEmployees,
                                                   ShiftConfig shift,
                                                   String selectedDate,
                                                   int nowMinutes) {
        PeriodSummary summary = new PeriodSummary();
        List<PunchRecord> punches = filterDuplicatePunches(rawPunches, shift.minGapMinutes);

        Map<String, List<PunchRecord>> byEmployee = new LinkedHashMap<>();
        Map<String, String> namesFromPunches = new HashMap<>();
        for (PunchRecord record : punches) {
            if (!record.date.equals(selectedDate)) continue;
            List<PunchRecord> bucket = byEmployee.get(record.employeeId);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byEmployee.put(record.employeeId, bucket);
            }
            bucket.add(record);
            if (record.employeeName != null && record.employeeName.length() > 0) {
                namesFromPunches.put(record.employeeId, record.employeeName);
            }
        }

        // Only overnight shifts look at the previous date, so someone who clocked in last night
        // and has no punch yet today can still show as inside.
        Map<String, List<PunchRecord>> previousNightPunches = new LinkedHashMap<>();
        if (shift.endMinutes <= shift.startMinutes) {
            String previousDate = previousDate(selectedDate);
            for (PunchRecord record : punches) {
                if (!record.date.equals(previousDate)) continue;
                List<PunchRecord> bucket = previousNightPunches.get(record.employeeId);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    previousNightPunches.put(record.employeeId, bucket);
                }
                bucket.add(record);
            }
        }

        List<String[]> exemptList = allEmployees;
        if (exemptList == null) exemptList = new ArrayList<>();

        Set<String> exemptIds = new HashSet<>();
        for (String[] row : exemptList) {
            if (row != null && row.length > 0 && row[0] != null) exemptIds.add(row[0]);
        }

        for (String[] row : exemptList) {
            // A name from the employee list replaces the one taken from the punches.
            if (row == null || row.length < 2 || row[1] == null || row[1].length() <= 0) continue;
            namesFromPunches.put(row[0], row[1]);
        }

        // Adds an empty bucket for each listed employee with no punch on the selected date, which
        // sends them down the not-came path below.
        for (String[] row : exemptList) {
            if (row == null || row.length < 1) continue;
            String id = row[0];
            if (!byEmployee.containsKey(id)) {
                byEmployee.put(id, new ArrayList<PunchRecord>());
            }
        }

        for (Map.Entry<String, List<PunchRecord>> entry : byEmployee.entrySet()) {
            String id = entry.getKey();
            List<PunchRecord> list = entry.getValue();
            EmployeeStatus status = new EmployeeStatus();
            status.employeeId = id;
            String name = namesFromPunches.get(id);
            status.employeeName = name != null ? name : "";

            if (list.isEmpty()) {
                List<PunchRecord> previousList = previousNightPunches.get(id);
                // Only while now is before the shift end does a previous-night punch count; the
                // carry-over also needs an odd count and a last punch no more than an hour before
                // shift start.
                if (previousList != null && !previousList.isEmpty() && nowMinutes < shift.endMinutes) {
                    Collections.sort(previousList, byShiftOffset(shift));
                    PunchRecord lastPrevious = previousList.get(previousList.size() - 1);
                    int startOffset = minutesFromShiftStart(lastPrevious.getTimeMinutes(), shift);
                    // For a 22:00 to 06:00 shift with a last punch at 22:10, startOffset is 10; at
                    // 02:00, nowOffset is (120 - 1320 + 2160) % 1440 - 720 = 240, so insideMinutes
                    // is 230 and lateness 10 - 15 clamps to 0.
                    int nowOffset = minutesFromShiftStart(nowMinutes, shift);
                    if (previousList.size() % 2 == 1 && startOffset > -60 && nowOffset >= startOffset) {
                        status.status = "inside";
                        status.checkTime = truncateTime(lastPrevious.time);
                        status.insideMinutes = Math.max(0, nowOffset - startOffset);
                        status.lateMinutes = Math.max(0, startOffset - shift.graceMinutes);
                        if (status.lateMinutes > 0) {
                            summary.lateArrivalCount++;
                            summary.lateEntries.add(status);
                        }
                        summary.insideCount++;
                        summary.insideEntries.add(status);
                        continue;
                    }
                }
                status.status = "notCame";
                // Lateness here counts from shift start to now: with a 09:00 start at 10:00 it is
                // 60 - 15 = 45.
                status.lateMinutes = Math.max(0, minutesFromShiftStart(nowMinutes, shift) - shift.graceMinutes);
                summary.notCameCount++;
                summary.notCameEntries.add(status);
                continue;
            }

            Collections.sort(list, byShiftOffset(shift));
            PunchRecord last = list.get(list.size() - 1);
            status.lateMinutes = Math.max(0,
                    minutesFromShiftStart(list.get(0).getTimeMinutes(), shift) - shift.graceMinutes);
            if (status.lateMinutes > 0) {
                summary.lateArrivalCount++;
                summary.lateEntries.add(status);
            }

            if (list.size() % 2 == 1) {
                status.status = "inside";
                status.checkTime = truncateTime(last.time);
                // Uses raw clock minutes, not shift offsets; a negative result clamps to 0.
                status.insideMinutes = Math.max(0, nowMinutes - last.getTimeMinutes());
                summary.insideCount++;
                summary.insideEntries.add(status);
            } else {
                status.status = "out";
                status.checkTime = truncateTime(last.time);
                summary.outCount++;
                summary.outEntries.add(status);
            }
        }

        // Every listed id has an entry, so exemptCount is the number of distinct listed ids, and
        // missingCount, the total minus that, counts employees who punched on the date but are in
        // no row of allEmployees.
        int exemptInsideOrOut = 0;
        for (EmployeeStatus status : summary.insideEntries) {
            if (exemptIds.contains(status.employeeId)) exemptInsideOrOut++;
        }
        for (EmployeeStatus status : summary.outEntries) {
            if (exemptIds.contains(status.employeeId)) exemptInsideOrOut++;
        }
        for (EmployeeStatus status : summary.notCameEntries) {
            if (exemptIds.contains(status.employeeId)) exemptInsideOrOut++;
        }
        summary.exemptCount = exemptInsideOrOut;
        summary.missingCount = summary.insideCount + summary.outCount + summary.notCameCount - exemptInsideOrOut;

        Collections.sort(summary.insideEntries, new Comparator<EmployeeStatus>() {
            @Override
            public int compare(EmployeeStatus first, EmployeeStatus second) {
                // checkTime is a truncated "HH:mm" string, so string order is clock order; a
                // carried-over 22:10 entry sorts after today's morning entries.
                return first.checkTime.compareTo(second.checkTime);
            }
        });

        return summary;
    }

    /**
     * Splits minutes into hours and remainder, dropping a zero part: 135 gives "2 س 15 د", 120
     * gives "2 س", and zero or negative gives a dash.
     */
    public static String formatDuration(int minutes) {
        if (minutes <= 0) return "—";
        int h = minutes / 60;
        int m = minutes % 60;
        if (h == 0) return m + " د";
        if (m == 0) return h + " س";
        return h + " س " + m + " د";
    }

    public static String truncateTime(String timeStr) {
        if (timeStr == null) return "";
        return timeStr.length() >= 5 ? timeStr.substring(0, 5) : timeStr;
    }

    /**
     * Expects two-digit hours and minutes at positions 0-1 and 3-4, so "08:30:15" gives 510; null,
     * short or non-numeric input gives 0, which reads as midnight.
     */
    public static int parseMinutes(String timeStr) {
        if (timeStr == null || timeStr.length() < 5) return 0;
        try {
            int hour = Integer.parseInt(timeStr.substring(0, 2));
            int minute = Integer.parseInt(timeStr.substring(3, 5));
            return hour * 60 + minute;
        } catch (Exception error) {
            return 0;
        }
    }

    public static String formatClock(int minutes) {
        // Wraps any value into 0 to 1439 before formatting: -30 gives "23:30" and 1500 gives
        // "01:00".
        int normalized = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", normalized / 60, normalized % 60);
    }

    public static Comparator<PunchRecord> byShiftOffset(final ShiftConfig shift) {
        return new Comparator<PunchRecord>() {
            @Override
            public int compare(PunchRecord first, PunchRecord second) {
                // Subtraction cannot overflow because offsets stay within a day or so.
                return shiftOffset(first.getTimeMinutes(), shift) - shiftOffset(second.getTimeMinutes(), shift);
            }
        };
    }

    /**
     * For a day shift returns the plain difference, negative before the start. For an overnight
     * shift folds it into -720 to 719: start 22:00, punch 21:40 gives (-20 + 2160) % 1440 - 720 =
     * -20, and punch 07:00 gives 540 rather than -900.
     */
    public static int minutesFromShiftStart(int totalMinutes, ShiftConfig shift) {
        int offset = totalMinutes - shift.startMinutes;
        if (shift.endMinutes <= shift.startMinutes) {
            // Overnight shift: fold the offset into a half-day window around the start
            int normalized = (offset + 2160) % 1440;
            return normalized - 720;
        }
        return offset;
    }

    public static Comparator<PunchRecord> byTimeOfDay() {
        return new Comparator<PunchRecord>() {
            @Override
            public int compare(PunchRecord first, PunchRecord second) {
                return first.getTimeMinutes() - second.getTimeMinutes();
            }
        };
    }

    /**
     * Adds one day to a negative span only once, which is enough for differences of two times
     * within one day.
     */
    public static int normalizeMinutes(int value) {
        return value < 0 ? value + 1440 : value;
    }

    /**
     * date and time keep their text form; getTimeMinutes parses time on each call.
     */
    public static class PunchRecord {
        public String employeeId = "";
        public String employeeName = "";
        public String date = "";
        public String time = "";
        public int index;

        public int getTimeMinutes() {
            return AttendanceUtils.parseMinutes(time);
        }
    }

    /**
     * All times are minutes since midnight; the defaults are 09:00 to 17:00 with 15 grace minutes
     * and a 2-minute duplicate gap. An end at or before the start marks an overnight shift
     * everywhere in this class.
     */
    public static class ShiftConfig {
        public int startMinutes = 9 * 60;
        public int endMinutes = 17 * 60;
        public int graceMinutes = 15;
        public int minGapMinutes = 2;
        public int workdayMask = 0x7F;

        /**
         * Bit n of workdayMask marks day n as a workday; 0x7F sets bits 0 to 6.
         */
        public boolean isWorkday(int dayOfWeek) {
            return (workdayMask & (1 << dayOfWeek)) != 0;
        }

        /**
         * Moves an overnight end into the next day, so end minus start is the shift length; an end
         * equal to the start gives 24 hours.
         */
        public int getEndMinutes() {
            return endMinutes > startMinutes ? endMinutes : endMinutes + 24 * 60;
        }
    }

    public static class DailySummary {
        public String employeeId = "";
        public String employeeName = "";
        public String date = "";
        public String firstPunchTime = "";
        public int punchCount;
        public int totalDelayMinutes;
        /**
         * The empty default is what marks a day without a checkout in the length test of
         * buildDailySummaries.
         */
        public String checkOutTime = "";
        public String unpairedTime = "";
        public String status = "";
        public int lateMinutes;
        public int overtimeMinutes;
        public boolean leftEarly;
        public int pairCount;

        public String getTotalDelayText() {
            return AttendanceUtils.formatDuration(totalDelayMinutes);
        }

        public String getLateText() {
            return lateMinutes > 0 ? String.valueOf(lateMinutes) : "—";
        }

        public String getOvertimeText() {
            return overtimeMinutes > 0 ? String.valueOf(overtimeMinutes) : "—";
        }
    }

    /**
     * The four count fields mirror the sizes of their lists, except exemptCount and missingCount,
     * which buildPeriodSummary derives at the end.
     */
    public static class PeriodSummary {
        public int insideCount;
        public int outCount;
        public int notCameCount;
        public int lateArrivalCount;
        public int exemptCount;
        public int missingCount;

        public List<EmployeeStatus> insideEntries = new ArrayList<>();
        public List<EmployeeStatus> outEntries = new ArrayList<>();
        public List<EmployeeStatus> lateEntries = new ArrayList<>();
        public List<EmployeeStatus> notCameEntries = new ArrayList<>();
    }

    /**
     * status holds "inside", "out" or "notCame", which getStatusText switches on.
     */
    public static class EmployeeStatus {
        public String employeeId = "";
        public String employeeName = "";
        public String status = "notCame";
        public String checkTime = "";
        public int lateMinutes;
        public int insideMinutes;

        public String getDisplayName() {
            if (employeeName != null && employeeName.length() > 0) {
                return employeeName + " · " + employeeId;
            }
            return employeeId;
        }

        /**
         * Inside entries show the check time and the formatted inside duration, out entries the
         * check time, and anything else the not-came text, with the late minutes added when
         * positive.
         */
        public String getStatusText() {
            if ("inside".equals(status)) {
                return "داخل من " + checkTime + " · " + AttendanceUtils.formatDuration(insideMinutes);
            }
            if ("out".equals(status)) {
                return "خرج " + checkTime;
            }
            if (lateMinutes > 0) {
                return "لسه ماجاش · متأخر " + lateMinutes + " دقيقة";
            }
            return "لسه ماجاش";
        }
    }
}
