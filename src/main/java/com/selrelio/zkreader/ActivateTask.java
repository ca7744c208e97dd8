/*
 * Runs the activation call with the entered code on a worker thread, then posts the returned
 * message to the UI thread as an ActivateResultUpdate.
 */
package com.selrelio.zkreader;

/** Activates with the entered code off the UI thread, then posts the result back. */
public class ActivateTask implements Runnable {
    public final ActivateClickListener listener;
    public final String key;

    public ActivateTask(ActivateClickListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void run() {
        String e = TaskRunner.activateWithCode(SecuritySettingsPanel.getActivity(listener.panel), key);
        // View updates must happen on the UI thread, so the result is handed over there instead of
        // being applied here.
        SecuritySettingsPanel.getActivity(listener.panel).runOnUiThread(new ActivateResultUpdate(
                this,
                e));
    }
}
