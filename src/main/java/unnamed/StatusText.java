/*
 * Turns a server user lookup, a found flag plus a status word, into Arabic display text, and
 * builds a multi-line device report and a one-line cloud report from it. Both reports reuse
 * userStatusLabel and isAdminUser, so status matching and the admin decision stay consistent
 * everywhere.
 */
package unnamed;

import java.util.Locale;

// يحوّل حالة المستخدم (admin/approved/pending/disabled) لعربي مقرؤ
public abstract class StatusText {

    public static String userStatusLabel(boolean found, String status) {
        if (!found) {
            return "السيرفر مش عارف الجهاز ده";
        }
        // Trimming and lowercasing with Locale.US make ' Admin ' match admin; a null status
        // becomes empty and falls through to the unknown branch.
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
        if ("admin".equals(normalized)) {
            return "مفعّل · أدمن";
        }
        if ("approved".equals(normalized)) {
            return "مفعّل";
        }
        if ("pending".equals(normalized)) {
            return "مستني موافقة";
        }
        if ("disabled".equals(normalized)) {
            return "موقوف";
        }
        // The unknown label echoes the raw, untrimmed status, or a dash for null.
        return "رد غير معروف (" + (status == null ? "—" : status) + ")";
    }

    public static String deviceStatusReport(String userGetCode, boolean found, String status) {
        // Null or blank codes read as no reply; otherwise the trimmed code is prefixed, so ' 200'
        // gives 'HTTP 200'.
        String syncStatus = userGetCode == null || userGetCode.trim().length() == 0
                ? "مفيش رد" : "HTTP " + userGetCode.trim();
        StringBuilder out = new StringBuilder();
        out.append("حالة الجهاز على السيرفر: ").append(userStatusLabel(found, status)).append("\n");
        out.append("أدمن: ").append(isAdminUser(found, status) ? "أيوه" : "لأ").append("\n");
        out.append("آخر رد: ").append(syncStatus);
        // The lock note depends only on admin status.
        if (isAdminUser(found, status)) {
            out.append("\nالقفل: جهازك الأدمن مش بيتقفل أبدًا.");
        } else {
            out.append("\nالقفل: بيتقفل لحد ما توافق عليه من جهاز الأدمن.");
        }
        return out.toString();
    }

    public static String cloudStatusReport(String userGetCode, boolean found, String status) {
        String syncStatus = userGetCode == null || userGetCode.trim().length() == 0
                ? "مفيش رد" : "HTTP " + userGetCode.trim();
        return "حالة السحابة: " + userStatusLabel(found, status)
                + " · أدمن: " + (isAdminUser(found, status) ? "أيوه" : "لأ")
                + " · " + syncStatus;
    }

    public static boolean isAdminUser(boolean found, String status) {
        return found && status != null && "admin".equals(status.trim().toLowerCase(Locale.US));
    }
}
