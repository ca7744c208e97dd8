package com.selrelio.zkreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Points the app at a stand-in terminal on this machine and waits for its jobs. */
final class StandInApp {
    static void useTerminal(Context context, int port, String type) {
        DeviceStorage.Device device = new DeviceStorage.Device();
        device.host = "127.0.0.1";
        device.port = port;
        device.type = type;
        DeviceStorage.saveDevice(context, device);
        DeviceStorage.setActiveDevice(context, device);
    }

    static void waitWhileBusy(MainActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && activity.isBusy(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view under root, depth first, whose text contains the given text; null if none. */
    static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
