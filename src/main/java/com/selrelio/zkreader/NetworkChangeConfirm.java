/*
 * Runs once the network change is confirmed. It passes the current settings, plus the three field
 * values read and trimmed at this moment, to invokeApplyNetworkSettings.
 */
package com.selrelio.zkreader;

public class NetworkChangeConfirm implements Runnable {
    public final NetworkChangeClickListener parent;

    public NetworkChangeConfirm(NetworkChangeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        DeviceControl.invokeApplyNetworkSettings(parent.control, parent.currentIp, parent.currentMask, parent.currentGateway,
                parent.ipField.getText().toString().trim(), parent.maskField.getText().toString().trim(), parent.gatewayField.getText().toString().trim());
    }
}
