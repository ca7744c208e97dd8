/*
 * Marks, per thread, whether code is inside a guarded section. Callers keep the boolean returned
 * by enterGuard and pass it to setGuard on exit. A nested exit then leaves the flag set, and only
 * the outermost exit clears it.
 */
package unnamed;

/**
 * Per-thread reentrancy flag: lets code know whether the current thread is
 * already inside a guarded section.
 */
public abstract class ReentrancyGuard {

    public static final ThreadLocal flag = new ThreadLocal();

    /** Enter the guarded section. Returns the previous flag value so callers
     *  know whether they were already guarded (for symmetric leave). */
    public static boolean enterGuard() {
        // Anything other than Boolean.TRUE, including no value at all, counts as not guarded.
        boolean wasGuarded = Boolean.TRUE.equals(flag.get());
        flag.set(Boolean.TRUE);
        return wasGuarded;
    }

    /** Leave the guarded section. Pass the value returned by {@link #enterGuard()}.
     *  When {@code wasGuarded} was true (nested call), just re-set TRUE.
     *  When false (outermost), clear the ThreadLocal entirely so it doesn't
     *  pollute later callers in the same thread. */
    public static void setGuard(boolean wasGuarded) {
        if (wasGuarded) {
            flag.set(Boolean.TRUE);
        } else {
            // Removing the entry rather than setting FALSE frees the thread-local slot on threads
            // that are reused.
            flag.remove();
        }
    }

    /** Query whether the current thread is in a guarded section. */
    public static boolean isGuarded() {
        return Boolean.TRUE.equals(flag.get());
    }
}
