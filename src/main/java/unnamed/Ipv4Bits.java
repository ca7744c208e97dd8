/*
 * Parses dotted-quad strings into 32-bit ints and compares two addresses under a CIDR prefix
 * length. ipToInt does its own digit parsing and signals bad input with -1. isSameSubnet treats -1
 * or an out-of-range prefix as a mismatch rather than an error.
 */
package unnamed;

/** IPv4/CIDR helpers. Pure string/bit math, no Android deps. */
public abstract class Ipv4Bits {

    /** Returns the 32-bit integer value of a dotted-quad IPv4 string, or
     *  -1 if it isn't a well-formed IPv4 address. */
    public static int ipToInt(String ip) {
        if (ip == null) return -1;
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return -1;
        int value = 0;
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) return -1;
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char ch = part.charAt(i);
                if (ch < '0' || ch > '9') return -1;
                // Digits are accumulated by hand, so an octet is at most 999 before the range
                // check and no parsing exception can occur.
                octet = octet * 10 + (ch - '0');
            }
            if (octet > 255) return -1;
            value = (value << 8) | octet;
        }
        return value;
    }

    /** @return true if both addresses are inside the same subnet for the
     *          given prefix length (0-32). Guards against null/garbage
     *          input by returning false rather than throwing. */
    public static boolean isSameSubnet(String ip, String netAddr, int prefixLen) {
        int a = ipToInt(ip);
        int b = ipToInt(netAddr);
        // Addresses from 128.0.0.0 up are negative as int; only -1 marks an error.
        if (a == -1 || b == -1 || prefixLen < 0 || prefixLen > 32) return false;
        // Java uses only the low five bits of a shift count, so ~0 << 32 would stay all ones;
        // prefix 0 is therefore special-cased to an empty mask. For prefix 24 the mask is ~0 << 8
        // = 0xFFFFFF00.
        int mask = prefixLen == 0 ? 0 : (~0 << (32 - prefixLen));
        return (a & mask) == (b & mask);
    }
}
