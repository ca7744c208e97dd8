/*
 * Texts and decisions for erasing one finger's template from the terminal: the confirmation
 * question, whether the table read from the terminal holds the finger, the outcome of the delete
 * (absent before, erased, or still there after the terminal's reply) and the sentence shown.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

public abstract class FingerprintMessages {
    public static final String ABSENT = "مش موجودة على المكنة";
    public static final String ERASED = "اتمسحت";
    public static final String STILL_THERE = "لسه موجودة";

    private static String who(String person, String code) {
        return person == null || person.length() == 0 ? "الكود " + code : person + " (" + code + ")";
    }

    public static String buildEraseMessage(String person, String code, int finger) {
        return "هيتمسح إصبع " + finger + " بتاع " + who(person, code)
                + " من المكنة. النسخة المحفوظة على الموبايل هتفضل.\n\nمتأكد؟";
    }

    /** True when the terminal's uid → fingers table lists this finger for this uid. */
    public static boolean containsIdInGroup(Map<Integer, ? extends Collection<Integer>> table, int uid, int finger) {
        Collection<Integer> fingers = table == null ? null : table.get(uid);
        return fingers != null && fingers.contains(finger);
    }

    /** The outcome: not sent because the finger was absent, erased, or still there after the reply. */
    public static String resolveDeleteStatus(boolean sent, int replyCode, boolean stillPresent) {
        if (!sent) return ABSENT;
        return stillPresent ? STILL_THERE : ERASED;
    }

    /** Absent or erased both leave the finger off the terminal. */
    public static boolean isDeleted(String status) {
        return ERASED.equals(status) || ABSENT.equals(status);
    }

    public static String buildDeleteMessage(String status, String person, String code, int finger, int replyCode) {
        String text = "إصبع " + finger + " بتاع " + who(person, code) + " · " + status;
        if (STILL_THERE.equals(status)) text += " · المكنة ردت بكود " + replyCode + "، جرّب تاني";
        return text;
    }
}
