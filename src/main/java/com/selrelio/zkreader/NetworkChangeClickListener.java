/*
 * Handles the OK button of the network settings dialog. It trims the three fields and asks
 * Ipv4Utils to describe any problem; if one comes back, it is shown in red on the progress text
 * and nothing else happens. Valid input leads to a second confirmation that summarizes the change
 * from the current IP. Only that confirmation runs NetworkChangeConfirm.
 */
package com.selrelio.zkreader;

import android.content.DialogInterface;
import android.widget.EditText;

import unnamed.Ipv4Utils;

public class NetworkChangeClickListener implements DialogInterface.OnClickListener {
    public final DeviceControl control;
    public final EditText ipField;
    public final EditText maskField;
    public final EditText gatewayField;
    /**
     * The current values are passed along both to the change summary and to the apply step.
     */
    public final String currentIp;
    public final String currentMask;
    public final String currentGateway;

    public NetworkChangeClickListener(DeviceControl control, EditText ipField, EditText maskField, EditText gatewayField, String currentIp, String currentMask, String currentGateway) {
        this.control = control;
        this.ipField = ipField;
        this.maskField = maskField;
        this.gatewayField = gatewayField;
        this.currentIp = currentIp;
        this.currentMask = currentMask;
        this.currentGateway = currentGateway;
    }

    @Override
    public void onClick(DialogInterface ignore1, int ignore2) {
        String newIp = ipField.getText().toString().trim();
        String newMask = maskField.getText().toString().trim();
        String newGateway = gatewayField.getText().toString().trim();

        // Validate the new settings before asking for confirmation.
        String invalid = Ipv4Utils.describeGatewayError(newIp, newMask, newGateway);
        // An empty string means the three values passed; any other text is the message to show.
        if (invalid.length() > 0) {
            DeviceControl.getProgressText(control).setTextColor(DeviceControl.getActivity(control).getResources().getColor(R.color.err));
            DeviceControl.getProgressText(control).setText(invalid);
            return;
        }

        DeviceControl.getActivity(control).confirm("تأكيد تغيير الشبكة", Ipv4Utils.describeNetworkChange(currentIp, newIp, newMask, newGateway) + "\n\nمتأكد؟", "اكتب على المكنة", new NetworkChangeConfirm(this));
    }
}
