/*
 * Converts card codes between the device's single long value and the printed 'high,low' form,
 * where the value equals high × 65536 + low, and ranks users against a search query. parseCardCode
 * and formatCardCode are the two directions of that conversion; parseSplitCode and matchScore
 * build looser card matching on top of them, and matchQuery ranks a user by phone, name, card or
 * badge.
 */
package unnamed;

import java.util.Locale;

// بيحوّل كود الكارت بين شكل الجهاز (long) والشكل اللي بيتكتب فوق الكارت.
public abstract class CardCodes {

    /**
     * Keeps only ASCII digits, so '+20 (100)' gives '20100'; null gives an empty string.
     */
    public static String digitsOnly(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            }
        }
        return out.toString();
    }

    // يشيل الأصفار اللي قدام الرقم (وبيسيب آخر رقم حتى لو صفر).
    public static String stripLeadingZeros(String digits) {
        if (digits == null) {
            return "";
        }
        int index = 0;
        // '00120' gives '120', '000' gives '0', and an empty string stays empty.
        while (index < digits.length() - 1 && digits.charAt(index) == '0') {
            index++;
        }
        return digits.substring(index);
    }

    public static String toTrimmedDigits(long value) {
        return stripLeadingZeros(String.valueOf(value));
    }

    public static boolean looksLikePhone(String query) {
        String text = query == null ? "" : query.trim();
        if (text.length() == 0) {
            return false;
        }
        boolean sawDigit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sawDigit = true;
                continue;
            }
            // Besides digits only these separators are allowed, and at least one digit must
            // appear, so '+' alone is not a phone.
            if (c == ' ' || c == '-' || c == '.' || c == '+' || c == '(' || c == ')') {
                continue;
            }
            return false;
        }
        return sawDigit;
    }

    // match mode for a user against the search box.
    // 0=no match, 7=empty query, 1=phone exact, 2=phone prefix/contains, 3=name contains,
    // 4=card exact, 5=badge digits exact.
    public static int matchQuery(String name, String phone, int badge, long card, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (needle.length() == 0) {
            return 7;
        }
        String userPhone = phone == null ? "" : phone.trim();
        String queryDigits = digitsOnly(needle);
        // Any query made only of digits and phone separators takes this branch, so numeric queries
        // never reach the name match.
        if (looksLikePhone(needle) && queryDigits.length() > 0) {
            String trimmedQuery = stripLeadingZeros(queryDigits);
            String phoneDigits = digitsOnly(userPhone);
            // Leading zeros are ignored on both sides: phone '01001234567' and query '1001234567'
            // match exactly.
            if (phoneDigits.length() > 0
                    && stripLeadingZeros(phoneDigits).equals(trimmedQuery)) {
                return 1;
            }
            // This prefix test uses the raw trimmed phone, so query '0100' matches phone
            // '01001234567'.
            if (userPhone.startsWith(queryDigits)) {
                return 2;
            }
            if (card != 0L && toTrimmedDigits(card).equals(trimmedQuery)) {
                return 4;
            }
            // Badge 42 matches query '0042' because the query's zeros are stripped first.
            if (String.valueOf(badge).equals(trimmedQuery)) {
                return 5;
            }
            return 0;
        }
        if (name != null && name.toLowerCase(Locale.US).contains(needle)) {
            return 3;
        }
        // Outside the phone branch a phone can still match by plain substring.
        if (userPhone.toLowerCase(Locale.US).contains(needle)) {
            return 2;
        }
        return 0;
    }

    public static long parseCardCode(String text) {
        String value = text == null ? "" : text.trim();
        if (value.length() == 0) {
            return -1L;
        }
        StringBuilder highText = new StringBuilder();
        StringBuilder lowText = new StringBuilder();
        StringBuilder target = highText;
        boolean sawSeparator = false;
        // Digits fill high until the first separator that follows some digits, then fill low; a
        // separator before any digit is skipped, and one after low already has digits rejects the
        // text.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                target.append(c);
                continue;
            }
            if (c == ',' || c == ';' || c == '-' || c == ':') {
                if (target.length() > 0) {
                    if (sawSeparator) {
                        return -1L;
                    }
                    sawSeparator = true;
                    target = lowText;
                }
                continue;
            }
            if (c == ' ' || c == '.' || c == '+' || c == '(' || c == ')') {
                continue;
            }
            return -1L;
        }
        // A trailing separator leaves low empty, so '12,' parses as the single number 12.
        if (highText.length() == 0) {
            return -1L;
        }
        // Too many digits for a long make parseLong throw, which is caught below and yields -1.
        try {
            if (lowText.length() == 0) {
                return Long.parseLong(stripLeadingZeros(highText.toString()));
            }
            long high = Long.parseLong(stripLeadingZeros(highText.toString()));
            long low = Long.parseLong(stripLeadingZeros(lowText.toString()));
            // '012,34567' gives 12 × 65536 + 34567 = 820999; results above 0xffffffff are
            // rejected.
            long combined = high * 65536L + low;
            if (combined > 0xffffffffL) {
                return -1L;
            }
            return combined;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Parses only the part after the last separator, so '012,34567' gives 34567; without a
     * separator the whole text is parsed as by parseCardCode.
     */
    public static long parseSplitCode(String text) {
        String value = text == null ? "" : text.trim();
        int lastSeparator = -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ',' || c == ';' || c == '-' || c == ':') {
                lastSeparator = i;
            }
        }
        if (lastSeparator < 0) {
            long exact = parseCardCode(value);
            return exact < 0 ? -1L : exact;
        }
        return parseCardCode(value.substring(lastSeparator + 1));
    }

    public static int matchScore(long userCard, String queryCardText) {
        if (userCard == 0L) {
            return 0;
        }
        // Text that parseCardCode rejects scores 0 before any other test.
        long queryStored = parseCardCode(queryCardText);
        if (queryStored < 0) {
            return 0;
        }
        String trimmedQuery = stripLeadingZeros(digitsOnly(queryCardText));
        String userDigits = String.valueOf(userCard);
        if (userCard == queryStored) {
            return 4;
        }
        // Exact matches score 4: the full value, the part after the last separator, or an 8-digit
        // run read as 3 high and 5 low digits.
        long queryPeeled = parseSplitCode(queryCardText);
        if (queryPeeled > 0 && userCard == queryPeeled) {
            return 4;
        }
        String digits8 = digitsOnly(queryCardText);
        // '01234567' splits into 12 and 34567, giving 820999, the same card as '012,34567'.
        if (digits8.length() == 8) {
            long high = Long.parseLong(digits8.substring(0, 3));
            long low = Long.parseLong(digits8.substring(3));
            long peeled = high * 65536L + low;
            if (userCard == peeled) {
                return 4;
            }
        }
        // Suffixes need at least 4 digits and score 8; prefixes need 2 and score 9, and the suffix
        // test runs first.
        if (trimmedQuery.length() >= 4 && userDigits.endsWith(trimmedQuery)) {
            return 8;
        }
        if (trimmedQuery.length() >= 2 && userDigits.startsWith(trimmedQuery)) {
            return 9;
        }
        String queryStoredDigits = String.valueOf(queryStored);
        // Last chance: the query's combined value ends with its own digits and the user's card
        // ends with that value.
        if (trimmedQuery.length() >= 4
                && queryStoredDigits.endsWith(trimmedQuery)
                && userDigits.endsWith(queryStoredDigits)) {
            return 8;
        }
        return 0;
    }

    public static String formatCardCode(long card) {
        if (card <= 0) {
            return "";
        }
        long high = card / 65536L;
        long low = card % 65536L;
        // Cards below 65536 have no high part and get no printed form.
        if (high == 0) {
            return "";
        }
        // High is padded to three digits, low is not: 820999 gives '012,34567' and 65537 gives
        // '001,1', which parseCardCode reads back as 65537.
        return String.format(Locale.US, "%03d,%d", Long.valueOf(high), Long.valueOf(low));
    }
}
