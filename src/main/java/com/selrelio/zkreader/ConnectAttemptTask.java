/*
 * Runs one connection attempt through GateRunner's "screen" gate and turns the gate result into
 * null or a BiometricException. It then builds the log lines and posts everything to a
 * ResultPoster on the UI thread. The ProbeFactory passed in opens the session and feeds its log
 * into the lines list read here.
 */
package com.selrelio.zkreader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.BiometricException;
import unnamed.LockoutTracker;
import unnamed.RequestTimeouts;
import unnamed.TerminalFacade;

public class ConnectAttemptTask implements Runnable {
    public final MainActivity activity;

    public final boolean extended;

    public final String host;

    public final MainActivity.DeviceJob job;

    public final int attempt;

    public final long startedAt;

    public final Runnable timeoutRunnable;

    public final long attemptId;

    public final MainActivity.JobCallback callback;

    public ConnectAttemptTask(MainActivity activity, boolean extended, String host, MainActivity.DeviceJob job, int attempt, long startedAt, Runnable timeoutRunnable, long attemptId, MainActivity.JobCallback callback) {
        this.activity = activity;
        this.extended = extended;
        this.host = host;
        this.job = job;
        this.attempt = attempt;
        this.startedAt = startedAt;
        this.timeoutRunnable = timeoutRunnable;
        this.attemptId = attemptId;
        this.callback = callback;
    }

    @Override
    public void run() {
        List lines = new ArrayList();
        GateRunner.GateResult result = GateRunner.runGated("screen", RequestTimeouts.getRequestTimeout(extended), new ProbeFactory(this, lines));

        BiometricException error;
        // When the gate never opened there is no session error, so a tcp_failed error is built
        // from the terminal id. Extended attempts also get the timeout message.
        if (!result.opened) {
            String message = TerminalFacade.terminalId();
            if (extended) message = message + "\n" + RequestTimeouts.getTimeoutMessage();
            error = new BiometricException("tcp_failed", "gate", -1, message);
        } else if (result.error == null) {
            error = null;
        } else {
            // Any other Throwable is wrapped as unexpected, so ResultPoster always receives a
            // BiometricException.
            error = (result.error instanceof BiometricException)
                    ? (BiometricException) result.error
                    : new BiometricException("unexpected", "?", -1, String.valueOf(result.error));
        }

        // A separate list carries the session lines plus a summary. The summary gives the start as
        // HH:mm:ss with US-locale digits and the elapsed milliseconds.
        List logLines = new ArrayList(lines);
        logLines.add("محاولة " + attempt + " · "
                + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(startedAt))
                + " · " + (System.currentTimeMillis() - startedAt) + " مللي");
        if (!LockoutTracker.canAttempt(System.currentTimeMillis())) {
            logLines.add("الحالة: " + LockoutTracker.getLockMessage(System.currentTimeMillis()));
        }
        if (error != null) {
            // The code part appears only when attempts is zero or more, so the -1 used above leaves it
            // out.
            logLines.add("سبب: " + error.code + " · " + error.reason
                    + (error.attempts >= 0 ? " · كود " + error.attempts : "")
                    + (error.getMessage() == null ? "" : " · " + error.getMessage()));
        }
        activity.runOnUiThread(new ResultPoster(this, logLines, error));
    }
}
