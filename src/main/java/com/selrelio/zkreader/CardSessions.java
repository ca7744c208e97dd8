/*
 * Returns a DeviceAdapter only when ip and port match the active stored device and that device's
 * Brand is not supported; every other case opens a plain DeviceSession.
 */
package com.selrelio.zkreader;

import android.content.Context;

import unnamed.Brand;

/** Opens a device session, using an adapter for the active device when its brand needs one. */
public abstract class CardSessions {
  public static DeviceSession openSession(Context ctx, String ip, int port, int timeoutMs) {
    NetworkHelper.init(ctx);
    DeviceStorage.Device d = DeviceStorage.activeDevice(ctx);
    if (d != null && ip != null && ip.equals(d.host) && port == d.port) {
      Brand brand = Brand.forType(d.type);
      if (!brand.isSupported()) return new DeviceAdapter(d, timeoutMs);
    }
    return new DeviceSession(ip, port, timeoutMs);
  }
}
