/*
 * Provides a static method that does nothing when called.
 */
package unnamed;

public abstract class NoOpActions {

    /** Intentionally does nothing. */
    public static void performNothing() {
    }
}
