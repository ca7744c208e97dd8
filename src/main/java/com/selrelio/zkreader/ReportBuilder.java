/*
 * Turns stored user rows and fingerprint templates that are not flagged as on the device into
 * ScanRecord items, and builds the Arabic texts shown around writing them back. userRecords and
 * fingerRecords each filter and map one source, mergeRecords puts users before fingers,
 * enabledRecords keeps the selected items, and summary, reportText and statusMessage format the
 * views before and after writing. The lists are raw and each element is cast as it is read, so an
 * element of another type throws ClassCastException.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the records that are stored but not on the device, and the texts shown about writing them back.
 */
public abstract class ReportBuilder {

    /**
     * One pending item of either kind; user and finger fields share the class, and the builders
     * below fill only the group that matches type.
     */
    public static class ScanRecord {
        /**
         * describe treats any value other than exactly "user" as a fingerprint.
         */
        public String type = "user"; // "user" or "finger"
        public String label = "";
        public String note = "";
        public int number;
        /**
         * Starts true, so every built record counts as selected until the caller clears it;
         * enabledRecords reads this flag.
         */
        public boolean enabled = true;

        // user
        public int cardCount;
        public int validDays;

        // finger
        public int fingerIndex;
        public int templateLength;
        public byte[] template;

        public boolean isUser() {
            return "user".equals(type);
        }

        public String getLabel() {
            // Falls back to the numeric uid when no id text is stored, e.g. label "" with number 7
            // gives "7".
            return label == null || label.length() == 0 ? String.valueOf(number) : label;
        }

        public String getDisplayName() {
            // A null or blank note shows only the code part; otherwise the trimmed note comes
            // first, joined to the code by a middle dot.
            String n = note == null ? "" : note.trim();
            if (n.length() == 0) {
                return "كود " + getLabel();
            }
            return n + " · كود " + getLabel();
        }

        public String describe() {
            if (isUser()) {
                StringBuilder s = new StringBuilder();
                s.append("مستخدم: ").append(getDisplayName());
                // A card value of 0 is left out of the line, while the validity value is always
                // printed, even when it is 0.
                if (cardCount != 0) {
                    s.append(" · كارت ").append(cardCount);
                }
                s.append(" · صلاحية ").append(validDays);
                return s.toString();
            }
            return "بصمة: " + getDisplayName() + " · إصبع " + fingerIndex + " · " + templateLength + " بايت";
        }
    }

    /**
     * Null input gives an empty list; null rows and rows already on the device are skipped, and
     * the stored privilege goes into validDays.
     */
    public static List userRecords(List stored) {
        List out = new ArrayList();
        if (stored == null) {
            return out;
        }
        for (Object o : stored) {
            UserDatabase.UserRow u = (UserDatabase.UserRow) o;
            if (u == null || u.onDevice) {
                continue;
            }

            ScanRecord r = new ScanRecord();
            r.type = "user";
            r.number = u.uid;
            r.label = u.userId;
            r.note = u.name;
            r.cardCount = u.card;
            r.validDays = u.privilege;
            out.add(r);
        }
        return out;
    }

    public static List fingerRecords(List stored) {
        List out = new ArrayList();
        if (stored == null) {
            return out;
        }
        for (Object o : stored) {
            TemplateDatabase.TemplateRecord t = (TemplateDatabase.TemplateRecord) o;
            // Besides null and device-side records, a template with no bytes is skipped, since
            // there would be nothing to write.
            if (t == null || t.onDevice || t.bytes == null || t.bytes.length == 0) {
                continue;
            }

            ScanRecord r = new ScanRecord();
            r.type = "finger";
            r.number = t.uid;
            r.label = t.userId;
            r.note = t.userName;
            r.fingerIndex = t.finger;
            r.templateLength = t.bytes.length;
            // Holds the same array as the stored record, not a copy, so a change through one is
            // seen through the other.
            r.template = t.bytes;
            out.add(r);
        }
        return out;
    }

    /**
     * Users come before fingerprints in the result; each source is filtered on its own, so a null
     * list adds nothing.
     */
    public static List mergeRecords(List usersDb, List fingersDb) {
        List out = new ArrayList();
        out.addAll(userRecords(usersDb));
        out.addAll(fingerRecords(fingersDb));
        return out;
    }

    /**
     * Null input and null entries contribute nothing; the order of the kept records is preserved.
     */
    public static List enabledRecords(List all) {
        List out = new ArrayList();
        if (all == null) {
            return out;
        }
        for (Object o : all) {
            ScanRecord r = (ScanRecord) o;
            if (r != null && r.enabled) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * The match against r.type is exact and case-sensitive, and null records are not counted.
     */
    public static int countOfType(List records, String type) {
        int n = 0;
        if (records == null) {
            return 0;
        }
        for (Object o : records) {
            ScanRecord r = (ScanRecord) o;
            if (r != null && type.equals(r.type)) {
                n++;
            }
        }
        return n;
    }

    public static String summary(List selected) {
        return "مستخدمين: " + countOfType(selected, "user")
                + " · بصمات: " + countOfType(selected, "finger");
    }

    public static String savedMessage(String deviceLabel, int storedUsers, int storedFingerprints) {
        // The nothing-pending text appears only when both counts are zero or below; (0, 3) still
        // takes the second branch and prints 0 users and 3 fingerprints. A null or empty device
        // label prints as a dash.
        if (storedUsers <= 0 && storedFingerprints <= 0) {
            return "مفيش حاجة محفوظة ومش على المكنة. كل اللي عندك موجود على المكنة (" + (deviceLabel == null || deviceLabel.length() == 0 ? "-" : deviceLabel) + ").";
        }
        return "محفوظ ومش على المكنة: " + storedUsers + " مستخدم · " + storedFingerprints + " بصمة. اختار اللي تحبه وارجعه، ومفيش أي حاجة بتتكتب لوحدها.";
    }

    public static String reportText(List selected, String deviceLabel) {
        // A null selection is treated as empty, so the text still has its header, a zero summary
        // and the nothing-selected line.
        if (selected == null) {
            selected = new ArrayList();
        }

        StringBuilder s = new StringBuilder();
        s.append("هيتكتب على المكنة المتوصلة دلوقتي (").append(deviceLabel == null || deviceLabel.length() == 0 ? "-" : deviceLabel).append("):\n\n");
        s.append(summary(selected)).append("\n\n");

        if (!selected.isEmpty()) {
            s.append("اللي هيتكتب:\n");
            int n = 0;
            for (Object o : selected) {
                // At most 12 items are described; with 15 selected, 12 bullet lines are followed
                // by one line counting the other 3.
                if (n >= 12) {
                    break;
                }
                s.append("• ").append(((ScanRecord) o).describe()).append('\n');
                n++;
            }
            if (selected.size() > 12) {
                s.append("… و").append(selected.size() - 12).append(" غيرهم\n");
            }
            s.append('\n');
        } else {
            s.append("مفيش حاجة مختارة.\n");
        }

        // These three closing lines are appended whether or not anything is selected.
        s.append("اللي موجود أصلاً على المكنة مش هيتلمس.\n")
         .append("بعد كل كتابة التطبيق بيقرا من المكنة تاني ويتأكد إنها اتحفظت.\n")
         .append("مفيش أي مسح في العملية دي.");
        return s.toString();
    }

    public static String statusMessage(int written, int existing, int failed, List problems) {
        StringBuilder s = new StringBuilder();
        s.append("اتكتب: ").append(written)
         .append(" · موجود أصلاً: ").append(existing)
         .append(" · فشل: ").append(failed);
        // Each non-empty problem string goes on its own line under the counts; null and empty
        // entries are dropped.
        if (problems != null) {
            for (Object p : problems) {
                String line = (String) p;
                if (line != null && line.length() > 0) {
                    s.append('\n').append(line);
                }
            }
        }
        return s.toString();
    }
}
