/*
 * Keeps a list of devices in private shared preferences as one string, with one device per line
 * and pipe-separated fields, and records which device is active by its host:port address.
 * loadDevices parses that string. When no valid row exists it seeds and saves a default device, so
 * every later lookup finds at least one entry. saveDevice, removeDevice, activeDevice and cacheKey
 * each reload the list through loadDevices before acting. Across these methods a device is
 * identified by its address string, not by its name.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import unnamed.Brand;

/** إدارة الأجهزة المخزّنة. */
public abstract class DeviceStorage {
    /** جهاز واحد مخزّن. مفتاح الاتصال 0 هو الافتراضي. */
    public static class Device {
        public String name = "", host = "";
        /**
         * The comm key is written as the fourth stored field, after the port.
         */
        public int port = 4370, commKey = 0;
        public String type = Brand.ZK.id, note = "", tag = "";
        /**
         * Serves as the identity key for the active device and for replace and remove matching, so
         * two devices with the same host and port count as one.
         */
        public String address() { return host + ":" + port; }
        public String label() { return name + " · " + host + ":" + port; }
    }

    public static Device defaultDevice() {
        Device d = new Device();
        d.name = "الجهاز الأساسي"; d.host = "10.18.2.11"; d.port = 4370; d.commKey = 0;
        return d;
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("zkreader", Context.MODE_PRIVATE);
    }

    /** الأجهزة المضافة (تتكون تلقائيًا من الجهاز الأساسي أول مرة). */
    public static List loadDevices(Context c) {
        List list = new ArrayList();
        String raw = prefs(c).getString("devices", "");
        if (raw.length() > 0) {
            String[] rows = raw.split("\n");
            for (String row : rows) {
                // The -1 limit keeps trailing empty fields, so a row whose note and tag are empty
                // still yields seven fields; rows with fewer than four fields are dropped without
                // notice.
                String[] f = row.split("\\|", -1);
                if (f.length >= 4) {
                    Device d = new Device();
                    d.name = f[0]; d.host = f[1];
                    // If either number fails to parse, both are reset, so a row "A|h|x|5" ends
                    // with port 4370 and commKey 0.
                    try { d.port = Integer.parseInt(f[2]); d.commKey = Integer.parseInt(f[3]); }
                    catch (Exception e) { d.port = 4370; d.commKey = 0; }
                    // A row with only four fields, or an empty fifth field, keeps the Device
                    // default type.
                    if (f.length >= 5 && f[4].length() > 0) d.type = f[4];
                    if (f.length >= 6) d.note = f[5];
                    if (f.length >= 7) d.tag = f[6];
                    list.add(d);
                }
            }
        }
        // Saving the seeded default means the stored string is no longer empty on the next load.
        if (list.isEmpty()) {
            list.add(defaultDevice());
            saveDevices(c, list);
        }
        return list;
    }

    public static void saveDevices(Context c, List list) {
        StringBuilder sb = new StringBuilder();
        for (Object value : list) {
            Device d = (Device) value;
            if (sb.length() > 0) sb.append('\n');
            // The type is normalised through Brand.fromId before storing, and note and tag go
            // through sanitize, so those fields cannot add extra separators or lines.
            sb.append(d.name.replace('|', '/')).append('|').append(d.host).append('|')
              .append(d.port).append('|').append(d.commKey).append('|')
              .append(Brand.fromId(d.type).id).append('|').append(sanitize(d.note))
              .append('|').append(sanitize(d.tag));
        }
        prefs(c).edit().putString("devices", sb.toString()).apply();
    }

    public static String sanitize(String v) {
        // Maps null to empty; for example " a|b\nc " becomes "a/b c".
        return v == null ? "" : v.replace('|', '/').replace('\n', ' ').trim();
    }

    public static Device activeDevice(Context c) {
        List list = loadDevices(c);
        String active = prefs(c).getString("active_device", "");
        // Falls back to the first entry when the stored address matches no device, which includes
        // the empty value before any device was made active.
        for (Object value : list) if (((Device) value).address().equals(active)) return (Device) value;
        return (Device) list.get(0);
    }

    public static String deviceLabel(Context c) {
        // Catches every Throwable so that building the label never throws; a name of "" with host
        // "h" yields just "h".
        try {
            Device d = activeDevice(c);
            if (d == null) return "";
            String name = d.name == null ? "" : d.name.trim();
            String host = d.host == null ? "" : d.host.trim();
            if (name.length() == 0) return host;
            if (host.length() == 0) return name;
            return name + " · " + host;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void setActiveDevice(Context c, Device d) {
        prefs(c).edit().putString("active_device", d.address()).apply();
    }

    public static void saveDevice(Context c, Device d) {
        List list = loadDevices(c);
        for (int i = 0; i < list.size(); i++) {
            // Matches on the current address, so a device whose host or port was edited is
            // appended as a new entry instead of replacing its old one.
            if (((Device) list.get(i)).address().equals(d.address())) { list.set(i, d); saveDevices(c, list); return; }
        }
        list.add(d);
        saveDevices(c, list);
    }

    public static void removeDevice(Context c, Device d) {
        List list = loadDevices(c);
        List rest = new ArrayList();
        for (Object value : list) if (!((Device) value).address().equals(d.address())) rest.add(value);
        // Removing the last device leaves the default in its place rather than an empty list.
        if (rest.isEmpty()) rest.add(defaultDevice());
        saveDevices(c, rest);
        // Only when the removed device was the active one does the first remaining entry become
        // active.
        if (d.address().equals(prefs(c).getString("active_device", ""))) setActiveDevice(c, (Device) rest.get(0));
    }

    /** مفتاح كاش للجهاز النشط من العنوان والمنفذ (لا يحمل أحرفًا عربية). */
    public static String cacheKey(Context c) {
        Device d = activeDevice(c);
        // Dots in the host become underscores before the port is added, so host "a.b.c" with port
        // 4370 gives "a_b_c_4370".
        return (d.host.replace('.', '_') + "_" + d.port);
    }

    /** Names the active terminal in per-terminal keys. */
    public static String terminalId(Context c) {
        return cacheKey(c);
    }
}
