/*
 * A single check that reports features as allowed, always and unconditionally.
 */
package unnamed;

public abstract class FeatureGate {
    public static boolean isAllowed() {
        return true;
    }
}
