/*
 * Builds the Arabic texts shown when copying or moving a fingerprint template from one user and
 * finger to another. It also checks a re-read template list to confirm that a write landed or that
 * a removal took effect. A method of exactly "move" means move; any other value, including null,
 * means copy.
 */
package com.selrelio.zkreader;

import java.util.List;

public abstract class TransferMessages {
    /**
     * Checks an int in 0..9, not a character code.
     */
    public static boolean isDigit(int value) {
        return value >= 0 && value <= 9;
    }

    /**
     * Example: ("7", " Ali ") gives "Ali (7)"; a null or blank name gives the id alone.
     */
    public static String labelUser(String id, String name) {
        if (name != null && name.trim().length() > 0) {
            return name.trim() + " (" + id + ")";
        }
        return id;
    }

    /**
     * The move wording says the source is removed after the write is confirmed; the copy wording
     * says the source stays. Both end with a note that the original is saved on the phone.
     */
    public static String describeFingerprintTransfer(String fromUserId, String fromName, int fromFingerId,
            String toUserId, String toName, int toFingerId, String method) {
        boolean move = isMove(method);
        StringBuilder text = new StringBuilder();
        text.append("البصمة دي هتتكتب على المكنة لشخص تاني:\n\n");
        text.append("من: ").append(labelUser(fromUserId, fromName))
            .append(" · إصبع رقم ").append(fromFingerId).append('\n');
        text.append("إلى: ").append(labelUser(toUserId, toName))
            .append(" · إصبع رقم ").append(toFingerId).append("\n\n");
        if (move) {
            text.append("النوع: نقل — بعد ما الكتابة تتأكد، البصمة هتتشال من ")
                .append(labelUser(fromUserId, fromName)).append('.');
        } else {
            text.append("النوع: نسخة — البصمة تفضل على ")
                .append(labelUser(fromUserId, fromName)).append(" زي ما هي.");
        }
        text.append("\n\nقبل أي كتابة، القالب الأصلي بيتحفظ على الموبايل كنسخة أمان.");
        return text.toString();
    }

    /**
     * Returns "" when the check passes, otherwise the first failing reason: null list, no valid
     * template at that uid and finger, empty data, or a wrong size. Only the first valid match is
     * checked, and expectedSize of 0 or less skips the size check.
     */
    public static String describeTemplateMismatch(List templates, int targetUid, int targetFingerIndex,
            int expectedSize) {
        if (templates == null) return "مش قادر أقرا جدول البصمات بعد الكتابة";

        FingerprintTemplates.Template found = null;
        for (Object object : templates) {
            FingerprintTemplates.Template template = (FingerprintTemplates.Template) object;
            if (template == null
                    || template.userId != targetUid
                    || template.fingerId != targetFingerIndex
                    || !template.valid) {
                continue;
            }
            found = template;
            break;
        }

        if (found == null) return "القالب مش موجود عند الهدف بعد الكتابة";
        if (found.data == null || found.data.length == 0) return "القالب اتكتب فاضي";
        if (expectedSize > 0 && found.data.length != expectedSize) {
            return "حجم القالب عند الهدف " + found.data.length
                    + " بايت بدل " + expectedSize;
        }
        return "";
    }

    /**
     * A null list returns false, so an unreadable table is never reported as a completed removal;
     * invalid records at the slot count as absent.
     */
    public static boolean isTemplateAbsent(List templates, int uid, int fingerIndex) {
        if (templates == null) return false;
        for (Object object : templates) {
            FingerprintTemplates.Template template = (FingerprintTemplates.Template) object;
            if (template == null || template.userId != uid || template.fingerId != fingerIndex || !template.valid) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * The result line is added only for a non-empty warning.
     */
    public static String buildTransferSummary(String fromUserId, String fromName, int fromFingerId,
            String toUserId, String toName, int toFingerId, String method, int templateSize, String warning) {
        StringBuilder text = new StringBuilder();
        text.append("من: ").append(labelUser(fromUserId, fromName))
            .append(" · إصبع ").append(fromFingerId).append('\n');
        text.append("إلى: ").append(labelUser(toUserId, toName))
            .append(" · إصبع ").append(toFingerId).append('\n');
        text.append("القالب: ").append(templateSize).append(" بايت").append('\n');
        text.append("النوع: ").append(isMove(method) ? "نقل" : "نسخة");
        if (warning != null && warning.length() > 0) {
            text.append('\n').append("النتيجة: ").append(warning);
        }
        return text.toString();
    }

    /**
     * The match is exact and case-sensitive.
     */
    public static boolean isMove(String method) {
        return "move".equals(method);
    }

    public static boolean matchesIds(int firstUid, int firstFingerIndex, int secondUid, int secondFingerIndex) {
        return firstUid == secondUid && firstFingerIndex == secondFingerIndex;
    }
}
