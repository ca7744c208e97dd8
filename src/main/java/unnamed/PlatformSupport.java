/*
 * Tells whether this build is the repair edition (resource bool repair_edition). In that edition
 * the background services and receivers stay off (isSupported), device commands that change the
 * terminal are held (isInert, with ErrorCodes deciding which commands still run), and the punch
 * repair card shows getTag() as its warning.
 */
package unnamed;

import android.content.Context;

import com.selrelio.zkreader.R;

public abstract class PlatformSupport {
    private static volatile boolean repairEdition;

    public static void initialize(Context context) {
        repairEdition = context.getResources().getBoolean(R.bool.repair_edition);
    }

    public static boolean isSupported() {
        return repairEdition;
    }

    public static boolean isInert() {
        return repairEdition;
    }

    public static String getTag() {
        return repairEdition ? "نسخة الإصلاح: الإجراءات على الجهاز موقوفة" : "";
    }
}
