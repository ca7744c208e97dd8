/*
 * Records the most recent crash so it outlives the process: install chains a default
 * uncaught-exception handler that calls saveCrash, which writes the thread name and stack trace to
 * the zkreader_crash prefs and to last-crash.txt in the app files directory. loadLastCrash returns
 * the stored report only when it was saved under the current version code, discarding it
 * otherwise, and getRecentLines cuts it to a short preview. Saving, loading and clearing swallow
 * their own errors.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

// بنسجل آخر كراش في الـ SharedPreferences وفي ملف نصي عشان يفضل بعد ما البروسيس يموت.
public abstract class CrashLog {

    public static volatile boolean installed;

    // بيتسجل مرة واحدة؛ بيحفظ أي كراش وبعدين يسلمه للـ handler اللي كان قبله.
    public static void install(final android.content.Context context) {
        // The flag makes repeated calls keep a single handler instead of wrapping it again.
        if (installed) {
            return;
        }
        installed = true;
        // The application context is held, not the caller's, since the handler lives for the whole
        // process.
        final android.content.Context appContext = context.getApplicationContext();
        // The handler found here runs after the save, so whatever handled crashes before still
        // does.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread, Throwable error) {
                try {
                    // Any failure while saving is ignored so the chained handler is still reached.
                    saveCrash(appContext, thread == null ? "?" : thread.getName(), error);
                } catch (Throwable ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static void saveCrash(android.content.Context context, String threadName, Throwable error) {
        try {
            StringWriter stack = new StringWriter();
            PrintWriter printer = new PrintWriter(stack);
            if (error != null) {
                error.printStackTrace(printer);
            }
            printer.flush();
            // The report is the thread name on its own line followed by the stack trace; a null
            // error leaves only the name line.
            String report = (threadName == null ? "" : threadName + "\n") + stack.toString();
            getCrashPrefs(context).edit()
                    .putString("last", report)
                    .putLong("at", System.currentTimeMillis())
                    .putInt("build", getBuildVersion(context))
                    .apply();
            File file = new File(context.getFilesDir(), "last-crash.txt");
            // The file is overwritten each time, so it holds only the latest crash; loadLastCrash
            // reads only the prefs copy.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(report.getBytes("UTF-8"));
                out.flush();
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static int getBuildVersion(android.content.Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable ignored) {
            // -1 marks an unknown version; a crash saved and loaded with -1 on both sides still
            // matches.
            return -1;
        }
    }

    // بنرجع بس كراش النسخة الحالية؛ لو الـ build اتغير بنمسح الكراش القديم.
    public static String loadLastCrash(android.content.Context context) {
        try {
            String report = getCrashPrefs(context).getString("last", "");
            if (report == null || report.length() == 0) {
                return "";
            }
            int savedBuild = getCrashPrefs(context).getInt("build", -1);
            // A missing build key also reads as -1, so it matches only when the current version is
            // unknown too; a mismatch deletes both the report and the file.
            if (savedBuild != getBuildVersion(context)) {
                clearLastCrash(context);
                return "";
            }
            return report;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void clearLastCrash(android.content.Context context) {
        try {
            getCrashPrefs(context).edit().remove("last").remove("at").remove("build").apply();
            File file = new File(context.getFilesDir(), "last-crash.txt");
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    // أول 6 سطور مش فاضيين من آخر كراش.
    public static String getRecentLines(android.content.Context context) {
        String all = loadLastCrash(context);
        if (all.length() == 0) {
            return "";
        }
        String[] parts = all.split("\n");
        StringBuilder out = new StringBuilder();
        int kept = 0;
        // Blank lines are skipped and kept lines trimmed, so stack-frame indentation is dropped; a
        // thread name counts as the first of the 6 lines.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null || parts[i].trim().length() == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(parts[i].trim());
            kept++;
            if (kept >= 6) {
                break;
            }
        }
        return out.toString();
    }

    public static android.content.SharedPreferences getCrashPrefs(android.content.Context context) {
        return context.getSharedPreferences("zkreader_crash", android.content.Context.MODE_PRIVATE);
    }
}
