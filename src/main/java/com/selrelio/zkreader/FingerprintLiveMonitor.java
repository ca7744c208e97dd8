/*
 * Follows one terminal from a background thread: every interval it connects through
 * DeviceSession, reads the users and the punch log, and hands the whole log to the listener
 * (periodic polling). A failed read is reported and tried again after the interval. While a hold is
 * set the polls pause, so a screen can have the terminal to itself.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.BiometricException;

public class FingerprintLiveMonitor {

    public interface Listener {
        /** The terminal's whole punch log, and its users by user id and by uid. */
        void onSnapshot(List<DeviceSession.AttendanceRecord> batch, Map<String, DeviceSession.UserRecord> users);

        /** One punch as the terminal streams it. */
        void onPunch(DeviceSession.AttendanceRecord rec, DeviceSession.UserRecord user);

        /** live is false while the terminal is followed by periodic polls. */
        void onModeChanged(boolean live, String detail);

        void onConnectionLost(String detail, String code);
    }

    public final Context context;
    public final String host;
    public final int port;
    public final int commKey;
    public final int intervalMs;
    public final Listener listener;
    private volatile boolean running;
    private volatile boolean hold;
    private Thread thread;

    public FingerprintLiveMonitor(Context context, String host, int port, int commKey, int intervalMs, Listener listener) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.commKey = commKey;
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    public synchronized void start() {
        if (isAlive()) return;
        running = true;
        thread = new Thread(new Runnable() {
            public void run() { loop(); }
        }, "live-monitor");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        interruptThread();
    }

    public void stopAndWait(long waitMs) {
        Thread t = thread;
        stop();
        if (t == null) return;
        try {
            t.join(waitMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public void interruptThread() {
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    public void setHold(boolean on) {
        hold = on;
        if (!on) interruptThread();
    }

    public boolean isHoldActive() {
        return hold;
    }

    private void loop() {
        boolean announced = false;
        while (running) {
            if (!hold) {
                DeviceSession session = new DeviceSession(host, port, intervalMs);
                try {
                    session.ensureConnected(commKey);
                    int[] counts = session.readUserCounts();
                    Map<String, DeviceSession.UserRecord> users = new LinkedHashMap<String, DeviceSession.UserRecord>();
                    for (DeviceSession.UserRecord user : session.readUsers(counts[0])) {
                        users.put(user.userId, user);
                        users.put(String.valueOf(user.uid), user);
                    }
                    List<DeviceSession.AttendanceRecord> batch = session.readAttendance(counts[1]);
                    if (!announced) {
                        announced = true;
                        listener.onModeChanged(false, "كل " + intervalMs / 1000 + " ثانية");
                    }
                    if (running) listener.onSnapshot(batch, users);
                } catch (BiometricException e) {
                    announced = false;
                    if (running) listener.onConnectionLost(e.getMessage(), e.code);
                } finally {
                    session.closeSockets();
                }
            }
            try {
                Thread.sleep(Math.max(500, intervalMs));
            } catch (InterruptedException e) {
                // stop, a released hold or a screen asking for a fresh read wakes the loop early.
            }
        }
    }
}
