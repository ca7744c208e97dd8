/*
 * Small numeric rules for retries. computeState gives 2 when the work is done or once now reaches
 * failedAt, 1 while now is still before failedAt, and 0 when failedAt is unset. retryDelay and
 * shouldNotify depend only on their counts.
 */
package unnamed;

public abstract class RetryPolicy {
    public static int computeState(boolean done, long failedAt, long now) {
        if (done) {
            return 2;
        }
        if (failedAt <= 0L) {
            return 0;
        }
        if (now < failedAt) {
            return 1;
        }
        return 2;
    }

    public static int retryDelay(int attempts) {
        if (attempts >= 30) {
            return 15;
        }
        return 2;
    }

    public static boolean shouldNotify(int failureCount) {
        if (failureCount < 1) {
            return false;
        }
        if (failureCount == 1) {
            return true;
        }
        // Failures 1, 10, 20 and so on notify, while 2 to 9 do not.
        return failureCount % 10 == 0;
    }
}
