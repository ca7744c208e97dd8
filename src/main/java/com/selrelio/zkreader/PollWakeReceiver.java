/*
 * Handles the polling alarm broadcast. After initializing PlatformSupport, it returns early when
 * isSupported() reports true. Otherwise it cancels the alarm if MonitorService reports the monitor
 * off, or re-arms it and starts MonitorService with a poll_wake extra for one run.
 */
package com.selrelio.zkreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.PlatformSupport;

/**
 * Fires on the polling alarm. While the monitor is on, the alarm is re-armed
 * and MonitorService is started for one poll; otherwise the alarm is
 * cancelled.
 */
public class PollWakeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformSupport.initialize(context);
        if (PlatformSupport.isSupported()) return;

        if (!MonitorService.isOn(context)) {
            // Do not leave an alarm behind for a monitor the user has stopped.
            MonitorService.cancelPollAlarm(context);
            return;
        }

        // Re-arm before starting the service.
        MonitorService.armPollAlarm(context);

        Intent svc = new Intent(context, MonitorService.class);
        svc.putExtra("poll_wake", true);
        try {
            // From API 26, a background start must go through startForegroundService; older
            // versions use startService. Failures are caught and written to the audit log, not
            // thrown.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Throwable t) {
            // The alarm is already re-armed, so the next one tries again.
            AuditLog.log(context, "جهاز", "المراقبة",
                    "محاولة إيقاظ الفحص الدوري فشلت: " + t);
        }
    }
}
