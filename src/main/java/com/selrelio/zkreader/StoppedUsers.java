/*
 * Keeps a per-device list of stopped employees in a pipe-separated file in the app's files
 * directory, named by DeviceStorage.cacheKey. Reading skips blank lines, '#' lines, short lines
 * and lines whose numeric fields fail to parse; the header row falls in the last group. Saving and
 * removing rewrite the whole file: they read the current records, write the comment and header,
 * keep every record with a different user id, then append the new record if there is one. Fields
 * are cleaned by sanitizeField on the way out, so a stored value cannot split a line or add a
 * column.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * File-backed store of employees whose access was stopped, kept on the
 * app side only: filesDir/stopped_<cacheKey>.csv
 *
 * Line format (7 fields, after a comment line and a header row):
 *   when|uid|user_id|name|card|password|method
 */
public abstract class StoppedUsers {

    public static class StoppedUser {
        public long when;
        public int uid;
        public String userId = "";
        public String name = "";
        public long card;
        public String password = "";
        public String method = "";
    }

    public static File getStoppedFile(Context context) {
        // Each cache key has its own file.
        return new File(context.getFilesDir(), "stopped_" + DeviceStorage.cacheKey(context) + ".csv");
    }

    /**
     * Never throws: a missing file gives an empty list, and a read error is logged and returns
     * whatever was parsed before it.
     */
    public static synchronized List<StoppedUser> readStoppedUsers(Context context) {
        List<StoppedUser> list = new ArrayList<StoppedUser>();
        File f = getStoppedFile(context);
        if (!f.exists()) return list;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) continue;
                if (line.charAt(0) == '#') continue;
                // The -1 limit keeps trailing empty fields, so a line with an empty method still
                // has 7 fields; fields beyond the seventh are ignored.
                String[] p = line.split("\\|", -1);
                if (p.length < 7) {
                    System.out.println("skipped short line in " + getStoppedFile(context) + ": " + line);
                    continue;
                }
                try {
                    StoppedUser u = new StoppedUser();
                    // The header row lands here and fails, because "when" is not a number; it is
                    // logged and skipped like any bad line.
                    u.when = Long.parseLong(p[0]);
                    u.uid = Integer.parseInt(p[1]);
                    u.userId = p[2];
                    u.name = p[3];
                    // An unparsable card becomes 0 rather than dropping the line.
                    u.card = parseLongOrZero(p[4]);
                    u.password = p[5];
                    u.method = p[6];
                    list.add(u);
                } catch (Exception e) {
                    System.out.println("skipped line in " + getStoppedFile(context) + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("could not read stopped users file " + getStoppedFile(context) + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) {}
        }
        return list;
    }

    /**
     * Returns the first record whose user id matches exactly, or null; a null userId never
     * matches.
     */
    public static synchronized StoppedUser findStoppedUser(Context context, String userId) {
        List<StoppedUser> all = readStoppedUsers(context);
        for (StoppedUser u : all) {
            if (u.userId.equals(userId)) return u;
        }
        return null;
    }

    /** Adds/updates this user's stopped-record (dedup by user id). */
    public static void saveStoppedUser(Context context, StoppedUser user) throws java.io.IOException {
        List<StoppedUser> existing = readStoppedUsers(context);
        StringBuilder content = new StringBuilder();
        content.append("# ACME ACCESS stopped employees - app side only\n");
        content.append("when|uid|user_id|name|card|password|method\n");
        for (StoppedUser u : existing) {
            // Any earlier record for the same user id is left out and the new one is appended at
            // the end, so each id appears once.
            if (!u.userId.equals(user.userId)) content.append(toCsvLine(u));
        }
        content.append(toCsvLine(user));
        writeStoppedFile(context, content.toString());
    }

    /** Removes this user's stopped-record. */
    public static void removeStoppedUser(Context context, String userId) throws java.io.IOException {
        List<StoppedUser> existing = readStoppedUsers(context);
        StringBuilder content = new StringBuilder();
        content.append("# ACME ACCESS stopped employees - app side only\n");
        content.append("when|uid|user_id|name|card|password|method\n");
        for (StoppedUser u : existing) {
            if (!u.userId.equals(userId)) content.append(toCsvLine(u));
        }
        writeStoppedFile(context, content.toString());
    }

    public static String toCsvLine(StoppedUser u) {
        // when, uid and card are written as numbers; the text fields are cleaned so they cannot
        // add separators or line breaks.
        return u.when + "|" + u.uid + "|" + sanitizeField(u.userId) + "|" + sanitizeField(u.name)
            + "|" + u.card + "|" + sanitizeField(u.password) + "|" + sanitizeField(u.method) + "\n";
    }

    public static long parseLongOrZero(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }

    public static String sanitizeField(String value) {
        if (value == null) return "";
        // A pipe becomes '/' and a newline a space, then the value is trimmed, e.g. " A|B " is
        // stored as "A/B".
        return value.replace('|', '/').replace('\n', ' ').trim();
    }

    public static void writeStoppedFile(Context context, String content) throws java.io.IOException {
        File f = getStoppedFile(context);
        // Opened without append, so each write replaces the whole file.
        FileOutputStream out = new FileOutputStream(f, false); // overwrite
        try {
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Arabic label for a stop method, or the method itself if unknown. */
    public static String actionLabel(String action) {
        // Three known stop methods get fixed labels; any other value is returned unchanged.
        if ("card_password".equals(action)) return "منع الكارت والباسورد";
        if ("everything".equals(action)) return "منع الدخول تمامًا (بصمات + كارت + باسورد)";
        if ("removed".equals(action)) return "مسح الموظف من المكنة";
        return action;
    }
}
