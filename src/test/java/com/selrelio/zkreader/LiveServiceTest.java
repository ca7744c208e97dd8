/*
 * Checks the live-toggle path: clicking btnLiveToggle must start LiveService. The service, once
 * created and started by hand under Robolectric, must then post a notification titled with Ali's
 * name after a second punch appears on the StandInTerminal. The first punch exists before the
 * service runs, and the second is added only after a two-second pause, so the test targets a punch
 * that arrives while the service is running.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selrelio.zkreader.stubs.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Brand;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    @Test
    public void liveToggleStartsTheServiceThatNotifiesANewPunch() throws Exception {
        StandInTerminal terminal = new StandInTerminal(0).start();
        terminal.users.add(new Object[]{1001, "1001", "Ali", 0L});
        terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 8, 0, 0})});
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Granting POST_NOTIFICATIONS up front means any permission check on posting
            // notifications passes.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // api_base points at a local address where the test runs no server.
            activity.getSharedPreferences("zkreader", Context.MODE_PRIVATE).edit().putString("api_base", "http://127.0.0.1:9").apply();
            StandInApp.useTerminal(activity, terminal.port(), Brand.ZK.id);
            activity.findViewById(R.id.btnLiveToggle).performClick();
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
            // Robolectric only records the start request, so the service is built and driven
            // through create and startCommand with the recorded intent.
            Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
            // Gives the service two seconds to run before the new punch is added.
            Thread.sleep(2000);
            terminal.punches.add(new Object[]{"1001", StandInTerminal.pack(new int[]{2026, 12, 24, 9, 0, 0})});
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean found = false;
            // Polls up to 200 rounds of 50 ms (about ten seconds), idling the main looper each
            // time so posted work runs; found is OR-ed, so a single matching title is enough.
            for (int i = 0; i < 200 && !found; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    found |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith("بصمة: Ali");
                }
            }
            assertTrue(found);
        } finally {
            terminal.close();
        }
    }
}
