/*
 * Where a punch came from: read from the terminal ("جهاز"), entered by hand ("يدوي") or a device
 * punch corrected afterwards ("معدّل"). Every source text is normalized to one of these three
 * labels; anything else, blank included, counts as the terminal. Also holds the export columns of
 * the attendance report.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class StatusLabels {
    public static final String DEVICE = "جهاز";
    public static final String MANUAL = "يدوي";
    public static final String CORRECTED = "معدّل";

    private static final String[] HEADERS = {"الكود", "الاسم", "التاريخ", "الوقت", "اليوم", "الحركة", "المصدر", "ملاحظة", "السبب"};

    public static String normalizeSource(String source) {
        String s = source == null ? "" : source.trim();
        if (s.contains(MANUAL)) return MANUAL;
        if (s.contains(CORRECTED) || s.contains("معدل")) return CORRECTED;
        return DEVICE;
    }

    public static String sourceOf(String note) {
        return normalizeSource(note);
    }

    public static boolean isDeviceSource(String note) {
        return DEVICE.equals(sourceOf(note));
    }

    /** The source label, followed by the extra text when there is some. */
    public static String describe(String note, String extra) {
        String label = sourceOf(note);
        return extra == null || extra.trim().length() == 0 || extra.trim().equals(label) ? label : label + " · " + extra.trim();
    }

    /** A note shown under its source: a corrected punch's note is its original time. */
    public static String noteText(String source, String note) {
        String text = note == null ? "" : note.trim();
        return CORRECTED.equals(normalizeSource(source)) && text.length() > 0 ? "الأصل " + text : text;
    }

    public static String describeCounts(int device, int manual, int corrected) {
        return DEVICE + " " + device + " · " + MANUAL + " " + manual + " · " + CORRECTED + " " + corrected;
    }

    public static String summarize(int device, int manual, int corrected) {
        return describeCounts(device, manual, corrected);
    }

    /** The distinct sources of a list, in first-seen order, joined by " + "; empty for none. */
    public static String joinSources(List sources) {
        if (sources == null) return "";
        Set labels = new LinkedHashSet();
        for (Object source : sources) labels.add(normalizeSource((String) source));
        return String.join(" + ", labels);
    }

    public static String csvHeader() {
        return String.join(",", HEADERS) + ",الطريقة";
    }

    public static String[] xlsxHeaders() {
        String[] headers = new String[HEADERS.length + 1];
        System.arraycopy(HEADERS, 0, headers, 0, HEADERS.length);
        headers[HEADERS.length] = "الطريقة";
        return headers;
    }

    public static String[] exportCells(String userId, String userName, String date, String time, String weekday,
                                       String punch, String source, String note, String remark) {
        return new String[]{userId, userName, date, time, weekday, punch, normalizeSource(source),
                noteText(source, note), remark};
    }
}
