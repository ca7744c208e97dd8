/*
 * Encodes a migration row as one line of thirteen '|'-separated fields, decodes it again, and
 * hashes lists of rows without regard to their order. Text fields pass through escapeField, so
 * separators and line breaks never appear raw. That lets SnapshotCrypto join rows with newlines
 * and lets parseRow split on '|'. hashRows and hashRowCounts sort the per-row strings before
 * hashing, so the same rows in any order give the same SHA-256 hex digest.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class RowCodec {
    /**
     * The field order here fixes the column positions that parseRow reads; numeric fields are
     * appended as they are, without escaping.
     */
    public static String serializeRow(MigrationRules.MigrationRow row) {
        return RowCodec.escapeField(row.key) + "|" + RowCodec.escapeField(row.title) + "|" + row.kindCode + "|" + RowCodec.escapeField(row.encryptedName) + "|" + RowCodec.escapeField(row.subtitle) + "|" + RowCodec.escapeField(row.note) + "|" + row.sequence + "|" + row.durationCode + "|" + RowCodec.escapeField(row.category) + "|" + RowCodec.escapeField(row.label) + "|" + row.createdAt + "|" + row.updatedAt + "|" + row.uploadState;
    }

    public static MigrationRules.MigrationRow parseRow(String line) {
        if (line == null || line.length() == 0) {
            return null;
        }
        // A limit of -1 keeps trailing empty strings, so the count check sees every column;
        // escaped pipes appear as "\p" and never split a field.
        String[] p = line.split("\\|", -1);
        if (p.length != 13) {
            return null;
        }
        try {
            MigrationRules.MigrationRow row = new MigrationRules.MigrationRow();
            row.key = RowCodec.unescapeField(p[0]);
            row.title = RowCodec.unescapeField(p[1]);
            row.kindCode = Integer.parseInt(p[2]);
            row.encryptedName = RowCodec.unescapeField(p[3]);
            row.subtitle = RowCodec.unescapeField(p[4]);
            row.note = RowCodec.unescapeField(p[5]);
            row.sequence = Integer.parseInt(p[6]);
            row.durationCode = Integer.parseInt(p[7]);
            row.category = RowCodec.unescapeField(p[8]);
            row.label = RowCodec.unescapeField(p[9]);
            row.createdAt = Long.parseLong(p[10]);
            row.updatedAt = Long.parseLong(p[11]);
            // If any numeric column fails to parse, an empty one for example, the whole row
            // becomes null rather than a partly filled row.
            row.uploadState = Integer.parseInt(p[12]);
            return row;
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static String hashRows(List rows) {
        ArrayList<String> serialized = new ArrayList<String>();
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            MigrationRules.MigrationRow row = (MigrationRules.MigrationRow)iterator.next();
            serialized.add(RowCodec.serializeRow(row));
        }
        // Sorting makes the digest independent of list order; duplicates are kept, so two equal
        // rows hash differently from one.
        Collections.sort(serialized);
        StringBuilder join = new StringBuilder();
        for (String line : serialized) {
            join.append(line).append('\n');
        }
        return RowCodec.sha256Hex(join.toString());
    }

    public static String hashRowCounts(List rows) {
        ArrayList<String> serialized = new ArrayList<String>();
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            MigrationRules.MigrationRow row = (MigrationRules.MigrationRow)iterator.next();
            // Only the key and the upload state enter this digest, so rows that differ only in
            // other fields hash alike; key "a" with state 1 contributes the line "a=1".
            serialized.add(row.key + "=" + row.uploadState);
        }
        Collections.sort(serialized);
        StringBuilder join = new StringBuilder();
        for (String line : serialized) {
            join.append(line).append('\n');
        }
        return RowCodec.sha256Hex(join.toString());
    }

    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, giving 64 characters; if an
                // exception occurs the result is the empty string instead.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception ignored) {
            return "";
        }
    }

    // "\N" stands for null; backslash, '|' and line breaks are escaped so a row fits on one line
    public static String escapeField(String value) {
        if (value == null) {
            return "\\N";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            // A literal backslash is doubled, so a real value "\N" is written as "\\N" and does
            // not collide with the null marker.
            if (ch == '\\') {
                sb.append("\\\\");
                continue;
            }
            if (ch == '|') {
                sb.append("\\p");
                continue;
            }
            if (ch == '\n') {
                sb.append("\\n");
                continue;
            }
            if (ch == '\r') {
                sb.append("\\r");
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Only the exact string "\N" decodes to null. A backslash before any other character yields
     * that character, and a lone trailing backslash is kept, so "a\pb" gives "a|b". Null input
     * throws on value.length().
     */
    public static String unescapeField(String value) {
        if ("\\N".equals(value)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == '\\') {
                    sb.append('\\');
                } else if (next == 'p') {
                    sb.append('|');
                } else if (next == 'n') {
                    sb.append('\n');
                } else if (next == 'r') {
                    sb.append('\r');
                } else {
                    sb.append(next);
                }
            } else {
                sb.append(ch);
            }
            ++i;
        }
        return sb.toString();
    }
}
