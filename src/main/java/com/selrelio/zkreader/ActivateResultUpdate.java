/*
 * Applies the result of an activation attempt on the UI thread: it re-enables the button, shows
 * either success or the error text in the status view, and then refreshes the panel's activation
 * line in both cases.
 */
package com.selrelio.zkreader;

/** Shows the activation result on the UI thread. */
public class ActivateResultUpdate implements Runnable {
    public final ActivateTask task;
    public final String err;

    public ActivateResultUpdate(ActivateTask task, String err) {
        this.task = task;
        this.err = err;
    }

    @Override
    public void run() {
        // the button was disabled while the call ran
        task.listener.button.setEnabled(true);
        // An empty err means success; ActivateTask passes in whatever activateWithCode returned.
        if (err.length() == 0) {
            task.listener.statusView.setTextColor(
                    SecuritySettingsPanel.getActivity(task.listener.panel).getResources().getColor(R.color.ok));
            task.listener.statusView.setText(
                    "تم التفعيل. الرفع للسحابة هيشتغل من أول قراءة.");
            // clear the entered code
            if (task.listener.input != null) {
                task.listener.input.setText("");
            }
        } else {
            task.listener.statusView.setTextColor(
                    SecuritySettingsPanel.getActivity(task.listener.panel).getResources().getColor(R.color.err));
            task.listener.statusView.setText(err);
        }
        // Runs after both branches, on success and on failure alike.
        SecuritySettingsPanel.refreshActivateLine(task.listener.panel, task.listener.statusView);
    }
}
