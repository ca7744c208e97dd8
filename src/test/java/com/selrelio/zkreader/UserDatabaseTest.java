/*
 * Checks, under Robolectric so UserDatabase gets an application context, how syncUsers counts one
 * device's users across two syncs; the helper builds records whose userId is the uid as text.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private static DeviceSession.UserRecord user(int uid, String name, int card) {
        DeviceSession.UserRecord u = new DeviceSession.UserRecord();
        u.uid = uid;
        u.userId = String.valueOf(uid);
        u.name = name;
        u.cardNumber = card;
        return u;
    }

    @Test
    public void syncAddsUpdatesAndMarksMissingUsersGone() {
        UserDatabase db = UserDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Two uids the database has not seen give two additions.
        UserDatabase.SyncResult first = db.syncUsers("dev", Arrays.asList(user(1, "Ali", 0), user(2, "Mona", 0)), 1000L);
        assertEquals(2, first.added);
        // Uid 1 returns with card 55 instead of 0, so it counts as updated; uid 2 is absent, so it
        // counts as removed, yet total still counts both while onDeviceCount counts only uid 1.
        UserDatabase.SyncResult second = db.syncUsers("dev", Arrays.asList(user(1, "Ali", 55)), 2000L);
        assertEquals(0, second.added);
        assertEquals(1, second.updated);
        assertEquals(1, second.removed);
        assertEquals(1, second.onDeviceCount);
        assertEquals(2, second.total);
    }
}
