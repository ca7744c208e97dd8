/*
 * Handles the activate button. It reads and trims the entered code and rejects it locally when it
 * is too short. Otherwise it disables the button, shows a waiting message and starts an
 * ActivateTask on a thread named "zk-activate"; ActivateResultUpdate later re-enables the button.
 */
package com.selrelio.zkreader;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Activate press: checks the entered code and starts the activation on a background thread. */
public class ActivateClickListener implements View.OnClickListener {
    public final SecuritySettingsPanel panel;
    public final EditText input;
    public final TextView statusView;
    public final Button button;

    public ActivateClickListener(SecuritySettingsPanel panel, EditText input, TextView statusView,
            Button button) {
        this.panel = panel;
        this.input = input;
        this.statusView = statusView;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // A missing input field gives an empty key, which then fails the length check.
        String key = input == null ? "" : input.getText().toString().trim();
        // Only the length is checked here: "ZK-7F" has 5 characters and is rejected without a
        // server call, while any key of 6 or more characters goes through.
        if (key.length() < 6) {
            statusView.setTextColor(SecuritySettingsPanel.getActivity(panel).getResources().getColor(R.color.err));
            statusView.setText(
                    "اكتب الكود كامل الأول (مثال: ZK-7F3K-9Q2M).");
            return;
        }
        // disabled during the call so a second press can't start another activation
        button.setEnabled(false);
        statusView.setTextColor(SecuritySettingsPanel.getActivity(panel).getResources().getColor(R.color.text_muted));
        statusView.setText("بكلّم السيرفر…");
        new Thread(new ActivateTask(this, key), "zk-activate").start();
    }
}
