/*
 * Builds per-person attendance totals from row lists and formats them as Arabic text lines.
 * buildSummaries counts present rows and late rows per person id, then derives absent days from an
 * expected day count; formatLines sorts those totals by late minutes and attaches names looked up
 * by id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// يطلع لكل واحد أيام حضوره وأيام تأخيره ودقايق التأخير.
public abstract class AttendanceReport {

    /**
     * Mutable totals for one person; displayName is not filled in by this class.
     */
    public static class PersonStats {
        public String personId = "";
        public String displayName = "";
        public int presentDays;
        public int lateDays;
        public int lateMinutes;
        public int absentDays;
    }

    // present: صف لكل يوم حضور وأول عمود هو الشخص. late: العمود التالت دقايق التأخير.
    public static List buildSummaries(List present, List late, int expectedWorkDays) {
        // LinkedHashMap keeps first-seen order: people from present rows come first, then people
        // who appear only in late rows.
        Map byPerson = new LinkedHashMap();
        if (present != null) {
            for (Iterator it = present.iterator(); it.hasNext();) {
                String[] row = (String[]) it.next();
                if (row == null || row.length < 2) {
                    continue;
                }
                PersonStats stats = getOrCreateStats(byPerson, row[0]);
                // Each row counts as one day, so presentDays counts rows rather than distinct
                // dates.
                stats.presentDays++;
            }
        }
        if (late != null) {
            for (Iterator it = late.iterator(); it.hasNext();) {
                String[] row = (String[]) it.next();
                if (row == null || row.length < 3) {
                    continue;
                }
                int minutes = parseIntSafe(row[2]);
                // Unparsable, zero or negative minutes skip the row entirely, so it adds neither a
                // late day nor a person.
                if (minutes <= 0) {
                    continue;
                }
                PersonStats stats = getOrCreateStats(byPerson, row[0]);
                stats.lateDays++;
                // Rows with '5' and '10' for one person give lateDays 2 and lateMinutes 15.
                stats.lateMinutes += minutes;
            }
        }
        List result = new ArrayList(byPerson.values());
        // A zero or negative expectation leaves absentDays at 0; 22 expected and 20 present give
        // 2, and extra attendance is floored at 0. Late-only people have 0 present days, so they
        // are absent every expected day.
        if (expectedWorkDays > 0) {
            for (Iterator it = result.iterator(); it.hasNext();) {
                PersonStats stats = (PersonStats) it.next();
                stats.absentDays = Math.max(0, expectedWorkDays - stats.presentDays);
            }
        }
        return result;
    }

    public static PersonStats getOrCreateStats(Map byPerson, String personId) {
        PersonStats stats = (PersonStats) byPerson.get(personId);
        if (stats == null) {
            stats = new PersonStats();
            stats.personId = personId;
            byPerson.put(personId, stats);
        }
        return stats;
    }

    /**
     * Null input throws inside the try and, like non-numeric text, returns 0.
     */
    public static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static List formatLines(List statsList, Map namesById) {
        // Sorts a copy, so the caller's list keeps its order; a null list gives no lines.
        List sorted = new ArrayList(statsList == null ? new ArrayList() : statsList);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                PersonStats pa = (PersonStats) a;
                PersonStats pb = (PersonStats) b;
                // Most late minutes first; ties fall back to person id in ascending string order.
                if (pa.lateMinutes != pb.lateMinutes) {
                    return pb.lateMinutes - pa.lateMinutes;
                }
                return pa.personId.compareTo(pb.personId);
            }
        });
        List lines = new ArrayList();
        for (Iterator it = sorted.iterator(); it.hasNext();) {
            PersonStats stats = (PersonStats) it.next();
            String name = namesById == null ? null : (String) namesById.get(stats.personId);
            // A missing or empty name shows only the id, otherwise 'name (id)'.
            String nameTag = name == null || name.length() == 0
                    ? stats.personId : name + " (" + stats.personId + ")";
            StringBuilder line = new StringBuilder();
            line.append(nameTag)
                    .append(" · أيام حضور: ").append(stats.presentDays)
                    .append(" · تأخير: ").append(stats.lateDays).append(" يوم")
                    .append(" / ").append(stats.lateMinutes).append(" دقيقة");
            // Absence appears only when positive, so it is omitted when no expected day count was
            // given.
            if (stats.absentDays > 0) {
                line.append(" · غياب: ").append(stats.absentDays).append(" يوم");
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
