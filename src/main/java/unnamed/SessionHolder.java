/*
 * Keeps the connected DeviceSession handle and its session id in static fields. closeSession
 * disconnects and then clears both fields; releaseSession and hasSession do the same work under
 * the class lock.
 */
package unnamed;

import com.selrelio.zkreader.DeviceSession;

/**
 * Holder for the currently-connected device and its session identifier.
 */
public abstract class SessionHolder {

    public static DeviceSession session;
    public static String sessionId;

    /**
     * Disconnect and release the current session.
     *
     * Any exception from {@link DeviceSession#disconnect()}
     * is swallowed to avoid leaving the holder in a half-cleared state.
     */
    public static void closeSession() {
        // With no stored session this returns at once, so repeated calls do nothing.
        if (session == null) return;
        try {
            // Only RuntimeException is swallowed here; any other throwable escapes before the
            // fields are cleared.
            session.disconnect();
        } catch (RuntimeException ignored) {

        }
        // Both fields are cleared even if disconnect threw, so hasSession reports false
        // afterwards.
        session = null;
        sessionId = null;
    }
    /** Synchronized alias for {@link #closeSession()}. */
    public static synchronized void releaseSession() {
        closeSession();
    }
    /** Returns true when a live session handle is currently stored. */
    public static synchronized boolean hasSession() {
        return session != null;
    }
}
