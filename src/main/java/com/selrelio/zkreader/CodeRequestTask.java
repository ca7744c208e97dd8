/*
 * Requests a new activation code on a worker thread, labelled with the device label plus a code
 * suffix, and posts the returned pair to the UI thread as a CodeResultUpdate.
 */
package com.selrelio.zkreader;

public class CodeRequestTask implements Runnable {
    public final CodeClickListener listener;

    public CodeRequestTask(CodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String[] r = TaskRunner.requestActivationCode(SecuritySettingsPanel.getActivity(listener.panel),
                DeviceStorage.deviceLabel(SecuritySettingsPanel.getActivity(listener.panel)) + " · كود");
        SecuritySettingsPanel.getActivity(listener.panel).runOnUiThread(new CodeResultUpdate(
                this,
                r));
    }
}
