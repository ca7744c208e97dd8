/*
 * Runs a boolean check up to attempts times, sleeping backoffMs between tries but not after the
 * last one.
 */
package com.selrelio.zkreader;

/**
 * Small retry wrapper. Returns the 1-based attempt on first success,
 * 0 when exhausted or interrupted.
 */
public abstract class Retry {

    public interface Check {
        boolean check();
    }

    public static int retry(Check check, int attempts, long backoffMs)
    {
        if (check == null || attempts <= 0)
            return 0;
        for (int i = 1; i <= attempts; i++) {
            boolean ok = false;
            try {
                // A RuntimeException from the check counts as a failed try.
                ok = check.check();
            } catch (RuntimeException ignored) {
            }
            if (ok)
                return i;
            if (i < attempts) {
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag before giving up, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
        }
        return 0;
    }
}
