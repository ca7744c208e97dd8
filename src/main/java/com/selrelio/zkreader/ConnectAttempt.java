/*
 * Makes one connection test to the task's host and port with the shared comm key; Retry.attempt
 * calls it repeatedly.
 */
package com.selrelio.zkreader;

public class ConnectAttempt implements Retry.Check {
    public final RetryReadTask parent;

    public ConnectAttempt(RetryReadTask parent) {
        this.parent = parent;
    }

    @Override
    public boolean check() {
        return DeviceSession.testConnection(parent.host, parent.port, 5000, MainActivity.COMM_KEY);
    }
}
