/*
 * Produces texts for a step that asks for confirmation before clearing. validateEmptyWord returns
 * an error text, or the empty string when the request may go ahead, and emptyRoomSummary builds a
 * summary text around a record count.
 */
package unnamed;

public abstract class RoomMessages {
    /**
     * Checks run in order: first a count of zero or less, then a blank entry, then a trimmed entry
     * that differs from the fixed confirmation word. Only an exact match returns "".
     */
    public static String validateEmptyWord(String word, long lastAt, int currentCount) {
        if (currentCount <= 0) {
            return "\u0627\u0644\u0645\u0643\u0646\u0629 \u0645\u0641\u064a\u0647\u0627\u0634 \u0633\u062c\u0644\u0627\u062a \u062a\u062a\u0641\u0651\u0631\u063a \u0623\u0635\u0644\u0627\u064b.";
        }
        String value = word == null ? "" : word.trim();
        if (value.length() == 0) {
            return "\u0627\u0643\u062a\u0628 \u0627\u0644\u0643\u0644\u0645\u0629 \u00ab\u0641\u0631\u0651\u063a\u00bb \u0628\u0646\u0641\u0633\u0643 \u0641\u064a \u0627\u0644\u062e\u0627\u0646\u0629.";
        }
        if (!"\u0641\u0631\u0651\u063a".equals(value)) {
            return "\u0627\u0644\u0643\u0644\u0645\u0629 \u0645\u0634 \u0645\u0637\u0627\u0628\u0642\u0629. \u0644\u0627\u0632\u0645 \u062a\u0643\u062a\u0628 \u00ab\u0641\u0631\u0651\u063a\u00bb \u0628\u0627\u0644\u0638\u0628\u0637.";
        }
        return "";
    }

    public static String emptyRoomSummary(int deleted, long exportedAt) {
        // The trailing note is added only when exportedAt is 0 or negative, so (5, 0) gives the
        // base sentence with 5 followed by the note.
        return "\u0647\u064a\u062a\u0641\u0651\u0631\u063a " + deleted + " \u0633\u062c\u0644 \u062d\u0636\u0648\u0631 \u0645\u0646 \u0627\u0644\u0645\u0643\u0646\u0629. \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u064a\u0646 \u0648\u0627\u0644\u0628\u0635\u0645\u0627\u062a \u0648\u0627\u0644\u0643\u0631\u0648\u062a \u0645\u0634 \u0647\u064a\u062a\u0644\u0645\u0633\u0648\u0627." + (exportedAt > 0L ? "" : " (\u0644\u0633\u0647 \u0645\u0641\u064a\u0634 \u062a\u0635\u062f\u064a\u0631 \u0645\u062a\u062d\u0642\u064e\u0651\u0642 \u0645\u0646\u0647)");
    }
}
