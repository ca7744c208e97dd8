package com.selrelio.zkreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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
}
