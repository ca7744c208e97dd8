/*
 * Applies an attempt's outcome on the UI thread. It clears the timers, attempt record, busy flag
 * and scanner gate, then updates the screen and log. It records success or failure for connection
 * and lockout tracking and calls the callback only for the current attempt.
 */
package com.selrelio.zkreader;

import android.view.View;

import java.util.List;

import unnamed.BiometricException;
import unnamed.ConnectionState;
import unnamed.LockoutTracker;

public class ResultPoster implements Runnable {
    public final ConnectAttemptTask task;

    public final List lines;

    public final BiometricException error;

    public ResultPoster(ConnectAttemptTask task, List lines, BiometricException error) {
        this.task = task;
        this.lines = lines;
        this.error = error;
    }

    @Override
    public void run() {
        // While the activity is finishing, only the shared state is reset, so later attempts are
        // not blocked. No view is touched and no callback runs.
        if (task.activity.isFinishing()) {
            task.activity.clockHandler.removeCallbacks(task.timeoutRunnable);
            task.activity.clockHandler.removeCallbacks(task.activity.busyWatch);
            MainActivity.ATTEMPTS.release(task.attemptId);
            task.activity.busy = false;
            task.activity.busySince = 0L;
            ScannerGate.release();
            return;
        }

        task.activity.clockHandler.removeCallbacks(task.timeoutRunnable);
        // Currency and staleness are read before release, which discards the record they depend on.
        boolean current = MainActivity.ATTEMPTS.isCurrent(task.attemptId);
        boolean stale = MainActivity.ATTEMPTS.isConsumed(task.attemptId);
        MainActivity.ATTEMPTS.release(task.attemptId);
        task.activity.clockHandler.removeCallbacks(task.activity.busyWatch);
        task.activity.busy = false;
        task.activity.busySince = 0L;
        ScannerGate.release();
        task.activity.setButtonsEnabled(true);
        task.activity.progress.setVisibility(View.GONE);
        task.activity.appendLog(lines);

        if (error == null) {
            ConnectionState.recordSeen(System.currentTimeMillis());
            LockoutTracker.clearFailures();
            task.activity.markContact();
        } else {
            ConnectionState.markReconnectCheck(System.currentTimeMillis());
            // Only no_reply and tcp_timeout pass true as the flag.
            LockoutTracker.recordFailure(
                    error.code + " · " + error.reason,
                    "no_reply".equals(error.code) || "tcp_timeout".equals(error.code),
                    System.currentTimeMillis());
        }

        if (!current) {
            lines.add("ردّ لمحاولة اتلغت: اتجاهل");
        } else if (stale) {
            lines.add("الرد جه بعد مهلة العرض");
        }

        MainActivity.JobCallback callback = task.callback;
        // An attempt that is stale but still current still gets its callback; one that has been
        // replaced gets none.
        if (callback != null && current) {
            if (error == null) {
                callback.onSuccess();
            } else {
                callback.onError(error);
            }
        }
    }
}
