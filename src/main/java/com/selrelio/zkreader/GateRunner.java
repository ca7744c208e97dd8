/*
 * Wraps one session on a bound terminal so that close and release run whatever happens, and
 * reports the outcome in a GateResult. runGated binds with the device and unlock keys, opens the
 * session through the opener and runs it. Then, in finally, it closes the session if one was
 * opened, releases the binding and hands the saved guard value back.
 */
package com.selrelio.zkreader;

import unnamed.BiometricException;
import unnamed.ReentrancyGuard;
import unnamed.TerminalFacade;

/**
 * Runs one session between a terminal bind and its release: open, work, then close and release
 * always, recording how far it got.
 */
public abstract class GateRunner {
    public static final class GateResult {
        public boolean opened;   // the terminal was bound
        public boolean started;  // the session was opened
        public boolean finished; // run() completed
        /**
         * Stays "gate" when binding fails; otherwise it ends as "ok" or names the step that threw.
         */
        public String stage = "gate"; // gate | open | work | ok
        public Throwable error;   // what open/run threw, if anything.
        public boolean closed;   // close() returned without throwing.
        public boolean released; // result of releasing the binding.
        public String trace = ""; // steps that ran, e.g. "open,work,close,release"
        public long handle;      // the bound handle
    }

    public interface SessionOpener {
        GateSession open();
    }

    public interface GateSession {
        void run() throws BiometricException;  // the session's work
        void close();                         // always called once opened; a throw here is ignored
    }

    public static GateResult runGated(String deviceKey, long unlockKey, SessionOpener opener) {
        GateResult r = new GateResult();
        long handle = TerminalFacade.bindTerminal(deviceKey, unlockKey);
        if (handle == 0L) {
            return r; // nothing bound
        }
        r.opened = true;
        r.handle = handle;
        // The value returned here is passed back to setGuard as the last step in finally, after
        // the binding is released.
        boolean savedGuard = ReentrancyGuard.enterGuard();
        GateSession session = null;
        try {
            session = opener.open();
            r.started = true;
            r.trace = "open";

            r.stage = "work";
            session.run();
            r.finished = true;
            r.stage = "ok";
            r.trace += ",work";
        } catch (Throwable t) {
            r.error = t;
            // started tells the two failures apart: a throw from open leaves trace empty until
            // ",release" is added, giving ",release" with stage "open", while a throw from run
            // gives "open,close,release" with stage "work".
            r.stage = !r.started ? "open" : "work";
        } finally {
            if (session != null) {
                try {
                    session.close();
                    r.closed = true;
                    r.trace += ",close";
                } catch (Throwable t) {
                    // A throw from close is swallowed so that release still runs; the trace then
                    // lacks ",close".
                    r.closed = false;
                }
            }
            // Reached on every path after a successful bind, including when open itself threw.
            r.released = TerminalFacade.isTerminalDisabled(handle);
            r.trace += ",release";
            ReentrancyGuard.setGuard(savedGuard);
        }
        return r;
    }
}
