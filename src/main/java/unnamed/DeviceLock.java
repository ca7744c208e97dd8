/*
 * Guards access to a shared device with one fair permit, so callers take turns in arrival order.
 * acquire hands back a non-zero token, and only that token can release the permit. The owner name
 * and start time are kept for busy messages.
 */
package unnamed;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DeviceLock {
    public static final Semaphore gate = new Semaphore(1, true);
    public static final AtomicLong tokenCounter = new AtomicLong();
    public static volatile long activeToken;
    public static volatile String activeOwner;
    public static volatile long acquiredAt;

    /**
     * The timeout is clamped to at least 0. The result is 0 on timeout or interrupt, and the
     * interrupt flag is restored. Tokens start at 1, so 0 always means failure.
     */
    public static long acquire(String owner, long timeoutMillis) {
        boolean got;
        try {
            got = gate.tryAcquire(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 0L;
        }
        if (!got) return 0L;
        long token = tokenCounter.incrementAndGet();
        activeOwner = owner;
        acquiredAt = System.currentTimeMillis();
        activeToken = token;
        return token;
    }

    public static boolean release(long token) {
        if (token == 0L) return false;
        // The check and reset run under the class lock, so of two concurrent releases with the
        // same token only one returns the permit.
        synchronized (DeviceLock.class) {
            if (token != activeToken) return false;
            activeToken = 0L;
            activeOwner = null;
            acquiredAt = 0L;
            gate.release();
            return true;
        }
    }

    /**
     * Busy follows the permit count, not activeToken.
     */
    public static boolean isBusy() {
        return gate.availablePermits() == 0;
    }

    public static long getHeldMillis() {
        long start = acquiredAt;
        // The result is 0 when the lock is not held.
        if (start <= 0L) return 0L;
        return System.currentTimeMillis() - start;
    }

    public static String describeBusyState() {
        String owner = activeOwner;
        if (owner == null) return "الجهاز مشغول — استنى ثانية وجرب";
        long held = getHeldMillis();
        String ownerLabel = owner;
        // The seconds shown are at least 1, for example 1500 ms shows 1.
        if (held > 0) ownerLabel = ownerLabel + " · مستمر " + Math.max(1L, held / 1000L) + " ثانية";
        return "الجهاز مشغول بعملية تانية — بنستنى دورنا، ومش هنفتح اتصال تاني (" + ownerLabel + ")";
    }
}
