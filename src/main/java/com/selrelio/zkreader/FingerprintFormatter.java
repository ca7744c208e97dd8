/*
 * Turns a device user record into display strings, keeping a name the user has set apart from the
 * raw name bytes the device sent. The raw path starts in hexToBytes, which parses the record's hex
 * field into bytes. decodeText then tries a list of charsets and keeps the first result that
 * isReadableText accepts, and buildDeviceDetails and describeDecodedName wrap that result for
 * diagnostics. Every method is static and keeps no state, so each call parses and decodes again.
 */
package com.selrelio.zkreader;

/**
 * محوّل: بيحوّل بيانات المستخدم لنص عربي مقروء
 * ويفصل بين البيانات المعروفة وبيانات الجهاز الخام.
 */
public abstract class FingerprintFormatter {

    /** سطر وصف سريع: الكود + الاسم. */
    public static String describeRecord(DeviceSession.UserRecord item) {
        return "بيانات " + item.displayWithId();
    }

    /** هل للمستخدم اسم حقيقي غير الرقم؟ */
    public static boolean isReady(DeviceSession.UserRecord item) {
        return item.hasCustomName();
    }

    /** الاسم بعد إزالة المسافات الزيادة (فاضي لو مجرد رقم). */
    public static String trimmedText(DeviceSession.UserRecord item) {
        // Returns empty when hasCustomName is false, so the name field is trimmed only for records
        // that carry a real name.
        return isReady(item) ? item.name.trim() : "";
    }

    /**
     * بيفك البايتات الخام (hex) للنص بيجرب ترميزات شائعة
     * وبيختار أول واحدة بتطلع نص مقروء.
     */
    public static String decodeText(DeviceSession.UserRecord item) {
        byte[] bytes = hexToBytes(item);
        // Malformed hex and an empty hex field both come back as null or empty here, so callers
        // see the same empty string for both.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // The record's own encoding is tried first, then the fixed fallbacks in order; a null,
        // empty, "literal" or "?" entry is skipped by the check below.
        String[] charsets = {item.encoding, "windows-1256", "UTF-8", "UTF-16LE"};
        for (String enc : charsets) {
            if (enc == null || enc.length() == 0
                    || "literal".equals(enc) || "?".equals(enc)) {
                continue;
            }
            // An unsupported charset name makes the String constructor throw, and the empty catch
            // lets the loop move on to the next charset.
            try {
                String decoded;
                if ("UTF-16LE".equals(enc)) {
                    // UTF-16LE is only tried on an even byte count of at least 4, so a 2-byte
                    // input is never read as a single UTF-16 character.
                    if (bytes.length < 4 || (bytes.length % 2) != 0) continue;
                    decoded = new String(bytes, "UTF-16LE");
                } else {
                    decoded = new String(bytes, enc);
                }
                // NUL padding is removed before the readability test, which rejects any char below
                // 0x20; for example, 41 6C 69 00 00 read as windows-1256 becomes "Ali".
                decoded = decoded.replace("" + (char) 0, "").trim();
                if (isReadableText(decoded)) {
                    return decoded;
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /** تفاصيل خام عن اسم المستخدم اللي الجهاز بعته (للتشخيص). */
    public static String buildDeviceDetails(DeviceSession.UserRecord item) {
        // The hex is shown as stored, spaces included, even when it does not parse.
        String raw = item.rawHex == null ? "" : item.rawHex.trim();
        String enc = item.encoding == null ? "" : item.encoding.trim();
        String decoded = decodeText(item);
        StringBuilder sb = new StringBuilder();
        sb.append("اسم الجهاز الخام (البايتات زي ما هي): ").append(raw);
        if (enc.length() > 0) {
            sb.append(" · ترميز الجهاز: ").append(enc);
        }
        if (decoded.length() > 0) {
            // Only a marker that decoding worked is added here; describeDecodedName supplies the
            // decoded text itself.
            sb.append(" · بيتقري بعد فك الترميز");
        }
        return sb.toString();
    }

    /** بيبان رسالة "اسم الجهاز بعد فك الترميز" لو فيه نص مقروء. */
    public static String describeDecodedName(DeviceSession.UserRecord item) {
        String decoded = decodeText(item);
        if (decoded.length() == 0) {
            return "";
        }
        return "اسم الجهاز بعد فك الترميز: " + decoded;
    }

    public static byte[] hexToBytes(DeviceSession.UserRecord item) {
        if (item == null || item.rawHex == null) {
            return null;
        }
        // Spaces are stripped so "41 6C" and "416C" parse alike; an odd length or fewer than two
        // digits gives null.
        String hex = item.rawHex.replace(" ", "").trim();
        if (hex.length() < 2 || (hex.length() % 2) != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a non-hex char, so a single bad digit rejects the
            // whole string.
            if (hi < 0 || lo < 0) {
                return null;
            }
            // For example, "6C" gives hi 6 and lo 12, so (6 << 4) | 12 = 108.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** النص مقروء لو مفيهوش رموز تحكم ولا محرف الاستبدال، ونص حروفه على الأقل حروف. */
    public static boolean isReadableText(String text) {
        if (text == null || text.trim().length() == 0) {
            return false;
        }
        int letters = 0;
        int bad = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+FFFD appears when a charset cannot map a byte, so any occurrence means that
            // charset guess was wrong.
            if (c == '\uFFFD' || c < 0x20) {
                bad++;
            } else if (Character.isLetter(c)) {
                letters++;
            }
        }
        // At least half of the trimmed length must be letters: "A1-2" has 1 letter of 4 and fails
        // (2 < 4), while "Ali 2" has 3 of 5 and passes (6 >= 5).
        return letters > 0 && bad == 0 && (letters * 2) >= text.trim().length();
    }

    /** بيبان رقم UID الداخلي اللي بيميز المستخدم على الجهاز. */
    public static String describeUid(DeviceSession.UserRecord item) {
        return "uid: " + item.uid + " على الجهاز";
    }
}
