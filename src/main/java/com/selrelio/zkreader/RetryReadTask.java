/*
 * Runs off the UI thread: waits for the device to answer again, then passes the resulting attempt
 * number to RetryResultUpdate.
 */
package com.selrelio.zkreader;

public class RetryReadTask implements Runnable {
    public final DeviceControl control;
    public final String host;


    public final int port;

    public RetryReadTask(DeviceControl control, String host, int port) {
        this.control = control;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        // Try to reach the device up to 20 times, 3 seconds apart.
        int attempt = Retry.retry(new ConnectAttempt(this), 20, 3000L);
        // Views may only be touched on the UI thread, hence the hand-off.
        DeviceControl.getActivity(control).runOnUiThread(new RetryResultUpdate(this, attempt));
    }
}
