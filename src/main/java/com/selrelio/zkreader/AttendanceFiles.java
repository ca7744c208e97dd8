/*
 * Keeps manually entered attendance records as pipe-separated UTF-8 lines in the app's private
 * files directory, in a file whose name carries DeviceStorage.cacheKey. Loading, appending,
 * updating and deleting all get the path from prepareAttendanceFile, which first moves a legacy
 * file with no device in its name into the current one. readRecords skips blank, '#' and
 * column-header lines and parses the rest into AttendanceRecord objects, reporting unreadable
 * lines as RecordIssue entries when a list is given. Updates and deletes reload every record and
 * rewrite the whole file. The synchronized methods share the class lock, so within one process
 * these rewrites do not interleave with appends or reads.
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
 * Manual attendance records kept on the application side only, in one
 * private file per device so records from different devices never mix.
 */
public abstract class AttendanceFiles {

    public static File attendanceFile(Context ctx) {
        // The name changes whenever the cache key changes, so each key value gets its own file.
        return new File(ctx.getFilesDir(), "manual_attendance_" + DeviceStorage.cacheKey(ctx) + ".csv");
    }

    /**
     * Prepare the attendance file for the CURRENT device and return it.
     * Moves the old shared file over to the current device first.
     */
    public static File prepareAttendanceFile(Context ctx) {
        migrateLegacyFile(ctx);
        return attendanceFile(ctx);
    }

    /** The old shared file had no device in its name - move it to the current device view. */
    public static void migrateLegacyFile(Context ctx) {
        File legacy = new File(ctx.getFilesDir(), "manual_attendance.csv");
        if (!legacy.exists()) return;
        File current = attendanceFile(ctx);
        try {
            // A plain rename is tried first. Because || short-circuits, no rename is attempted
            // when a current file already exists, and the block below runs only in that case or
            // when the rename fails.
            if (current.exists() || !legacy.renameTo(current)) {
                // An existing current file wins, and the legacy file is left where it is without
                // being merged.
                if (current.exists()) {
                    System.out.println("old manual file left as it is: " + legacy);
                    return;
                }
                // The rename failed and there is no current file, so data lines are copied by
                // hand. An old "created|" header is not a '#' line, so it is copied too, and
                // readRecords later skips it.
                StringBuilder kept = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(legacy), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0 || line.charAt(0) == '#') continue;
                    kept.append(line).append('\n');
                }
                reader.close();
                // A legacy file holding only blank or comment lines creates no current file, but
                // it is still renamed below.
                if (kept.length() > 0) {
                    writeText(current, "# EXAMPLE TIMEKEEPER manual attendance - app side only\n"
                        + "created|user_id|name|date|time|punch|reason\n", false);
                    writeText(current, kept.toString(), true);
                }
                // Renaming to .migrated stops later calls from copying the file again. If this
                // rename fails after a current file was written, later calls stop at the
                // existing-file check above.
                if (!legacy.renameTo(new File(ctx.getFilesDir(), "manual_attendance.csv.migrated"))) {
                    System.out.println("copied, old manual file kept at " + legacy);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller still gets the current path.
            System.out.println("manual file move failed, old file kept: " + legacy + ": "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Load manual records for the CURRENT device only - other devices have their own view. */
    public static synchronized List loadAllRecords(Context ctx) {
        return loadRecordsInto(ctx, null);
    }

    /**
     * Same as loadAllRecords but collects every line it could not read into
     * issues; a bad line does not stop the lines after it from being read.
     */
    public static synchronized List loadRecordsInto(Context ctx, java.util.List issues) {
        return readRecords(prepareAttendanceFile(ctx), issues);
    }

    public static synchronized List readRecords(File file, java.util.List issues) {
        List records = new ArrayList();
        if (file == null || !file.exists()) return records;
        BufferedReader reader = null;
        try {
            int lineNo = 0;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                if (line.length() == 0 || line.charAt(0) == '#') continue;
                if (line.startsWith("created|")) continue;
                try {
                    AttendanceRecord r = parseRecord(line);
                    if (r != null) records.add(r);
                    else addIssue(issues, lineNo, line, "مش سطر حضور يدوي معروف");
                } catch (Exception e) {
                    addIssue(issues, lineNo, line, e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            addIssue(issues, 0, "", "الملف نفسه مش مقروء: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return records;
    }

    public static void addIssue(java.util.List list, int lineNo, String lineText, String message) {
        if (list == null) return;
        RecordIssue i = new RecordIssue();
        i.lineNumber = lineNo;
        i.lineText = lineText == null ? "" : lineText;
        i.message = message;
        list.add(i);
    }

    public static AttendanceRecord parseRecord(String line) {
        // The -1 limit keeps trailing empty fields, so "5|12|A|d|t|1|" splits into seven parts,
        // giving punch 1 and an empty reason.
        String[] f = line.split("\\|", -1);
        // Fewer than six fields gives null. A non-numeric created or punch field throws
        // NumberFormatException, which readRecords records as an issue.
        if (f.length < 6) return null;
        AttendanceRecord r = new AttendanceRecord();
        r.createdAt = Long.parseLong(f[0].trim());
        r.userId = f[1];
        r.userName = f[2];
        r.date = f[3];
        r.time = f[4];
        r.punch = Integer.parseInt(f[5].trim());
        r.reason = f.length > 6 ? f[6] : "";
        return r;
    }

    public static synchronized void appendRecord(Context ctx, AttendanceRecord record) throws IOException {
        File file = prepareAttendanceFile(ctx);
        if (!file.exists()) {
            writeText(file, "# EXAMPLE TIMEKEEPER manual attendance - app side only\n"
                + "created|user_id|name|date|time|punch|reason\n", false);
        }
        writeText(file, formatRecord(record), true);
    }

    /**
     * Edit a manual record by rewriting the whole file.
     * Only the first record matching user, date, time and kind gets the new
     * date and time.
     */
    public static synchronized void updateRecord(Context ctx, String userId, String oldDate,
                                                 String oldTime, int kind, String newDate,
                                                 String newTime) throws IOException {
        // The file is rebuilt only from records that parsed, so unreadable lines and extra comment
        // lines are not written back.
        List records = loadAllRecords(ctx);
        StringBuilder out = new StringBuilder();
        out.append("# EXAMPLE TIMEKEEPER manual attendance - app side only\n");
        out.append("created|user_id|name|date|time|punch|reason\n");
        boolean replaced = false;
        for (int i = 0; i < records.size(); i++) {
            AttendanceRecord row = (AttendanceRecord) records.get(i);
            // The replaced flag limits the change to the first match in file order. createdAt and
            // reason are kept, and when nothing matches, the same records are written back.
            if (!replaced && row.userId.equals(userId) && row.date.equals(oldDate)
                    && row.time.equals(oldTime) && row.punch == kind) {
                row.date = newDate;
                row.time = newTime;
                replaced = true;
            }
            out.append(formatRecord(row));
        }
        writeText(prepareAttendanceFile(ctx), out.toString(), false);
    }

    public static String formatRecord(AttendanceRecord r) {
        return r.createdAt + "|" + sanitizeField(r.userId) + "|" + sanitizeField(r.userName)
            + "|" + r.date + "|" + r.time + "|" + r.punch + "|" + sanitizeField(r.reason) + "\n";
    }

    /** Remove the records created at the given moment by rewriting the whole file. */
    public static synchronized void deleteRecord(Context ctx, long createdAt) throws IOException {
        List records = loadAllRecords(ctx);
        StringBuilder out = new StringBuilder();
        out.append("# EXAMPLE TIMEKEEPER manual attendance - app side only\n");
        out.append("created|user_id|name|date|time|punch|reason\n");
        for (int i = 0; i < records.size(); i++) {
            AttendanceRecord r = (AttendanceRecord) records.get(i);
            // Every record sharing this createdAt value is removed, not just the first one.
            if (r.createdAt == createdAt) continue;
            out.append(formatRecord(r));
        }
        writeText(prepareAttendanceFile(ctx), out.toString(), false);
    }

    public static class AttendanceRecord {
        public long createdAt;
        public String userId = "";
        public String userName = "";
        public String date = "";
        public String time = "";
        public int punch;
        public String reason = "";

        public String punchLabel() {
            return punch == 1 ? "خروج" : "دخول";
        }
    }

    /** One record line that could not be read and why. */
    public static class RecordIssue {
        public int lineNumber;
        public String lineText = "";
        public String message = "";

        public String describe() {
            return "سطر " + lineNumber + ": " + message;
        }
    }

    public static String sanitizeField(String value) {
        if (value == null) return "";
        // '|' becomes '/' and a newline becomes a space, so a field stays within one column and
        // one line. For example " a|b\n" becomes " a/b " and then "a/b" after the trim.
        return value.replace('|', '/').replace('\n', ' ').trim();
    }

    public static void writeText(File file, String text, boolean append) throws IOException {
        // With append false the file is truncated, which the rewrite methods depend on. The stream
        // is closed even when the write throws, and the IOException still reaches the caller.
        FileOutputStream fos = new FileOutputStream(file, append);
        try {
            fos.write(text.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
