/*
 * Clock times as minutes of the day, and punches grouped into one summary per person and day.
 * A ScheduleRow is one punch: subject is the person's id, room the name, section the date,
 * startTime the punch time and endTime its state. summarize turns rows into Summary objects,
 * each with the first and last punch of that person on that day.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class TimeSlots {

    public static class ScheduleRow {
        public String subject = "";
        public String room = "";
        public String section = "";
        public String startTime = "";
        public String endTime = "";
    }

    public static class Summary {
        public String subject = "";
        public String room = "";
        public String section = "";
        public String firstStartTime = "";
        public String lastStartTime = "";
        public int punchCount;
        /** An odd number of punches leaves one entry without its exit. */
        public boolean hasOddEntry;

        /** Hours from the first punch to the last. */
        public double getHours() {
            int first = parseMinutes(firstStartTime);
            int last = parseMinutes(lastStartTime);
            return first < 0 || last < first ? 0.0 : (last - first) / 60.0;
        }
    }

    /** "HH:mm" or "HH:mm:ss" as minutes since midnight, or -1 when it is not a time of day. */
    public static int parseMinutes(String time) {
        if (time == null) return -1;
        String[] parts = time.trim().split(":");
        if (parts.length < 2) return -1;
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim().length() > 2 ? parts[1].trim().substring(0, 2) : parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String formatMinutes(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The label, followed by the suffix in brackets when there is one. */
    public static String labelWithSuffix(String label, String suffix) {
        String text = label == null ? "" : label;
        return suffix == null || suffix.trim().length() == 0 ? text : text + " (" + suffix.trim() + ")";
    }

    /** One Summary per person and day, in the order they first appear; unreadable times are skipped. */
    public static List summarize(List rows) {
        Map byKey = new LinkedHashMap();
        if (rows == null) return new ArrayList();
        for (Object value : rows) {
            ScheduleRow row = (ScheduleRow) value;
            if (row == null || parseMinutes(row.startTime) < 0) continue;
            String key = row.subject + "|" + row.section;
            Summary summary = (Summary) byKey.get(key);
            if (summary == null) {
                summary = new Summary();
                summary.subject = row.subject;
                summary.room = row.room;
                summary.section = row.section;
                summary.firstStartTime = row.startTime;
                summary.lastStartTime = row.startTime;
                byKey.put(key, summary);
            }
            int minutes = parseMinutes(row.startTime);
            if (minutes < parseMinutes(summary.firstStartTime)) summary.firstStartTime = row.startTime;
            if (minutes > parseMinutes(summary.lastStartTime)) summary.lastStartTime = row.startTime;
            summary.punchCount++;
            summary.hasOddEntry = summary.punchCount % 2 == 1;
        }
        return new ArrayList(byKey.values());
    }
}
