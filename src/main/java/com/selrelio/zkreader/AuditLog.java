/*
 * The operations log that AuditScreen shows: who did what and when. Each entry is one line of
 * audit.log in the app's files, its fields (time, action, user, detail, extra) separated by tabs;
 * tabs and line breaks inside a field become spaces. extra carries the punch key of a time
 * correction so the screen can offer to revert it.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AuditLog {
    public static class AuditEntry {
        public long time;
        public String action = "";
        public String user = "";
        public String detail = "";
        public String extra = "";

        public String formatTime() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
        }
    }

    public static void log(Context context, String action, String user, String detail) {
        logEntry(context, action, user, detail, "");
    }

    public static synchronized void logEntry(Context context, String action, String user,
                                             String detail, String extra) {
        String line = System.currentTimeMillis() + "\t" + clean(action) + "\t" + clean(user)
                + "\t" + clean(detail) + "\t" + clean(extra) + "\n";
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file(context), true),
                StandardCharsets.UTF_8)) {
            out.write(line);
        } catch (IOException ignored) {
            // The log never stops the operation it records.
        }
    }

    /** Newest first; a non-empty filter keeps entries whose action, user or detail contains it. */
    public static synchronized List<AuditEntry> readEntries(Context context, String filter) {
        List<AuditEntry> entries = new ArrayList<AuditEntry>();
        String wanted = filter == null ? "" : filter.trim();
        File file = file(context);
        if (!file.exists()) return entries;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 5) continue;
                AuditEntry e = new AuditEntry();
                try {
                    e.time = Long.parseLong(f[0]);
                } catch (NumberFormatException bad) {
                    continue;
                }
                e.action = f[1];
                e.user = f[2];
                e.detail = f[3];
                e.extra = f[4];
                if (wanted.length() > 0 && !(e.action.contains(wanted) || e.user.contains(wanted)
                        || e.detail.contains(wanted))) continue;
                entries.add(0, e);
            }
        } catch (IOException ignored) {
            // An unreadable log shows as empty.
        }
        return entries;
    }

    public static List<String[]> toRows(List<AuditEntry> entries) {
        List<String[]> rows = new ArrayList<String[]>();
        for (AuditEntry e : entries) {
            rows.add(new String[]{e.formatTime(), e.action, e.user, e.detail});
        }
        return rows;
    }

    public static String toCsv(List<AuditEntry> entries) {
        StringBuilder sb = new StringBuilder("time,action,user,detail\n");
        for (String[] row : toRows(entries)) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(BackupArchive.csvEscape(row[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "audit.log");
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
