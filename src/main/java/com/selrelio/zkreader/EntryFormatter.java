/*
 * Texts of the late-arrival notification: which of today's summaries came in after the payroll
 * start plus its grace minutes, a key that changes when the list does (so a new late arrival
 * notifies again and a repeat of the same list does not), the title count and a body of at most
 * eight lines.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.List;

public abstract class EntryFormatter {
    private static final int MAX_LINES = 8;

    /** One line per person who punched in late on the given day, in summary order. */
    public static List recentEntries(List summaries, PayrollReport.PayrollSettings settings, String day) {
        List out = new ArrayList();
        for (Object value : summaries) {
            TimeSlots.Summary summary = (TimeSlots.Summary) value;
            int firstIn = TimeSlots.parseMinutes(summary.firstStartTime);
            int late = firstIn - (settings.startMinute + settings.graceMinutes);
            if (!day.equals(summary.section) || firstIn < 0 || late <= 0) continue;
            out.add(TimeSlots.labelWithSuffix(summary.room.length() > 0 ? summary.room : summary.subject, summary.subject)
                    + " · دخل " + summary.firstStartTime + " · متأخر " + late + " دقيقة");
        }
        return out;
    }

    public static String lateKey(String day, List entries) {
        return "late-" + day + "-" + entries.size();
    }

    public static String formatCount(int count) {
        return count == 1 ? "متأخر واحد النهارده" : count + " متأخرين النهارده";
    }

    public static String joinLimited(List entries) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < entries.size() && i < MAX_LINES; i++) {
            if (i > 0) body.append('\n');
            body.append(entries.get(i));
        }
        if (entries.size() > MAX_LINES) body.append("\nو ").append(entries.size() - MAX_LINES).append(" كمان");
        return body.toString();
    }
}
