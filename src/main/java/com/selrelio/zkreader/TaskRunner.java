/*
 * Background work that the live service hands on after a read: sending the queued punches to the
 * sync server and keeping the terminal's user list in the local user table.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.util.List;

public abstract class TaskRunner {
    public static void uploadPunches(Context context) {
        ApiClient.syncPending(context);
    }

    public static void syncUsers(Context context, List<DeviceSession.UserRecord> users) {
        UserDatabase.getInstance(context).syncUsers(DeviceStorage.deviceLabel(context), users, System.currentTimeMillis());
    }
}
