/*
 * Works out who failed to scan and phrases it. excludeListed filters candidate names against
 * exclusion rows, and describeFailedFingerprints turns a total and the resulting failed list into
 * one summary line. Both are static and share no state. The lists are raw and each element is
 * cast, so an element of the wrong type throws ClassCastException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class FingerprintUtils {

    /** Trimmed names minus any that match the first or second column of an exclusion row. */
    public static List excludeListed(List candidates, List excluded) {
        // Both columns are collected trimmed, so a candidate is skipped if it matches either one;
        // for example, the row {" Ali", "A1 "} skips "Ali" and "A1".
        Set skip = new LinkedHashSet();
        if (excluded != null) {
            for (Object rowObject : excluded) {
                String[] row = (String[]) rowObject;
                if (row == null) {
                    continue;
                }
                if (row.length > 0 && row[0] != null) {
                    skip.add(row[0].trim());
                }
                if (row.length > 1 && row[1] != null) {
                    skip.add(row[1].trim());
                }
            }
        }
        List names = new ArrayList();
        if (candidates == null) {
            return names;
        }
        // Output keeps candidate order and duplicates, drops blank names and returns every kept
        // name trimmed.
        for (Object object : candidates) {
            String name = (String) object;
            if (name == null || name.trim().length() == 0) {
                continue;
            }
            if (!skip.contains(name.trim())) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * User-facing summary of who has not scanned today out of the total,
     * listing at most {@code maxListed} names.
     */
    public static String describeFailedFingerprints(int total, List failedNames, int maxListed) {
        if (total <= 0) {
            return "مفيش قايمة مستخدمين، فمش قادرين نحسب اللي مابصمش.";
        }
        if (failedNames == null || failedNames.isEmpty()) {
            return "النهاردة كله بصم: " + total + " من " + total + ".";
        }
        StringBuilder text = new StringBuilder();
        text.append("مابصمش النهاردة: ").append(failedNames.size()).append(" من ").append(total);
        // A zero or negative maxListed shows only the count. For example, with 5 failed names and
        // maxListed 3, three names are listed and then an ellipsis.
        int shown = Math.min(maxListed, failedNames.size());
        if (shown > 0) {
            text.append(" · ");
            for (int index = 0; index < shown; index++) {
                if (index > 0) {
                    text.append(", ");
                }
                text.append((String) failedNames.get(index));
            }
            if (failedNames.size() > shown) {
                text.append(" …");
            }
        }
        return text.toString();
    }
}
