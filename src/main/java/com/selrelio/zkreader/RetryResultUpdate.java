/*
 * Reports on the UI thread how the wait for the device after a restart ended. A positive attempt
 * number counts as success and brings a notification, green progress text, a connected status, a
 * device alert and a new read through startRead. Zero or less counts as failure: red text, a
 * disconnected status, and no read.
 */
package com.selrelio.zkreader;

public class RetryResultUpdate implements Runnable {
    public final RetryReadTask parent;
    public final int attempt;

    public RetryResultUpdate(RetryReadTask parent, int attempt) {
        this.parent = parent;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // Skips all UI work once the activity is closing, since the background retry can finish
        // after the screen is gone.
        if (DeviceControl.getActivity(parent.control).isFinishing()) {
            return;
        }

        String alertTitle = "جهاز";
        String alertKind = "الجهاز";

        if (attempt > 0) {
            Notifier.show(DeviceControl.getActivity(parent.control), alertTitle, alertKind,
                    "رجع يرد بعد إعادة التشغيل · محاولة " + attempt);
            DeviceControl.getProgressText(parent.control).setTextColor(DeviceControl.getActivity(parent.control).getResources().getColor(R.color.ok));
            // The count 20 in these texts is written out by hand and must match the limit passed
            // to Retry.attempt in RetryReadTask.
            DeviceControl.getProgressText(parent.control).setText("الجهاز رجع ورد تانى (محاولة " + attempt + " من 20).");
            parent.control.setConnectionStatus("رجع بعد إعادة التشغيل", true);
            AttendanceAlerts.notifyDeviceAlert(DeviceControl.getActivity(parent.control),
                    "الجهاز رجع اشتغل", "ACME GATE: الجهاز رد تانى بعد إعادة التشغيل.");
            DeviceControl.getActivity(parent.control).startRead();
            return;
        }

        Notifier.show(DeviceControl.getActivity(parent.control), alertTitle, alertKind,
                "مجاش رجع يرد بعد إعادة التشغيل · 20 محاولة");
        DeviceControl.getProgressText(parent.control).setTextColor(DeviceControl.getActivity(parent.control).getResources().getColor(R.color.err));
        DeviceControl.getProgressText(parent.control).setText("الجهاز مجاش رجع يرد بعد دقيقة كاملة.\nاتأكد من الكهرباء والشبكة، وبعدين اضغط قراءة.");
        parent.control.setConnectionStatus("مردّش بعد إعادة التشغيل", false);
        AttendanceAlerts.notifyDeviceAlert(DeviceControl.getActivity(parent.control),
                "الجهاز لسه مردّش", "ACME GATE: عدّت دقيقة بعد إعادة التشغيل ومفيش رد من الجهاز.");
    }
}
