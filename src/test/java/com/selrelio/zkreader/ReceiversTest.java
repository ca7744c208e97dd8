/*
 * Covers two broadcast receivers. MaintenanceReceiver must end a maintenance window opened through
 * MaintenanceScheduler, turn recording back on at the terminal and leave no alarm behind.
 * PollWakeReceiver must start MonitorService with the poll_wake extra and keep an alarm scheduled
 * while the monitor preference is on, and it must cancel that alarm once the preference is off.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Brand;
import unnamed.MaintenanceScheduler;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Test
    public void maintenanceAlarmTurnsRecordingBackOnAndEndsMaintenance() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        // Recording starts off, so the assert below proves the receiver switched it on.
        terminal.recording = false;
        try {
            Application app = RuntimeEnvironment.getApplication();
            StandInApp.useTerminal(app, terminal.port(), Brand.ZK.id);
            // Starting maintenance schedules an alarm whose trigger time must equal
            // getUntilMillis.
            MaintenanceScheduler.startMaintenance(app, 30);
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            assertEquals(MaintenanceScheduler.getUntilMillis(app), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
            // The broadcast is sent directly instead of waiting for the alarm to fire.
            app.sendBroadcast(new Intent(app, MaintenanceReceiver.class));
            // Loops while maintenance is still reported, up to 100 rounds of 50 ms.
            for (int i = 0; i < 100 && MaintenanceScheduler.isInMaintenance(app); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertFalse(MaintenanceScheduler.isInMaintenance(app));
            assertTrue(terminal.recording);
            // No alarm may remain once maintenance has ended.
            assertNull(shadowOf(alarms).getNextScheduledAlarm());
        } finally {
            terminal.close();
        }
    }

    @Test
    public void pollAlarmWakesTheMonitorWhileOnAndIsCancelledWhenOff() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        MonitorService.prefs(app).edit().putBoolean(MonitorService.KEY_MONITOR, true).apply();
        app.sendBroadcast(new Intent(app, PollWakeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // The started intent must carry poll_wake set to true, and a further alarm must be
        // scheduled.
        assertTrue(started.getBooleanExtra("poll_wake", false));
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        MonitorService.prefs(app).edit().putBoolean(MonitorService.KEY_MONITOR, false).apply();
        app.sendBroadcast(new Intent(app, PollWakeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With KEY_MONITOR false, the same broadcast leaves no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
