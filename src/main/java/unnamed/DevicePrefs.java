/*
 * Static helpers over one private SharedPreferences file that holds a per-install random key, a
 * last known device state string and two boolean flags. The key is created lazily on first read
 * and reused after that. The preview and hash are derived from it on each call rather than stored.
 * All writes use apply, so they return before the data reaches disk.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** Device identity: a key generated on this device, its SHA-256 hash, and
 *  the last observed device state and admin/enrolled flags, kept in their
 *  own prefs file. */
public abstract class DevicePrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zkreader_device", Context.MODE_PRIVATE);
    }

    // ---- Device key --------------------------------------------------------

    public static synchronized String getDeviceKey(Context context) {
        // Only a stored value of exactly 64 characters (32 random bytes as hex) is reused;
        // anything else, including the empty default, is replaced by a new key. synchronized keeps
        // two concurrent first calls in this process from each storing a different key.
        String existing = getPrefs(context).getString("device_key", "");
        if (existing != null && existing.length() == 64) return existing;
        String generated = randomHex(32);
        getPrefs(context).edit().putString("device_key", generated).apply();
        return generated;
    }

    /** First 4 + "…" + last 4 of the device key, for display. */
    public static String getDeviceKeyPreview(Context context) {
        // For a 64-character key this yields 9 characters, e.g. "a1b2…e5f6". Keys shorter than 12
        // characters are returned whole.
        String k = getDeviceKey(context);
        if (k.length() < 12) return k;
        return k.substring(0, 4) + "…" + k.substring(k.length() - 4);
    }

    public static String getDeviceKeyHash(Context context) {
        return sha256Hex(getDeviceKey(context));
    }

    public static String sha256Hex(String input) {
        // Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, or "" if any step
        // throws.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0–255, so byte -1 becomes "ff" rather than
                // "ffffffff". One-digit results get a leading zero so that each byte is always two
                // characters.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- Device state ------------------------------------------------------

    public static String getState(Context context) {
        // A stored empty string is reported as "unknown" too, and setState refuses to store one,
        // so callers never get an empty state.
        String s = getPrefs(context).getString("state", "unknown");
        return s == null || s.length() == 0 ? "unknown" : s;
    }

    public static void setState(Context context, String state) {
        if (state == null || state.length() == 0) return;
        getPrefs(context).edit().putString("state", state).apply();
    }

    // ---- Admin flag --------------------------------------------------------

    public static boolean isAdmin(Context context) {
        return getPrefs(context).getBoolean("admin", false);
    }

    public static void setAdmin(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("admin", value).apply();
    }

    // ---- Enrolled flag -----------------------------------------------------

    /** One-way flag: markEnrolled sets it and nothing here clears it. */
    public static boolean isEnrolled(Context context) {
        return getPrefs(context).getBoolean("enrolled", false);
    }

    public static void markEnrolled(Context context) {
        getPrefs(context).edit().putBoolean("enrolled", true).apply();
    }

    public static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        new SecureRandom().nextBytes(buf);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte b : buf) {
            // Uses the same byte-to-two-hex-digit conversion as sha256Hex, so randomHex(32) yields
            // 64 characters.
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }
}
