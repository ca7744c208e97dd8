/*
 * Starts MonitorService with a one-minute interval against a StandInTerminal that already holds
 * one punch. It adds a second punch after the first poll, advances the main looper by a minute,
 * and expects a notification titled with Ali's name. waitFor searches the shadow
 * NotificationManager for that title prefix.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.selrelio.zkreader.stubs.StandInTerminal;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    @Test
    public void notifiesAPunchThatArrivesAfterTheFirstPoll() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1001, "1001", "Ali", 0L});
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 0, 0})});
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            StandInApp.useTerminal(app, terminal.port(), Brand.ZK.id);
            // A one-minute interval lets idleFor(Duration.ofMinutes(1)) below reach the next
            // scheduled poll.
            MonitorService.setIntervalMinutes(app, 1);
            app.getSharedPreferences("zkreader", Context.MODE_PRIVATE).edit().putString("api_base", "http://127.0.0.1:9").apply();
            Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Idling and then sleeping 1.5 seconds lets the first poll see only the 08:00 punch,
            // so the 09:00 punch added next is the one under test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1500);
            terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 9, 0, 0})});
            // Advancing the main looper's clock by a minute runs work that was posted with up to a
            // one-minute delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertTrue(waitFor(nm, "بصمة: Ali"));
        } finally {
            terminal.close();
        }
    }

    /**
     * Checks up to 100 times, about five seconds, for any posted notification whose title starts
     * with title; String.valueOf turns a missing title into the text null instead of throwing.
     */
    private static boolean waitFor(NotificationManager nm, String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(title)) return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }
}
