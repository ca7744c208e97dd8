/*
 * Builds the Arabic user-facing text for wiping the phone-local copy. checkWipeRequest runs
 * ordered guards and returns an empty string only when the wipe may go ahead. wipeResultMessage
 * swaps in a period-specific empty-store message, using periodLabel, before delegating to those
 * guards, and wipeSummary describes the effect. All methods are static and stateless, so callers
 * treat "" as go-ahead and any other string as the reason to show.
 */
package unnamed;

/**
 * Wording and decision helpers for the wipe flow of the phone-local copy.
 */
public abstract class WipeMessages2 {

    /**
     * Validates the "اكتب امسح بنفسك" confirmation before wiping the phone-
     * local copy. Returns an empty string when the wipe may proceed, or a
     * user-facing reason (Arabic) when it must be blocked:
     * <ul>
     *   <li>nothing stored to wipe</li>
     *   <li>no copy was saved yet ("حفظ نسخة")</li>
     *   <li>the confirmation word is missing or wrong ("اكتب امسح")</li>
     * </ul>
     */
    public static String checkWipeRequest(String confirmText, long backupSavedAt, int lines) {
        // The guards run in a fixed order, so with zero lines and no backup the caller sees the
        // empty-store reason rather than the missing-backup one.
        if (lines <= 0) {
            return "مفيش حاجة محفوظة على الموبايل تتمسح.";
        }
        if (backupSavedAt <= 0) {
            return "لازم تعمل «حفظ نسخة» الأول، وبعدها تمسح.";
        }
        // Null counts as empty, and trimming lets the word pass with surrounding spaces; any other
        // difference fails the exact equals check below.
        String typed = confirmText == null ? "" : confirmText.trim();
        if (typed.length() == 0) {
            return "اكتب الكلمة «امسح» بنفسك في الخانة.";
        }
        if (!"امسح".equals(typed)) {
            return "الكلمة مش مطابقة. لازم تكتب «امسح» بالظبط.";
        }
        return "";
    }

    /** Arabic label for a wipe period code: day | week | month | all. */
    public static String periodLabel(String period) {
        if ("day".equals(period)) {
            return "سجل يوم واحد";
        }
        if ("week".equals(period)) {
            return "سجل أسبوع";
        }
        if ("month".equals(period)) {
            return "سجل شهر";
        }
        // Any unrecognised code, including null, falls through to the everything label.
        return "كل المحفوظ";
    }

    /**
     * Reason string for a wipe of the given period. When there is nothing to
     * wipe it names the period; otherwise it forwards to
     * {@link #checkWipeRequest}.
     */
    public static String wipeResultMessage(String confirmText, long backupSavedAt, int lines, String period) {
        // This repeats the first guard of checkWipeRequest so that the empty case names the
        // period; for example, "week" puts the week label into the message.
        if (lines <= 0) {
            return "مفيش حاجة محفوظة في " + periodLabel(period) + " تتمسح.";
        }
        return checkWipeRequest(confirmText, backupSavedAt, lines);
    }

    /**
     * Summary of what a wipe of the phone-local copy will remove: only the
     * local lines, not the cloud or the device, and the next real read fills
     * the store again.
     */
    public static String wipeSummary(int lines, long backupSavedAt) {
        // lines is printed as given, even when zero or negative, and the trailing note appears
        // only when backupSavedAt is not positive.
        return "هيتمسح " + lines + " سطر من نسخة الموبايل بس. "
                + "السحابة والمكنة مش هيتلمسوا، وأول قراءة جديدة "
                + "بتملأ المخزن تاني."
                + (backupSavedAt > 0 ? "" : " (لسه مفيش نسخة محفوظة)");
    }
}
