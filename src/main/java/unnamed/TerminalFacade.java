/*
 * Thin static wrappers that pass each call straight to a DeviceLock method, with arguments and
 * results unchanged.
 */
package unnamed;

public abstract class TerminalFacade {
    public static long bindTerminal(String terminalId, long token) {
        return DeviceLock.acquire(terminalId, token);
    }

    public static boolean isTerminalDisabled(long token) {
        return DeviceLock.release(token);
    }

    public static boolean hasTerminalKey() {
        return DeviceLock.isBusy();
    }

    public static String terminalId() {
        return DeviceLock.describeBusyState();
    }
}
