/*
 * Supports manual fingerprint entries. buildEntryKey forms the name|day|time key that
 * checkDuplicateEntry looks for among existing keys, and timeWarning compares the entry moment
 * with the last real scan. describeManualEntry, with formatTimestamp, renders one summary line.
 * The checks return "" when nothing is wrong, and all methods are static with no shared state.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wording and duplicate helpers for manual fingerprint entries.
 */
public abstract class FingerprintEntries {

    public static String checkDuplicateEntry(List existingEntries, String name, String day, String time) {
        if (existingEntries == null) {
            return "";
        }
        // Matching is exact string equality, so stored keys must use the same format; for example,
        // name " Sara" with day D and time T gives "Sara|D|T". A null day or time becomes the text
        // "null".
        String key = buildEntryKey(name, day, time);
        for (Object entry : existingEntries) {
            if (key.equals((String) entry)) {
                return "فيه إدخال يدوي بالفعل لنفس الموظف في نفس الثانية ("
                        + time + "). مش هيتسجل مرتين.";
            }
        }
        return "";
    }

    public static String buildEntryKey(String name, String day, String time) {
        return (name == null ? "" : name.trim()) + "|" + day + "|" + time;
    }

    /**
     * Warning for a manual entry that sorts before the most recent real
     * fingerprint read. Returns "" when there is no real scan recorded or the
     * entry is at the same time or later.
     */
    public static String timeWarning(String lastRealScanTime, String day, String time) {
        if (lastRealScanTime == null || lastRealScanTime.trim().length() == 0) {
            return "";
        }
        String entryMoment = day + " " + time;
        // The comparison is lexical, so the order is right only when both sides share a
        // fixed-width, zero-padded format; "09:05" sorts before "10:00", but "9:05" would sort
        // after it.
        if (entryMoment.compareTo(lastRealScanTime.trim()) < 0) {
            return "تحذير: الوقت اللي بتسجله (" + entryMoment + ") قبل آخر بصمة حقيقية على الجهاز ("
                    + lastRealScanTime.trim() + "). السطر هيتحسب قبله في اليوم.";
        }
        return "";
    }

    /**
     * One readable line describing a manual fingerprint entry, including the
     * optional reason and when the app recorded it.
     */
    public static String describeManualEntry(String name, String cardNumber, String day, String time,
                                             String deviceDisplay, String reason, long savedAtMillis) {
        // The card number is used alone when the name is null or empty, and the name is not
        // trimmed here.
        String who = name == null || name.length() == 0 ? cardNumber : name + " (" + cardNumber + ")";
        StringBuilder text = new StringBuilder();
        text.append(who);
        text.append(" · ").append(day).append(' ').append(time);
        text.append(" · ").append(deviceDisplay);
        text.append(" · يدوي");
        if (reason != null && reason.length() > 0) {
            text.append(" · السبب: ").append(reason);
        }
        text.append(" · سجّلها التطبيق: ").append(formatTimestamp(savedAtMillis));
        return text.toString();
    }

    public static String formatTimestamp(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The US
        // locale keeps the digits ASCII, and the time zone is the JVM default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(millis));
    }
}
