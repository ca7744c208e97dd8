/*
 * Handles the new-code button, which has no input to check: each press disables the button, shows
 * a waiting message and starts a CodeRequestTask on a thread named "zk-code", and CodeResultUpdate
 * re-enables the button.
 */
package com.selrelio.zkreader;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Requests a new activation code from the server on a background thread; the button stays disabled meanwhile. */
public class CodeClickListener implements View.OnClickListener {
    public final SecuritySettingsPanel panel;
    public final Button button;
    public final TextView statusView;

    public CodeClickListener(SecuritySettingsPanel panel, Button button, TextView statusView) {
        this.panel = panel;
        this.button = button;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        // Disabled before the thread starts, so a second press cannot start a parallel request.
        button.setEnabled(false);
        statusView.setTextColor(SecuritySettingsPanel.getActivity(panel).getResources().getColor(R.color.text_muted));
        statusView.setText(
                "بطلب كود جديد من السيرفر…");
        new Thread(new CodeRequestTask(this), "zk-code").start();
    }
}
