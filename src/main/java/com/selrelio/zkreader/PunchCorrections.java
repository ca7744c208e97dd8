/*
 * Stores app-side timestamp corrections for attendance punches in a per-device text file, and
 * applies them to records read from the device, in memory only. Each load reads the whole file
 * into a CorrectionFile, which holds corrections keyed by user id, verify mode and an HMAC digest
 * of the raw time, plus the lines it could not parse. Each save or removal edits that object and
 * rewrites the file whole. Digests use a salt created once per install and kept in preferences,
 * and punchKey, parseCorrections and applyCorrectionsTo must all build keys the same way for a
 * correction to find its record.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.TokenUtil;

/**
 * App-side correction of punch timestamps.
 *
 * Corrections are kept in punch_fixes_<device key>.csv and only change the
 * records in memory after they are read; the device itself is not written.
 *
 * A punch is matched by user_id|verify_mode|digest, the digest being derived
 * from the record's raw time under this install's salt.
 */
public abstract class PunchCorrections {

    /** One correction, exactly as it sits in the fixes file. */
    public static class Correction {
        /**
         * Parsed with parseUserId from the line's created field; an unparseable value becomes 0.
         */
        public long created;
        public String key = "";        // user_id|verify_mode|digest
        public String userId = "";
        public String name = "";
        /**
         * applyCorrectionsTo reads these by fixed position as yyyy-MM-dd and HH:mm:ss.
         */
        public String newDate = "";
        public String newTime = "";
        /**
         * Empty for six-field lines; applyCorrectionsTo then leaves the record note empty.
         */
        public String origDate = "";
        public String origTime = "";
    }

    /** Strips the fields separator and line breaks out of a free-text field. */
    public static String cleanText(String s) {
        return stripDelimiters(s);
    }

    // ------ the per-install salt ------

    /** Returns the stored salt, making and storing a new one when none of at least 32 chars is kept. */
    public static String getOrCreateSalt(Context context) {
        // A new salt changes every digest, so stored v2 and six-field keys would no longer match
        // any record; nine-field lines are rekeyed from their raw time under whatever salt is
        // current.
        SharedPreferences prefs = context.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
        String salt = prefs.getString("punch_salt", "");
        if (salt == null || salt.length() < 32) {
            salt = TokenUtil.newRandomToken();
            prefs.edit().putString("punch_salt", salt).apply();
        }
        return salt;
    }

    /**
     * The same user_id|verify_mode|digest layout that applyCorrectionsTo builds for each record,
     * so a correction saved under this key is found when the record is next read.
     */
    public static String punchKey(Context context, DeviceSession.AttendanceRecord record) {
        return record.userId + "|" + record.verifyMode + "|"
                + TokenUtil.hmacHex(getOrCreateSalt(context), record.hexTime);
    }

    // ------ the file: one line per corrected punch ------

    public static File fixesFile(Context context) {
        // One file per device key, in the app's private files directory.
        return new File(context.getFilesDir(), "punch_fixes_" + DeviceStorage.cacheKey(context) + ".csv");
    }

    /** What the fixes file holds, read apart without deciding how to apply it yet. */
    public static class CorrectionFile {
        public final Map correctionsByKey = new LinkedHashMap();   // key -> Correction
        public final List unparsedLines = new ArrayList();         // lines not read as corrections, kept verbatim
        /**
         * Any accepted nine-field line sets this, and loadCorrections then rewrites the file.
         */
        public boolean legacyFormat;                               // a nine-field line was read

        /**
         * Writes four '#' header lines, which parseCorrections skips, then one ten-field v2 line
         * per correction in map order, then the unparsed lines verbatim. Unreadable lines
         * therefore survive each rewrite but move to the end.
         */
        public String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append("# NORTHWIND TIMECLOCK punch corrections - app side only\n");
            sb.append("# v2|created|user_id|name|punch|digest|new_date|new_time|orig_date|orig_time\n");
            sb.append("# orig_date/orig_time is the device's own time before the change, kept so a\n");
            sb.append("# corrected row can always say what it was. The device record is never touched.\n");
            for (Object o : correctionsByKey.values()) {
                Correction c = (Correction) o;
                // Verify mode and digest come from the key, but the user id comes from c.userId;
                // parsing rebuilds the key from these fields, so the two must agree for a
                // rewritten line to keep its key.
                String[] keyParts = c.key.split("\\|", -1);
                String originalDigest = keyParts.length > 2 ? keyParts[2] : "";
                String originalVerifyMode = keyParts.length > 1 ? keyParts[1] : "";
                sb.append("v2|").append(c.created).append('|');
                sb.append(cleanText(c.userId)).append('|');
                sb.append(cleanText(c.name)).append('|');
                sb.append(cleanText(originalVerifyMode)).append('|');
                sb.append(cleanText(originalDigest)).append('|');
                sb.append(c.newDate).append('|');
                sb.append(c.newTime).append('|');
                sb.append(c.origDate == null ? "" : c.origDate).append('|');
                sb.append(c.origTime == null ? "" : c.origTime).append('\n');
            }
            for (Object o : unparsedLines) sb.append((String) o).append('\n');
            return sb.toString();
        }
    }

    /**
     * Reads the fixes file text. v2 lines are taken as written; nine-field
     * lines get their digest derived from the raw time under the given salt;
     * six-field lines keep their stored key. Comment lines are skipped and any
     * other line is kept as unparsed.
     */
    public static CorrectionFile parseCorrections(String raw, String salt) {
        CorrectionFile result = new CorrectionFile();
        if (raw == null) return result;
        // Empty and '#' lines are dropped, not kept as unparsed; serialize writes the header
        // afresh.
        for (String line : raw.split("\n")) {
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            String[] parts = line.split("\\|", -1);
            Correction c = null;
            // A line with exactly ten fields beginning "v2" is handled only here: if its new date
            // or time is empty, it becomes unparsed rather than trying the older formats.
            if (parts.length == 10 && "v2".equals(parts[0])) {
                if (parts[6].length() > 0 && parts[7].length() > 0) {
                    c = new Correction();
                    // The key is rebuilt from fields 2, 4 and 5 in punchKey's layout.
                    c.created = parseUserId(parts[1]);
                    c.userId = parts[2];
                    c.name = parts[3];
                    c.key = parts[2] + "|" + parts[4] + "|" + parts[5];
                    c.newDate = parts[6];
                    c.newTime = parts[7];
                    c.origDate = parts[8];
                    c.origTime = parts[9];
                }
            } else if (parts.length >= 9) {
                // created|user_id|raw_time|verify_mode|name|orig_date|orig_time|new_date|new_time:
                // the digest is derived from the raw time under the current salt.
                if (isDigits(parts[2]) && isDigits(parts[3])
                        && parts[7].length() > 0 && parts[8].length() > 0) {
                    // Lines of nine or more fields that are not v2 end up here. Example:
                    // created|12|123456|1|name|... gives userId "12" and key "12|1|" plus the HMAC
                    // of "123456" under the salt passed in.
                    c = new Correction();
                    c.created = parseUserId(parts[0]);
                    c.userId = parts[1];
                    c.name = parts[4];
                    c.newDate = parts[7];
                    c.newTime = parts[8];
                    c.origDate = parts[5];
                    c.origTime = parts[6];
                    c.key = c.userId + "|" + parts[3] + "|" + TokenUtil.hmacHex(salt, parts[2]);
                    result.legacyFormat = true;
                }
            } else if (parts.length == 6) {
                // created|key|user_id|name|new_date|new_time, the key kept as stored.
                String[] keyParts = parts[1].split("\\|", -1);
                if (keyParts.length == 3 && isDigits(keyParts[1])
                        && keyParts[2].matches("[0-9a-f]{16}")
                        && parts[4].length() > 0 && parts[5].length() > 0) {
                    c = new Correction();
                    c.created = parseUserId(parts[0]);
                    c.key = parts[1];
                    c.userId = parts[2];
                    c.name = parts[3];
                    c.newDate = parts[4];
                    c.newTime = parts[5];
                }
            }
            // A later line with the same key replaces the earlier correction but keeps its first
            // position.
            if (c != null) {
                result.correctionsByKey.put(c.key, c);
            } else {
                result.unparsedLines.add(line);
            }
        }
        return result;
    }

    /**
     * Parses a trimmed long; any failure, null included, returns 0.
     */
    public static long parseUserId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Re-joins lines with '\n', which drops any '\r'. On an error it prints a message and returns
     * what was read so far, possibly nothing.
     */
    public static String readFileText(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception ex) {
            System.out.println("corrections file not readable: " + file + ": "
                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    public static CorrectionFile loadCorrections(Context context) {
        File file = fixesFile(context);
        // A missing file gives an empty result, without creating a salt or a file.
        if (!file.exists()) return new CorrectionFile();
        // The salt matters here only for rekeying nine-field lines.
        CorrectionFile parsed = parseCorrections(readFileText(file), getOrCreateSalt(context));
        // Nine-field lines are written back in the v2 format.
        if (parsed.legacyFormat) {
            // If the write fails, the old-format file stays, and the migration is tried again on
            // the next load.
            try {
                writeCorrections(context, parsed);
            } catch (IOException ignored) {
                // The corrections just read are returned either way.
            }
        }
        return parsed;
    }

    public static Map loadCorrectionMap(Context context) {
        return loadCorrections(context).correctionsByKey;
    }

    /**
     * Synchronized on the class, as are removeCorrection and applyCorrections, so their
     * load-edit-write cycles do not interleave. A correction with an equal key replaces the stored
     * one.
     */
    public static synchronized void saveCorrection(Context context, Correction correction) throws IOException {
        CorrectionFile file = loadCorrections(context);
        file.correctionsByKey.put(correction.key, correction);
        writeCorrections(context, file);
    }

    /**
     * Rewrites the file even when the key was absent, creating it with only the header if it did
     * not exist.
     */
    public static synchronized void removeCorrection(Context context, String key) throws IOException {
        CorrectionFile file = loadCorrections(context);
        file.correctionsByKey.remove(key);
        writeCorrections(context, file);
    }

    public static void writeCorrections(Context context, CorrectionFile file) throws IOException {
        // append is false, so the file is truncated and rewritten whole from serialize().
        FileOutputStream out = new FileOutputStream(fixesFile(context), false);
        try {
            out.write(file.serialize().getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    // ------ applying: replace the displayed timestamp, record the original --

    /** Applies the device's corrections to the records, in place. */
    public static synchronized void applyCorrections(Context context, List records) {
        // Returns before reading the salt when no corrections exist.
        Map corrections = loadCorrectionMap(context);
        if (corrections.isEmpty()) return;
        applyCorrectionsTo(corrections, getOrCreateSalt(context), records);
    }

    /**
     * Applies corrections to the records whose key, built with the given salt,
     * matches a stored one.
     */
    public static void applyCorrectionsTo(Map corrections, String salt, List records) {
        if (corrections.isEmpty()) return;
        for (Object o : records) {
            DeviceSession.AttendanceRecord record = (DeviceSession.AttendanceRecord) o;
            // Builds each record's key the same way as punchKey; list elements must be
            // DeviceSession.AttendanceRecord.
            String digest = TokenUtil.hmacHex(salt, record.hexTime);
            String key = record.userId + "|" + record.verifyMode + "|" + digest;
            Correction c = (Correction) corrections.get(key);
            if (c == null) continue;

            // The displayed timestamp becomes the corrected one; the device's
            // own time is kept in the note.
            record.date = c.newDate;
            record.time = c.newTime;
            // note gets "origDate origTime" when origDate is set, else empty.
            record.note = (c.origDate.length() == 0) ? "" : c.origDate + " " + c.origTime;
            record.extra = "معدّل";

            // Recompute the weekday and epoch from the corrected time.
            int[] d = parseDate(c.newDate);
            int[] t = parseTime(c.newTime);
            // If either value fails to parse, date and time are already replaced, but weekday and
            // epochSeconds keep the device's values, and only a console message is printed.
            if (d != null && t != null) {
                record.weekday = DeviceSession.weekdayName(d[0], d[1], d[2]);
                record.epochSeconds = DeviceSession.toEpochSeconds(d[0], d[1], d[2], t[0], t[1], t[2]);
            } else {
                System.out.println("correction not applied, unreadable time: user="
                        + c.userId + " newDate=" + c.newDate + " newTime=" + c.newTime);
            }
        }
    }

    /**
     * Reads year, month and day from positions 0-4, 5-7 and 8-10 without checking the separators;
     * shorter or non-numeric input returns null, and anything past ten characters is ignored.
     */
    public static int[] parseDate(String value) {
        try {
            if (value == null || value.length() < 10) return null;
            return new int[]{
                    Integer.parseInt(value.substring(0, 4)),
                    Integer.parseInt(value.substring(5, 7)),
                    Integer.parseInt(value.substring(8, 10))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same positional reading for HH:mm:ss: "08:25:30" gives {8, 25, 30}; input shorter than eight
     * characters or non-numeric returns null.
     */
    public static int[] parseTime(String value) {
        try {
            if (value == null || value.length() < 8) return null;
            return new int[]{
                    Integer.parseInt(value.substring(0, 2)),
                    Integer.parseInt(value.substring(3, 5)),
                    Integer.parseInt(value.substring(6, 8))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------ validation helpers ----------------------------------------------

    public static boolean isValidDate(String value) {
        // Strict parsing rejects out-of-range fields such as month 13. Since parse accepts a valid
        // prefix, the length check rejects trailing text and one-digit months or days. A null
        // value throws inside the try and returns false.
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fmt.setLenient(false);
            fmt.parse(value.trim());
            return value.trim().length() == 10;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As for dates: "25:00:00" fails the strict parse, and "8:05:00" fails the length check.
     */
    public static boolean isValidTime(String value) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
            fmt.setLenient(false);
            fmt.parse(value.trim());
            return value.trim().length() == 8;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ASCII digits only; null and empty give false.
     */
    public static boolean isDigits(String s) {
        return s != null && s.length() > 0 && s.matches("[0-9]+");
    }

    /**
     * '|' becomes '/' and newlines become spaces before trimming, so a cleaned free-text field
     * cannot add fields or lines to the fixes file.
     */
    public static String stripDelimiters(String s) {
        if (s == null) return "";
        return s.replace('|', '/').replace('\n', ' ').trim();
    }
}
