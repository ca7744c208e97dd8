/*
 * Which ZK commands may still be sent while device actions are held: those that only open, close or
 * authenticate the session or read from the terminal. Commands that write, clear, unlock, enroll or
 * restart are refused while held.
 */
package unnamed;

public abstract class ErrorCodes {
    private static final int[] READ_ONLY = {
        1000, 1001, 1102,          // connect, exit, auth
        1100, 11, 13, 201, 50,     // version, read option, read punches, get time, free sizes
        9, 7, 1500, 1501, 1502, 1503, 1504  // table reads and the data stream
    };

    public static boolean isNotRetryable(boolean held, int command) {
        if (!held) return true;
        for (int c : READ_ONLY) {
            if (c == command) return true;
        }
        return false;
    }
}
