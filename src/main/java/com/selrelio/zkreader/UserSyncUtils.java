/*
 * Prepares a device's user list for upload and decides when to send it. buildUsersJson and
 * usersHash filter records the same way, dropping those without a userId and trimming names, so
 * the fingerprint follows the uploaded userIds and names; uid is in the payload but not in the
 * hash. shouldSync compares that fingerprint and the last sync time, and parseUsers and countGone
 * read the server's reply as string arrays.
 */
package com.selrelio.zkreader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.JsonParser;

/**
 * Pure helpers for device-user sync. Normalization and fingerprinting happen
 * on the reader so pushes stay small and stable.
 */
public abstract class UserSyncUtils {

    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    public static final long USER_SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    // JSON body listing the device's users.
    public static String buildUsersJson(String device, List users)
    {
        StringBuilder b = new StringBuilder(users.size() * 96 + 64);
        b.append("{\"device\":\"").append(escapeJson(device)).append('"');
        // The payload marks the list as complete whatever was filtered out below.
        b.append(",\"complete\":true,\"rows\":[");
        boolean first = true;
        for (Object o : users) {
            DeviceSession.UserRecord u = (DeviceSession.UserRecord) o;
            if (u == null || u.userId == null || u.userId.length() == 0)
                continue;
            // Commas go only between emitted rows, so skipped records leave no gaps: three records
            // with the middle one lacking a userId yield two rows and one comma.
            if (!first) b.append(',');
            first = false;
            b.append("{\"userId\":\"")
                    .append(escapeJson(u.userId)).append('"');
            String name = u.hasCustomName() ? u.name.trim() : "";
            b.append(",\"name\":\"").append(escapeJson(name)).append('"');
            b.append(",\"uid\":").append(u.uid);
            b.append('}');
        }
        b.append("]}");
        return b.toString();
    }

    // sorted (userId|name) lines -> SHA-256 hex.
    public static String usersHash(List users)
    {
        List lines = new ArrayList();
        if (users != null) {
            for (Object o : users) {
                DeviceSession.UserRecord u =
                        (DeviceSession.UserRecord) o;
                if (u == null || u.userId == null
                        || u.userId.length() == 0)
                    continue;
                String name = u.hasCustomName() ? u.name.trim() : "";
                lines.add(u.userId + "|" + name);
            }
        }
        // Sorting makes the hash independent of device order; the sort is by string, so "12|Sara"
        // comes before "7|Ali". A null or empty list hashes the empty string.
        Collections.sort(lines);
        StringBuilder b = new StringBuilder();
        for (Object line : lines)
            b.append((String) line).append('\n');
        return sha256Hex(b.toString());
    }

    // same fingerprint -> only resync after interval elapsed.
    public static boolean shouldSync(long lastSyncMs, String lastHash,
                                     String currentHash, long nowMs)
    {
        // Trace: no current hash never syncs; otherwise a last time of 0 or less syncs, a changed
        // or missing last hash syncs, and an unchanged hash syncs only after the interval, so
        // false after 5 hours and true at 6.
        if (currentHash == null || currentHash.length() == 0)
            return false;
        if (lastSyncMs <= 0)
            return true;
        if (lastHash == null || !currentHash.equals(lastHash))
            return true;
        return nowMs - lastSyncMs >= USER_SYNC_INTERVAL_MS;
    }

    // users reply -> rows.
    // each row: { userId, name, onDevice("1"/"0"), lastSeen }
    public static List parseUsers(String body)
    {
        List out = new ArrayList();
        if (body == null || body.length() == 0)
            return out;
        Object root;
        try {
            root = JsonParser.parse(body);
        } catch (Throwable t) {
            return out;
        }
        List arr = JsonParser.asList(JsonParser.navigate(root, "users"));
        // A body that fails to parse or has no users list gives an empty result, the same as an
        // empty body.
        if (arr == null)
            return out;
        for (Object row : arr) {
            String userId = JsonParser.getString(row, "userId");
            if (userId == null || userId.length() == 0)
                continue;
            // onDevice becomes "1" only when the parsed value is exactly 1; lastSeen is kept as
            // its decimal string.
            out.add(new String[]{
                    userId,
                    JsonParser.getString(row, "name"),
                    JsonParser.getLong(row, "onDevice") == 1 ? "1" : "0",
                    String.valueOf(JsonParser.getLong(row, "lastSeen")),
            });
        }
        return out;
    }

    // rows not on the device (column index 2)
    public static int countGone(List rows)
    {
        if (rows == null) return 0;
        int n = 0;
        for (Object o : rows) {
            String[] r = (String[]) o;
            // Rows too short to have index 2 are skipped rather than counted; any value other than
            // "1" counts as gone.
            if (r == null || r.length <= 2) continue;
            if (!"1".equals(r[2])) n++;
        }
        return n;
    }

    public static String escapeJson(String s)
    {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    // Other control characters become a backslash-u escape with four lowercase hex
                    // digits; characters from 0x20 up, including non-ASCII, are copied unchanged.
                    if (c < 0x20)
                        b.append(String.format("\\u%04x", (int) c));
                    else
                        b.append(c);
            }
        }
        return b.toString();
    }

    public static String sha256Hex(String text)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(text.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                // Masking with 0xff undoes sign extension, so byte -1 becomes 255 and prints as
                // "ff"; the whole result is 64 hex digits.
                int v = d[i] & 0xff;
                b.append(Character.forDigit(v >> 4 & 0xf, 16));
                b.append(Character.forDigit(v & 0xf, 16));
            }
            return b.toString();
        } catch (Throwable t) {
            // If hashing fails, the fallback is String.hashCode in hex, a shorter value that will
            // not equal a stored SHA-256 hash.
            return Integer.toHexString(text.hashCode());
        }
    }
}
