/*
 * Adapts one device session to GateRunner: run executes the attempt's job on it, and close moves
 * its log into the shared lines.
 */
package com.selrelio.zkreader;

import unnamed.BiometricException;

public class ProbeSession implements GateRunner.GateSession {
    public final ProbeFactory factory;
    public final DeviceSession session;

    public ProbeSession(ProbeFactory factory, DeviceSession session) {
        this.factory = factory;
        this.session = session;
    }

    @Override
    public void run() throws BiometricException {
        factory.task.job.execute(session);
    }

    @Override
    public void close() {
        // A failure while copying the log is swallowed, so the sockets still close.
        try { factory.lines.addAll(session.log); } catch (Throwable ignored) {}
        session.closeSockets();
    }
}
