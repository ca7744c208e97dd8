/*
 * Records in a dedicated preferences file, for each label, whether something was written and how,
 * and formats an activity's address as "ip:port". markWritten stores a true flag under "ok:"+label
 * and the method text under "how:"+label. isWritten reads the flag back and defaults to false.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrelio.zkreader.MainActivity;

public abstract class TemplateStore {
    public static String describeEndpoint(MainActivity activity) {
        return activity.currentIp() + ":" + activity.currentPort();
    }

    public static boolean isWritten(Context context, String label) {
        SharedPreferences sp = context.getSharedPreferences("zkreader_tpl_write", 0);
        return sp.getBoolean("ok:" + label, false);
    }

    public static void markWritten(Context context, String label, String how) {
        SharedPreferences sp = context.getSharedPreferences("zkreader_tpl_write", 0);
        // A null method is stored as ""; apply updates the in-memory values at once and writes to
        // disk in the background.
        sp.edit().putBoolean("ok:" + label, true).putString("how:" + label, how == null ? "" : how).apply();
    }
}
