/*
 * Holds the decision and checking logic for copying punch rows into an encrypted table, without
 * any database access of its own. resolveCopyAction maps key availability, a disabled flag and the
 * two row counts to one CopyAction, testing in a fixed order. validateRows pairs each source row
 * with the copy row of the same key and hands each pair to compareRow, which uses the Codec to
 * decrypt the copied name.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Decides whether the source rows should be copied to the encrypted table and
 * checks a finished copy against the source rows.
 */
public abstract class MigrationRules {

    /**
     * Abstracts the cipher; of these methods, compareRow calls only decrypt.
     */
    public static interface Codec {
        boolean isAvailable();
        String encrypt(String plain);
        String decrypt(String sealed);
    }

    // One row as read from either the source table or its encrypted copy.
    public static final class MigrationRow {
        public String key;
        public long createdAt;
        public long updatedAt;
        public int kindCode;
        public int sequence;
        public int durationCode;
        public int uploadState;
        public String title;
        public String subtitle;
        public String encryptedName;
        public String note;
        public String category;
        public String label;
    }
    public static enum CopyAction {
        COPY,
        ALREADY_DONE,
        STOP_NO_KEY,
        STOP_TARGET_EMPTY_LEGACY,
        STOP_TARGET_NOT_EMPTY,
        STOP_NO_SOURCE
    }
    /**
     * The first matching test wins, so a missing source beats a missing key. With a key, disabled
     * false and counts 10 and 3, the result is STOP_TARGET_NOT_EMPTY; disabled true with the same
     * counts gives ALREADY_DONE.
     */
    public static CopyAction resolveCopyAction(boolean hasKey,
                                               boolean disabled,
                                               boolean legacySourceExists,
                                               int legacyCount,
                                               int encryptedCount) {
        if (!legacySourceExists) return CopyAction.STOP_NO_SOURCE;
        if (!hasKey) return CopyAction.STOP_NO_KEY;
        if (disabled && encryptedCount > 0) return CopyAction.ALREADY_DONE;
        if (encryptedCount > 0) return CopyAction.STOP_TARGET_NOT_EMPTY;
        if (legacyCount == 0) return CopyAction.STOP_TARGET_EMPTY_LEGACY;
        return CopyAction.COPY;
    }

    /**
     * Returns null when the copy matches, otherwise a message for the first problem found. Sizes
     * are compared first. Duplicate copy keys show up as the map ending smaller than the list, for
     * example three rows with two sharing a key give a map of size 2.
     */
    public static String validateRows(List<MigrationRow> legacy, List<MigrationRow> copy, Codec codec) {
        if (legacy.size() != copy.size()) return "عدد الصفوف مختلف: " + legacy.size() + " ≠ " + copy.size();
        Map<String, MigrationRow> copyByKey = new HashMap<>();
        for (MigrationRow row : copy) copyByKey.put(row.key, row);
        if (copyByKey.size() != copy.size()) return "مفاتيح مكرّرة في النسخة";
        Set<String> legacyKeys = new HashSet<>();
        for (MigrationRow source : legacy) {
            MigrationRow target = copyByKey.get(source.key);
            if (target == null) return "صف ناقص في النسخة: " + source.key;
            // Equal sizes and unique copy keys can still hide a repeated source key, so this set
            // catches it.
            if (!legacyKeys.add(source.key)) return "مفاتيح مكرّرة في الأصل: " + source.key;
            String problem = compareRow(source, target, codec);
            if (problem != null) return "صف " + source.key + ": " + problem;
        }
        return null;
    }

    /**
     * Numeric, time and plain text fields must be exactly equal. The name is checked by decrypting
     * the copy, and uploadState is checked last. Keys are matched by the caller, not here.
     */
    public static String compareRow(MigrationRow source, MigrationRow copy, Codec codec) {
        if (source.kindCode != copy.kindCode
                || source.sequence != copy.sequence
                || source.durationCode != copy.durationCode) return "حقول رقمية مختلفة";
        if (source.createdAt != copy.createdAt || source.updatedAt != copy.updatedAt) return "وقت الرؤية مختلف";
        if (equalsNullable(source.title, copy.title) == false
                || equalsNullable(source.subtitle, copy.subtitle) == false
                || equalsNullable(source.note, copy.note) == false
                || equalsNullable(source.category, copy.category) == false
                || equalsNullable(source.label, copy.label) == false) return "حقول نصية مختلفة";
        // The copy's name must decrypt to the source row's name.
        String plain = codec.decrypt(copy.encryptedName);
        // A null from decrypt counts as a mismatch rather than an error.
        if (plain == null || !plain.equals(source.encryptedName)) return "الاسم المشفّر لا يفتح على الأصل";
        if (source.uploadState != copy.uploadState) return "حالة الرفع اتغيّرت";
        return null;
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    public static boolean equalsNullable(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Only exactly 1 maps to 1; every other value, such as 2 or -1, maps to 0.
     */
    public static int toFlag(int value) {
        return value == 1 ? 1 : 0;
    }
}
