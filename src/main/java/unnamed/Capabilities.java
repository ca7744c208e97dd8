/*
 * Fixed capability answers: every can method returns true and getLabel returns an empty string,
 * with no state or input consulted.
 */
package unnamed;

public abstract class Capabilities {
    public static boolean canSync() {
        return true;
    }

    public static boolean canScan() {
        return true;
    }

    public static boolean canUnlock() {
        return true;
    }

    public static boolean canWrite() {
        return true;
    }

    public static boolean canExport() {
        return true;
    }

    public static String getLabel() {
        return "";
    }
}
