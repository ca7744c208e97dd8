/*
 * Builds the Arabic texts for the factory-reset confirmation screen and checks the typed
 * confirmation word. validateConfirmText returns an empty string on success and an error sentence
 * otherwise, so callers treat an empty result as "accepted". The other methods only format display
 * text: the last-export line, and a summary of users, fingerprints and logs with negative counts
 * shown as unknown.
 *
 * For the wipe of the phone-local copy: checkWipeRequest runs
 * ordered guards and returns an empty string only when the wipe may go ahead. wipeResultMessage
 * swaps in a period-specific empty-store message, using periodLabel, before delegating to those
 * guards, and wipeSummary describes the effect. All methods are static and stateless, so callers
 * treat "" as go-ahead and any other string as the reason to show.
 */
package unnamed;

/**
 * رسائل وقواعد تأكيد ضبط المصنع للجهاز.
 */
public abstract class WipeMessages {

    /** الكلمة المطلوب كتابتها بالظبط. */
    static final String CONFIRM_WORD = "امسح";

    /**
     * تحقّق من نص التأكيد. يرجع نص الخطأ لو الكلمة مش صح، أو فاضي لو تمام.
     */
    public static String validateConfirmText(String text, long nowMs) {
        // A null text is treated like an empty one, and surrounding spaces are trimmed, so " امسح
        // " is accepted.
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) {
            return "اكتب الكلمة «" + CONFIRM_WORD + "» بنفسك في الخانة، مفيش زرار بيعمل كده لوحده.";
        }
        // Only an exact character match passes; no normalization is applied beyond the trim above.
        if (!CONFIRM_WORD.equals(t)) {
            return "الكلمة مش مطابقة. لازم تكتب «" + CONFIRM_WORD + "» بالظبط.";
        }
        return "";
    }

    /** المسح مسموح دايمًا؛ التأكيد بيتم بكتابة الكلمة. */
    public static boolean isWipeAllowed(long nowMs) {
        return true;
    }

    /** سطر بيوضح آخر تصدير للسجل، أو تحذير ضبط المصنع لو مفيش تصدير. */
    public static String lastExportMessage(long epochMs) {
        // Zero or a negative timestamp means no export was recorded, so the irreversible-wipe
        // warning is returned instead of a date.
        if (epochMs <= 0) {
            return "ضبط المصنع بيمسح المستخدمين والبصمات والسجلات، ومفيش رجوع. لازم تكتب الكلمة بنفسك قبل التنفيذ.";
        }
        // The US locale keeps the digits Latin, and the time is formatted in the device's default
        // time zone.
        return "آخر تصدير للسجل: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(epochMs));
    }

    /**
     * رسالة بتشرح للمستخدم إيه اللي هيتمسح بالظبط. الرقم بياخد
     * «مش معروف» لو كان سالب بدل ما يطبع سالب غريب.
     */
    public static String wipeSummary(int users, int fingerprints, int logs) {
        return "هيتم مسح الحاجات دي من الجهاز نفسه، ومفيش رجوع:\n\n"
            + "• المستخدمين: " + formatCount(users, "مستخدم") + "\n"
            + "• البصمات: " + formatCount(fingerprints, "بصمة") + "\n"
            + "• سجلات الحضور: " + formatCount(logs, "سجل") + "\n\n"
            + "الجهاز هيرجع فاضي زي الجديد. إعدادات الشبكة والوقت في الجهاز مش جزء من الأمر ده.\n"
            + "إعدادات التطبيق نفسه وسجل عملياته بيفضلوا زي ما هما.";
    }

    public static String formatCount(int value, String noun) {
        // For example, formatCount(3, "بصمة") gives "3 بصمة", while -1 gives the unknown text with
        // the noun in parentheses.
        return value < 0 ? "مش معروف (" + noun + ")" : value + " " + noun;
    }

    // ---- the wipe of the phone-local copy ----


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
