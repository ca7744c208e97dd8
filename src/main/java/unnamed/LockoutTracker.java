/*
 * Holds device attempts back after the terminal stops answering. Three failures in a row that were
 * timeouts (no reply, TCP timeout) lock attempts for 30 seconds, and each further one doubles the
 * lock up to ten minutes. Other failures are remembered as the last reason but do not count. A
 * success clears the count; resetEverything also forgets the reason.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LockoutTracker {
    static final int FREE_FAILURES = 3;
    static final long FIRST_LOCK_MS = 30_000L;
    static final long MAX_LOCK_MS = 600_000L;

    private static int timeouts;
    private static long lockedUntil;
    private static long lockMillis;
    private static String lastReason = "";

    public static synchronized boolean canAttempt(long now) {
        return now >= lockedUntil;
    }

    public static synchronized String getLockMessage(long now) {
        if (canAttempt(now)) return "";
        return "المحاولات موقوفة لحد "
                + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(lockedUntil))
                + (lastReason.length() > 0 ? " · " + lastReason : "");
    }

    public static synchronized void recordFailure(String reason, boolean timeout, long now) {
        lastReason = reason == null ? "" : reason;
        if (!timeout) return;
        timeouts++;
        if (timeouts < FREE_FAILURES) return;
        lockMillis = Math.min(MAX_LOCK_MS, FIRST_LOCK_MS << Math.min(20, timeouts - FREE_FAILURES));
        lockedUntil = now + lockMillis;
    }

    public static synchronized void clearFailures() {
        timeouts = 0;
        lockedUntil = 0L;
        lockMillis = 0L;
    }

    /** True once the lock has grown to its longest, when a watchdog should let attempts resume. */
    public static synchronized boolean shouldReset() {
        return lockMillis >= MAX_LOCK_MS;
    }

    public static synchronized void resetEverything() {
        clearFailures();
        lastReason = "";
    }
}
