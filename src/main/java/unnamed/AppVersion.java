/*
 * Builds a version line from the package's version name and code, so name "1.2" with code 5 gives
 * the fixed prefix plus "1.2 (5)"; if the package lookup throws, a fixed fallback text is
 * returned.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

public abstract class AppVersion {
    public static String versionLabel(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "\u0627\u0644\u0625\u0635\u062f\u0627\u0631 " + pi.versionName + " (" + pi.versionCode + ")";
        }
        catch (Exception ignored) {
            return "\u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641";
        }
    }
}
