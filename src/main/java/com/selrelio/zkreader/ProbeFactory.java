/*
 * Opens a session to the attempt's host on the activity's current port with a timeout of 5000.
 * Every ProbeSession it creates shares this factory's line list.
 */
package com.selrelio.zkreader;

import java.util.List;

public class ProbeFactory implements GateRunner.SessionOpener {
    public final ConnectAttemptTask task;

    public final List lines;

    public ProbeFactory(ConnectAttemptTask task, List lines) {
        this.task = task;
        this.lines = lines;
    }

    @Override
    public GateRunner.GateSession open() {
        DeviceSession session = CardSessions.openSession(task.activity, task.host, task.activity.currentPort(), 5000);
        return new ProbeSession(this, session);
    }
}
