/*
 * Validates device address, netmask and gateway strings and builds the user-facing messages about
 * them. isValidIpv4 is the base check. The netmask and subnet checks reuse it and convert through
 * ipToLong, which does no validation of its own. describeGatewayError runs the checks in a fixed
 * order and returns the first failure's message, or an empty string when all pass.
 */
package unnamed;

/** IPv4 checks for device address/netmask/gateway strings. */
public abstract class Ipv4Utils {

    public static boolean isValidIpv4(String value) {
        if (value == null) return false;
        String s = value.trim();
        if (s.length() == 0) return false;
        // The -1 limit keeps trailing empty pieces, so "1.2.3.4." splits into five parts and is
        // rejected. Without it, the empty tail would be dropped and the string would pass as four
        // parts.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // At most three digits, so parseInt cannot overflow and only the upper bound can fail.
            // Leading zeros pass, e.g. "010" reads as 10.
            if (part.length() == 0 || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') return false;
            }
            int n = Integer.parseInt(part);
            if (n < 0 || n > 255) return false;
        }
        return true;
    }

    /** Contiguous netmask: all 1s then all 0s (e.g. 255.255.255.0),
     *  and not all-zero (255.255.255.254 is valid too, not special-cased). */
    public static boolean isValidNetmask(String value) {
        if (!isValidIpv4(value)) return false;
        long n = ipToLong(value.trim());
        if (n == 0) return false;
        long inverted = (~n) & 0xffffffffL;
        // The inverted mask has the form 0^k 1^(32-k); adding 1 to it
        // carries through all the trailing ones, leaving no common bits.
        return ((inverted + 1) & inverted) == 0;
    }

    public static long ipToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        long n = 0;
        for (String part : parts) {
            n = (n << 8) | (Long.parseLong(part) & 0xff);
        }
        return n & 0xffffffffL;
    }

    public static boolean isInSubnet(String ip, String netmask, String gateway) {
        if (!isValidIpv4(ip) || !isValidNetmask(netmask) || !isValidIpv4(gateway)) return false;
        long mask = ipToLong(netmask);
        return (ipToLong(ip) & mask) == (ipToLong(gateway) & mask);
    }

    /** Human-readable reason an address/netmask/gateway set is
     *  unsafe to accept, or "" if it's acceptable. */
    public static String describeGatewayError(String ip, String netmask, String gateway) {
        // The first failing check wins. isInSubnet revalidates, but by that point all three
        // strings are known valid, so its false can only mean a different network.
        if (!isValidIpv4(ip)) return "عنوان المكنة مش عنوان IPv4 صحيح (مثال: 10.18.2.11).";
        if (!isValidNetmask(netmask)) return "القناع مش قناع شبكة صحيح (مثال: 255.255.255.0).";
        if (!isValidIpv4(gateway)) return "البوابة مش عنوان IPv4 صحيح (مثال: 10.18.2.1).";
        if (!isInSubnet(ip, netmask, gateway)) {
            return "البوابة " + gateway + " مش في نفس شبكة المكنة " + ip + "/" + netmask
                    + ". الكتابة دي بتخرج المكنة عن الشبكة، فمش هتتبعت.";
        }
        if (ip.equals(gateway)) return "عنوان المكنة هو نفسه عنوان البوابة — ده مش صحيح.";
        return "";
    }

    /** One-paragraph explanation of what a network change implies. */
    public static String describeNetworkChange(String ip, String oldIp, String netmask, String gateway) {
        // Only formats the strings it is given; nothing here validates them.
        return "الشبكة هتتغير على المكنة:\n"
                + "العنوان: " + ip + " ← " + oldIp + "\n"
                + "القناع: " + netmask + "\n"
                + "البوابة: " + gateway + "\n\n"
                + "لو العنوان اتغير، المكنة هتبقى على عنوان تاني، والتطبيق هيكمّل عليه لو "
                + "العنوان الجديد على نفس الشبكة.";
    }
}
