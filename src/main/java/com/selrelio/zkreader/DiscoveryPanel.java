/*
 * Adds a network-search card to the activity's home section and drives the discovery flow from it.
 * buildPanel creates the button, status line and result list held in the fields. A click runs
 * runSearch, which first checks that the phone has an address that shares a subnet with the
 * activity's current address. It then calls DeviceDiscovery.findDevices on a background thread and
 * hands the list to showDevices on the UI thread. showDevices draws one row per entry with a link
 * button, and linkDeviceInfo saves that entry as the active device and tests it through the
 * activity's job runner.
 */
package com.selrelio.zkreader;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import unnamed.BiometricException;

/** Device discovery UI. */
public final class DiscoveryPanel {
    public final MainActivity activity;
    /**
     * searchButton, statusView and deviceList stay null until buildPanel finds the home section;
     * runSearch checks searchButton before using any of them.
     */
    public Button searchButton;
    public TextView statusView;
    public LinearLayout deviceList;

    public DiscoveryPanel(MainActivity activity) { this.activity = activity; }

    /**
     * attach neither returns nor stores the new panel; the click listeners created in buildPanel
     * keep it referenced.
     */
    public static void attach(MainActivity activity) { new DiscoveryPanel(activity).buildPanel(); }

    public final void buildPanel() {
        LinearLayout home = (LinearLayout) activity.findViewById(R.id.sectionHome);
        // Without the home section nothing is built, and the view fields remain null.
        if (home == null) return;

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_card);
        int pad = activity.dp(12);
        panel.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = activity.dp(10);
        panel.setLayoutParams(plp);

        TextView title = new TextView(activity);
        title.setText("أجهزة على الشبكة");
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setTextSize(13);
        panel.addView(title);

        TextView hint = new TextView(activity);
        hint.setText("التطبيق يدوّر على أجهزة ZKTeco على نفس شبكة الموبايل ويجيب الاسم والسيريال، وبعدين تربط اللي عايزه بضغطة.");
        hint.setTextColor(activity.getResources().getColor(R.color.text_muted));
        hint.setTextSize(11);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = activity.dp(4);
        hint.setLayoutParams(hlp);
        panel.addView(hint);

        searchButton = new Button(activity);
        searchButton.setText("ابحث في الشبكة");
        searchButton.setAllCaps(false);
        searchButton.setTextSize(12);
        searchButton.setTextColor(activity.getResources().getColor(R.color.accent));
        searchButton.setBackgroundResource(R.drawable.bg_button_soft);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44));
        slp.topMargin = activity.dp(8);
        searchButton.setLayoutParams(slp);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { DiscoveryPanel.this.runSearch(); }
        });
        panel.addView(searchButton);

        statusView = new TextView(activity);
        statusView.setTextSize(11);
        statusView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        st.topMargin = activity.dp(6);
        statusView.setLayoutParams(st);
        panel.addView(statusView);

        deviceList = new LinearLayout(activity);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        panel.addView(deviceList);

        // Index 1 places the card after the home section's first child, or at index 0 when the
        // section is empty.
        int insert = Math.min(1, home.getChildCount());
        home.addView(panel, insert);
    }

    public final void runSearch() {
        // Returns quietly if buildPanel never created the views.
        if (searchButton == null) return;

        // 1) The phone has no network address at all.
        String myIp = DeviceDiscovery.findLocalIp();
        // otherIp comes from the activity and is compared with the phone's address; a null value
        // makes sameSubnet false, so the mismatch message appears instead of a scan.
        String otherIp = activity.currentIp();
        if (myIp == null) {
            statusView.setTextColor(activity.getResources().getColor(R.color.warn));
            statusView.setText("الموبايل مش على أي شبكة. وصّله بالواي فاي اللي الجهاز عليه وحاول تاني.");
            return;
        }

        // 2) The phone is on another network than the configured device,
        // so the scan cannot find it; explain why instead of scanning.
        if (!DeviceDiscovery.sameSubnet(myIp, otherIp)) {
            statusView.setTextColor(activity.getResources().getColor(R.color.warn));
            statusView.setText(
                "الموبايل على شبكة " + DeviceDiscovery.subnetOf(myIp)
                    + " والجهاز على " + DeviceDiscovery.subnetOf(otherIp)
                    + " — مش نفس الشبكة، فالبحث مش هيلاقيه.\n"
                    + "وصّل الموبايل بالواي فاي بتاع المكان اللي الجهاز فيه."
            );
            // امسح أي نتايج سابقة.
            deviceList.removeAllViews();
            return;
        }

        // The button stays disabled until showDevices runs on the UI thread, so a second scan
        // cannot start while one is in flight.
        searchButton.setEnabled(false);
        deviceList.removeAllViews();
        statusView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        statusView.setText("بيدور على أجهزة على الشبكة… من 5 لـ 10 ثواني، استنى.");
        // findDevices blocks for several seconds, so it runs on a new plain thread and never on
        // the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // The activity's address is read again here on the worker thread and passed as
                // ownAddress, which probeDevice compares with each candidate.
                final List<DeviceDiscovery.DeviceInfo> found = DeviceDiscovery.findDevices(activity.currentIp());
                // View updates must happen on the UI thread, so the result list is handed back
                // through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    public void run() { showDevices(found); }
                });
            }
        }).start();
    }

    public final void showDevices(List<DeviceDiscovery.DeviceInfo> found) {
        if (searchButton != null) searchButton.setEnabled(true);
        deviceList.removeAllViews();
        if (found == null || found.isEmpty()) {
            statusView.setTextColor(activity.getResources().getColor(R.color.warn));
            statusView.setText("مفيش أجهزة ردّت — اتأكد إن الموبايل على نفس شبكة الجهاز وإن الجهاز شغال ومتوصّل بالكابل أو الواي فاي.");
            return;
        }
        statusView.setTextColor(activity.getResources().getColor(R.color.ok));
        statusView.setText("لقيت " + found.size() + " جهاز. دوس «ربط» على اللي عايزه.");

        for (DeviceDiscovery.DeviceInfo info : found) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int pad = activity.dp(9);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = activity.dp(6);
            row.setLayoutParams(rlp);

            LinearLayout info2 = new LinearLayout(activity);
            info2.setOrientation(LinearLayout.VERTICAL);
            info2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView nameView = new TextView(activity);
            // A device that answered but reported no name gets one generic label; an unreachable
            // one gets a different label.
            String name = info.deviceName.length() > 0 ? info.deviceName
                : info.reachable ? "جهاز ZK" : "جهاز مش معروف";
            // port is always the DeviceInfo default of 4370, since discovery never changes it.
            nameView.setText(name + " · " + info.ip + ":" + info.port);
            nameView.setTextColor(activity.getResources().getColor(R.color.text_primary));
            nameView.setTextSize(13);
            info2.addView(nameView);

            TextView detail = new TextView(activity);
            // Serial, firmware and note are joined with ' · ' only between parts that are present;
            // e.g. a serial and a note with no firmware give two parts and one separator.
            StringBuilder meta = new StringBuilder();
            if (info.serial.length() > 0) meta.append("سيريال ").append(info.serial);
            if (info.firmware.length() > 0) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append("إصدار ").append(info.firmware);
            }
            if (info.note.length() > 0) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(info.note);
            }
            detail.setText(meta.length() == 0 ? "مفيش تفاصيل" : meta.toString());
            detail.setTextColor(activity.getResources().getColor(R.color.text_muted));
            detail.setTextSize(11);
            info2.addView(detail);
            row.addView(info2);

            Button link = new Button(activity);
            link.setText("ربط");
            link.setTextSize(11);
            link.setAllCaps(false);
            link.setTextColor(activity.getResources().getColor(R.color.on_accent));
            link.setBackgroundResource(R.drawable.bg_button);
            link.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(64), activity.dp(34)));
            link.setOnClickListener(new View.OnClickListener() {
                // info is the loop variable captured per row, so each button links its own entry.
                public void onClick(View v) { linkDeviceInfo(info); }
            });
            row.addView(link);

            deviceList.addView(row);
        }
    }

    /** Saves a discovered device as the active device, then tests the connection. */
    public final void linkDeviceInfo(DeviceDiscovery.DeviceInfo info) {
        final DeviceStorage.Device device = new DeviceStorage.Device();
        // A missing name becomes a label ending in the device's address.
        device.name = info.deviceName.length() > 0 ? info.deviceName : "ZKTeco " + info.ip;
        device.host = info.ip;
        device.port = info.port;
        // The saved device starts with comm key 0, matching the 0 passed to fetchDeviceInfo during
        // probing.
        device.commKey = 0;
        // Saving and activating happen before the connection test, so a failed test still leaves
        // this device stored and active.
        DeviceStorage.saveDevice(activity, device);
        DeviceStorage.setActiveDevice(activity, device);
        // afterDeviceLinked is called only once the device is both saved and active.
        activity.afterDeviceLinked();

        statusView.setTextColor(activity.getResources().getColor(R.color.text_muted));
        statusView.setText("اتحفظ " + device.label() + "\nبجرّب الاتصال…");
        // The test goes through runJob, which supplies the session to execute and reports back
        // through the callback below.
        activity.runJob(new MainActivity.DeviceJob() {
            public void execute(DeviceSession session) throws BiometricException {
                // The test uses MainActivity.COMM_KEY rather than the 0 stored on the device.
                session.fetchDeviceInfo(MainActivity.COMM_KEY);
            }
        }, new MainActivity.JobCallback() {
            public void onSuccess() {
                statusView.setTextColor(activity.getResources().getColor(R.color.ok));
                // The label is read from the active device again, not from the local copy.
                statusView.setText("اتربط " + DeviceStorage.activeDevice(activity).label() + " والاتصال شغال.");
                AuditLog.log(activity, "أجهزة", "ربط جهاز من البحث", device.label());
            }
            public void onError(BiometricException error) {
                statusView.setTextColor(activity.getResources().getColor(R.color.err));
                statusView.setText("اتحفظ الجهاز بس الاتصال فشل: " + error);
            }
        });
    }
}
