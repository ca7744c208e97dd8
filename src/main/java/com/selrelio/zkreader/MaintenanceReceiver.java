/*
 * Handles a maintenance broadcast by trying, on a background thread, to re-enable recording on the
 * active device, and ends maintenance mode when that works. Each failed path asks
 * MaintenanceScheduler for a retry and writes to AuditLog only when RetryPolicy.shouldNotify
 * agrees. The value from bindTerminal is passed back in a finally block, and done runs once on
 * each path.
 */
package com.selrelio.zkreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.MaintenanceScheduler;
import unnamed.PlatformSupport;
import unnamed.RetryPolicy;
import unnamed.TerminalFacade;

public class MaintenanceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformSupport.initialize(context);
        if (PlatformSupport.isSupported()) return;

        // goAsync keeps the broadcast alive until the worker calls pending.finish through done.
        final PendingResult pending = goAsync();
        finish(context, new Runnable() { public void run(){ pending.finish(); }});
    }

    public static void finish(final Context context, final Runnable done) {
        new Thread(new Runnable() {
            public void run() {
                long now = TerminalFacade.bindTerminal("maint", 3000L);
                // 0 means the device is held by another connection.
                if (now == 0L) {
                    // This path returns before the try, so done is run here rather than by the
                    // finally below.
                    if (RetryPolicy.shouldNotify(MaintenanceScheduler.scheduleRetry(context))) {
                        AuditLog.log(context, "جهاز", "وضع الصيانة", "المكنة كانت مشغولة باتصال تاني فما حاولتش — هحاول تانى");
                    }
                    if (done != null) done.run();
                    return;
                }
                try {
                    DeviceSession session = null;
                    try {
                        DeviceStorage.Device device = DeviceStorage.activeDevice(context);
                        if (device == null || device.host == null || device.host.length() == 0) {
                            if (RetryPolicy.shouldNotify(MaintenanceScheduler.scheduleRetry(context))) {
                                AuditLog.log(context, "جهاز", "وضع الصيانة", "خلص الوقت بس مفيش جهاز متسجل لتشغيل التسجيل — هحاول تانى لحد ما يتسجل جهاز");
                            }
                            // Returning here still runs the outer finally, which passes on the
                            // terminal value and runs done.
                            return;
                        }
                        session = CardSessions.openSession(context, device.host, device.port, 6000);
                        // enableDevice(0) must report ok before maintenance is stopped. A refusal
                        // keeps maintenance on and logs the device's code.
                        DeviceSession.CommandResult result = session.enableDevice(0);
                        if (result.ok) {
                            AuditLog.log(context, "جهاز", "وضع الصيانة", "خلص الوقت والتسجيل رجع شغال على " + device.host);
                            MaintenanceScheduler.stopMaintenance(context);
                        } else if (RetryPolicy.shouldNotify(MaintenanceScheduler.scheduleRetry(context))) {
                            AuditLog.log(context, "جهاز", "وضع الصيانة", "خلص الوقت بس الجهاز رفض تشغيل التسجيل (" + result.code + ") — التسجيل لسه واقف وهحاول تانى");
                        }
                    } catch (Throwable failure) {
                        if (RetryPolicy.shouldNotify(MaintenanceScheduler.scheduleRetry(context))) {
                            AuditLog.log(context, "جهاز", "وضع الصيانة", "خلص الوقت ومقدرتش أوصل للجهاز: " + failure + " — التسجيل لسه واقف وهحاول تانى");
                        }
                    } finally {
                        if (session != null) {
                            // The sockets close on every outcome, including thrown failures.
                            session.closeSockets();
                        }
                    }
                } finally {
                    // isTerminalDisabled receives the bindTerminal value on every path past the
                    // busy check.
                    TerminalFacade.isTerminalDisabled(now);
                    if (done != null) done.run();
                }
            }
        }).start();
    }
}
