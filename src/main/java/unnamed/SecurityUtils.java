/*
 * Provides the PIN helpers: digit normalization, format and cooldown checks, a salted iterated
 * SHA-256 hash, and a comparison that doesn't stop early. hashPassword runs normalizeDigits first,
 * so a PIN typed in Arabic-Indic or Extended Arabic-Indic digits gives the same hash as the Latin
 * one. It encodes the digest with the nested Base64Encoder. All methods are static and keep no
 * shared state.
 */
package unnamed;

import java.security.MessageDigest;

/**
 * دوال أمان صغيرة: توحيد الأرقام، التحقق من الرقم السري،
 * وتجزئته بتكرار SHA-256 عشرين ألف جولة.
 */
public abstract class SecurityUtils {

    /**
     * بيحوّل أرقام العربي/الفارسي (٠-٩ و ۰-۹) للأرقام الإنجليزي بعد
     * ما يشيل المسافات من الأطراف. أي حرف تاني بنسيبه زي ما هو.
     */
    public static String normalizeDigits(String in) {
        // A null input becomes an empty string, so callers never receive null.
        if (in == null) return "";
        String trimmed = in.trim();
        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') {
                out.append((char) ('0' + (c - '\u0660')));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                out.append((char) ('0' + (c - '\u06F0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * لازم تكون 4-12 رقم. الأرقام العربي بتنقبل.
     */
    public static boolean isValidPin(String raw) {
        if (raw == null) return false;
        String n = normalizeDigits(raw);
        // The length is checked after trimming and normalization: "١٢٣" has three digits and
        // fails, while " 1234 " passes.
        if (n.length() < 4 || n.length() > 12) return false;
        for (int i = 0; i < n.length(); i++) {
            // Character.isDigit also accepts decimal digits from other Unicode scripts, not only
            // 0-9.
            if (!Character.isDigit(n.charAt(i))) return false;
        }
        return true;
    }

    /**
     * بيرجع true لو عدّت مدة الانتظار من آخر فشل. لو مفيش فشل مسجّل
     * أو الوقت الحالي قبل آخر فشل بيرجع false.
     */
    public static boolean hasCooldownElapsed(long lastFailMs, long nowMs, long cooldownMs) {
        // With lastFail 1000, now 31000 and cooldown 30000, the difference is 30000, so the method
        // returns true.
        if (lastFailMs <= 0) return false;
        if (nowMs < lastFailMs) return false;
        return (nowMs - lastFailMs) >= cooldownMs;
    }

    /**
     * يرجع SHA-256 iterated hash كـ base64. البنية:
     *   d = SHA-256(salt || normalized)
     *   وبعدين ITERATIONS مرة:  d = SHA-256(d || salt)
     * بيرجع نص فاضي لو حصل خطأ.
     */
    private static final int ITERATIONS = 20000;

    /**
     * There is one initial digest over salt plus PIN, then 20000 rounds, so 20001 SHA-256
     * computations in total.
     */
    public static String hashPassword(String pass, byte[] salt) {
        String normalized = normalizeDigits(pass);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(normalized.getBytes("UTF-8"));
            byte[] d = md.digest();
            for (int i = 0; i < ITERATIONS; i++) {
                // The digest is reset before every round, so each round hashes only the previous
                // digest followed by the salt.
                md.reset();
                md.update(d);
                md.update(salt);
                d = md.digest();
            }
            // The 32-byte digest encodes to 44 characters: ten full groups plus one two-byte group
            // padded with a single '='.
            return Base64Encoder.encode(d);
        } catch (Exception e) {
            // An empty string signals any failure, such as a missing algorithm or encoding.
            return "";
        }
    }

    /**
     * مقارنة ثابتة-الوقت عشان الفرق ما يبانش من التوقيت.
     */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        // Strings of different lengths return at once; for equal lengths every character is XORed
        // into diff with no early exit.
        if (a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    /** Base64 بسيط بالـ padding. */
    public abstract static class Base64Encoder {
        public static final char[] ALPHA =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        /**
         * Each 3 input bytes become 4 characters. For the single byte 0x4D, 77>>2 is 19, giving
         * 'T', and (77&3)<<4 is 16, giving 'Q', so the output is "TQ==".
         */
        public static String encode(byte[] in) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < in.length) {
                int b0 = in[i] & 0xFF;
                int b1 = (i + 1 < in.length) ? (in[i + 1] & 0xFF) : -1;
                int b2 = (i + 2 < in.length) ? (in[i + 2] & 0xFF) : -1;
                sb.append(ALPHA[b0 >> 2]);
                sb.append(ALPHA[((b0 & 3) << 4) | (b1 < 0 ? 0 : b1 >> 4)]);
                sb.append(b1 < 0 ? '=' : ALPHA[((b1 & 15) << 2) | (b2 < 0 ? 0 : b2 >> 6)]);
                sb.append(b2 < 0 ? '=' : ALPHA[b2 & 63]);
                i += 3;
            }
            return sb.toString();
        }
    }
}
