/*
 * The terminal makes the app can talk to. id is what DeviceStorage keeps in a device's type field
 * and code what DeviceAdapter picks the driver by; both are the same lower-case word. ZK terminals
 * go through a plain DeviceSession; every other brand needs a DeviceAdapter.
 */
package unnamed;

public enum Brand {
    ZK("zk", "ZKTeco"),
    HIKVISION("hikvision", "Hikvision"),
    DAHUA("dahua", "Dahua"),
    MATRIX("matrix", "Matrix COSEC"),
    SUPREMA("suprema", "Suprema BioStar"),
    ANVIZ("anviz", "Anviz"),
    UNKNOWN("unknown", "جهاز غير معروف");

    public final String id;
    public final String code;
    public final String displayName;
    public final String label;

    Brand(String id, String displayName) {
        this.id = id;
        this.code = id;
        this.displayName = displayName;
        this.label = displayName;
    }

    /** An empty or missing type is a ZK terminal, the app's first and default brand. */
    public static Brand fromId(String id) {
        if (id == null || id.trim().length() == 0) return ZK;
        for (Brand b : values()) {
            if (b.id.equalsIgnoreCase(id.trim()) || b.name().equalsIgnoreCase(id.trim())) return b;
        }
        return UNKNOWN;
    }

    public static Brand fromCode(String code) {
        return fromId(code);
    }

    public static Brand forType(String type) {
        return fromId(type);
    }

    public boolean isZk() {
        return this == ZK;
    }

    /** Supported by the plain ZK session, without an adapter. */
    public boolean isSupported() {
        return isZk();
    }
}
