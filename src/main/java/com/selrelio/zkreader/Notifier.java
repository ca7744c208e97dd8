/*
 * Posts a notification about a terminal event: the title names the terminal's kind, the text says
 * what happened. It goes through NotificationHelper's "device" category, so turning that category
 * off silences it.
 */
package com.selrelio.zkreader;

import android.content.Context;

import unnamed.NotificationHelper;

public abstract class Notifier {
    public static void show(Context context, String title, String kind, String text) {
        NotificationHelper.postNotification(context, "device", 9410, "device-" + kind, 0L, title + " · " + kind, text);
    }
}
