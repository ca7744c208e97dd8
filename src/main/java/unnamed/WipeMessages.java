/*
 * Builds the Arabic texts for the factory-reset confirmation screen and checks the typed
 * confirmation word. validateConfirmText returns an empty string on success and an error sentence
 * otherwise, so callers treat an empty result as "accepted". The other methods only format display
 * text: the last-export line, and a summary of users, fingerprints and logs with negative counts
 * shown as unknown.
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
}
