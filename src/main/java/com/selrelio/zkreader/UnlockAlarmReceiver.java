/*
 * Fires on an exact schedule alarm (a door opening the user planned). It starts MonitorService
 * with the alarm extra; the service runs the schedules that are due and, when monitoring is off,
 * stops again.
 */
package com.selrelio.zkreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.PlatformSupport;

public class UnlockAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformSupport.initialize(context);
        if (PlatformSupport.isSupported()) return;
        Intent svc = new Intent(context, MonitorService.class);
        svc.putExtra(MonitorService.EXTRA_ALARM, true);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(svc);
        else context.startService(svc);
    }
}
