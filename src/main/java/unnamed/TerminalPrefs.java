/*
 * Stores a per-terminal disabled flag as a timestamp in the app's main preferences. setDisabled
 * writes the current time, or 0, under a key that includes the terminal id, and disabledAt,
 * isDisabled and disabledMessage read it back. Zero means enabled, so the stored time serves both
 * as the flag and as the moment shown in the message.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrelio.zkreader.DeviceStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TerminalPrefs {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zkreader", 0);
    }

    public static String disabledKey(Context context) {
        // The key embeds DeviceStorage.terminalId, so each terminal keeps its own state and
        // switching terminals reads a different entry.
        return "terminal_disabled_at_" + DeviceStorage.terminalId(context);
    }

    public static long disabledAt(Context context) {
        try {
            // Any exception during the read, such as a value of a different type stored under this
            // key, is treated as enabled (0).
            return TerminalPrefs.prefs(context).getLong(TerminalPrefs.disabledKey(context), 0L);
        }
        catch (Exception error) {
            return 0L;
        }
    }

    public static boolean isDisabled(Context context) {
        return TerminalPrefs.disabledAt(context) > 0L;
    }

    public static void setDisabled(Context context, boolean disabled) {
        TerminalPrefs.prefs(context).edit().putLong(TerminalPrefs.disabledKey(context), disabled ? System.currentTimeMillis() : 0L).apply();
    }

    public static String disabledMessage(Context context) {
        long at = TerminalPrefs.disabledAt(context);
        if (at <= 0L) {
            return "\u0627\u0644\u0645\u0643\u0646\u0629 \u0645\u0641\u0639\u0651\u0644\u0629 \u00b7 \u0628\u062a\u0642\u0628\u0644 \u0628\u0635\u0645\u0627\u062a \u0648\u0628\u062a\u0641\u062a\u062d \u0627\u0644\u0628\u0627\u0628.";
        }
        // The time is formatted as 24-hour HH:mm in the default time zone with US digits, so only
        // the time of day is shown, not the date.
        return "\u0627\u0644\u0645\u0643\u0646\u0629 \u0645\u0639\u0637\u0651\u0644\u0629 \u0628\u0623\u0645\u0631 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0646 " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(at)) + " \u00b7 \u0645\u062d\u062f\u0634 \u0628\u064a\u0628\u0635\u0645 \u0648\u0627\u0644\u0628\u0627\u0628 \u0645\u0634 \u0628\u064a\u0641\u062a\u062d. \u062f\u0648\u0633 \u00ab\u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0645\u0643\u0646\u0629\u00bb \u0639\u0634\u0627\u0646 \u062a\u0631\u062c\u0639.";
    }
}
