/*
 * Reads and writes the device communication key as an int in the "zkreader" preferences. A null
 * context, a stored negative value or a read failure all give 0. setCommKey stores negative keys
 * as 0, so a key of -5 reads back as 0.
 */
package unnamed;

import android.content.Context;

/**
 * Storage for the device comm key (password).
 *
 * The comm key defaults to 0; negative values are stored and read as 0.
 */
public abstract class CommKeyStore {

    public static int getCommKey(Context ctx) {
        if (ctx == null) return 0;
        try {
            int v = ctx.getSharedPreferences("zkreader", Context.MODE_PRIVATE)
                       .getInt("comm_key", 0);
            return v < 0 ? 0 : v;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setCommKey(Context ctx, int key) {
        if (ctx == null) return;
        int clamped = key < 0 ? 0 : key;
        ctx.getSharedPreferences("zkreader", Context.MODE_PRIVATE)
               .edit().putInt("comm_key", clamped).apply();
    }
}
