/*
 * Client-side helpers for a device list that an admin keeps on a server. fetchDevices makes an
 * authenticated GET and either records an error text in lastError or parses the JSON "devices"
 * array into DeviceRecord objects. filterVisible and countRemoved work on that list. saveDevice
 * posts one device's flags and returns an error text or "", and normalizeKeyHash hashes a typed
 * device key.
 */
package unnamed;

import android.content.Context;

import com.selrelio.zkreader.ApiClient;
import com.selrelio.zkreader.UserFileCodec;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceAdmin {
    /**
     * This is static state shared by all callers and is reset at the start of every fetchDevices,
     * so it only describes the latest fetch; saveDevice returns its errors and leaves this field
     * unchanged.
     */
    public static String lastError = "";

    public static List fetchDevices(Context ctx) {
        ArrayList<DeviceRecord> out = new ArrayList<DeviceRecord>();
        lastError = "";
        ApiClient.ensureReady(ctx);
        String[] r = ApiClient.httpGet("https://sync.example/admin/devices", DevicePrefs.getDeviceKey(ctx));
        // r[0] is read as the status code text, with null treated as a failed request, and r[1] as
        // the response body.
        if (r[0] == null) {
            lastError = "\u0645\u0641\u064a\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0633\u062d\u0627\u0628\u0629";
            return out;
        }
        if (!"200".equals(r[0])) {
            // A "not admin" error takes precedence over the 401 case; any other non-200 status is
            // reported as "HTTP " plus the code, such as "HTTP 500".
            lastError = "not admin".equals(ApiClient.errorMessage(r[1])) ? "\u0627\u0644\u062c\u0647\u0627\u0632 \u062f\u0647 \u0645\u0634 \u0623\u062f\u0645\u0646" : ("401".equals(r[0]) ? "\u0627\u0644\u0633\u064a\u0631\u0641\u0631 \u0645\u0627\u064a\u0639\u0631\u0641\u0634 \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u062c\u0647\u0627\u0632 (401) \u00b7 " + ApiClient.deviceKeyLabel(ctx) : "HTTP " + r[0]);
            return out;
        }
        Object root = JsonParser.parse(r[1]);
        Object devices = JsonParser.navigate(root, "devices");
        List list = JsonParser.asList(devices);
        // If no list can be obtained, the result is an empty list with lastError still empty, the
        // same as a server that has no devices.
        if (list != null) {
            for (Object o : list) {
                DeviceRecord d = new DeviceRecord();
                d.keyHash = JsonParser.getString(o, "key_hash");
                d.name = JsonParser.getString(o, "name");
                // Each flag is true only when the value is exactly 1.
                d.active = JsonParser.getLong(o, "active") == 1L;
                d.admin = JsonParser.getLong(o, "admin") == 1L;
                d.removed = JsonParser.getLong(o, "removed") == 1L;
                // pending is derived here and not read directly: only a device that is inactive,
                // not removed and has the note "pending" counts, so active=0, removed=0, note
                // "pending" gives true.
                d.pending = !d.active && !d.removed && "pending".equals(JsonParser.getString(o, "note"));
                d.createdAt = JsonParser.getLong(o, "created_at");
                d.lastSeen = JsonParser.getLong(o, "last_seen");
                out.add(d);
            }
        }
        return out;
    }

    public static List filterVisible(List all, boolean showRemoved) {
        ArrayList<DeviceRecord> result = new ArrayList<DeviceRecord>();
        if (all == null) {
            return result;
        }
        // Null entries are skipped, and removed devices are kept only when showRemoved is true.
        for (DeviceRecord d : (List<DeviceRecord>) all) {
            if (d == null) continue;
            if (d.removed && !showRemoved) continue;
            result.add(d);
        }
        return result;
    }

    public static int countRemoved(List all) {
        int n = 0;
        if (all == null) {
            return 0;
        }
        for (DeviceRecord d : (List<DeviceRecord>) all) {
            if (d == null || !d.removed) continue;
            ++n;
        }
        return n;
    }

    public static String saveDevice(Context ctx, String keyHash, String name, boolean active, boolean removed) {
        // The key hash and the name go through jsonEscape before being placed in quotes; the two
        // booleans are written as bare JSON literals.
        String body = "{\"key_hash\":\"" + UserFileCodec.jsonEscape(keyHash) + "\",\"name\":\"" + UserFileCodec.jsonEscape(name) + "\",\"active\":" + (active ? "true" : "false") + ",\"removed\":" + (removed ? "true" : "false") + "}";
        String[] r = ApiClient.httpPost("https://sync.example/admin/save", body, DevicePrefs.getDeviceKey(ctx));
        if (r[0] == null) {
            return "\u0645\u0641\u064a\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0633\u062d\u0627\u0628\u0629";
        }
        if ("200".equals(r[0])) {
            return "";
        }
        String err = ApiClient.errorMessage(r[1]);
        // Two server error messages get their own texts; any other failure, 401 included, becomes
        // "HTTP " plus the code.
        if ("cannot switch off the device you are using".equals(err)) {
            return "\u0645\u0634 \u0645\u0645\u0643\u0646 \u062a\u0648\u0642\u0641 \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u0644\u064a \u0625\u0646\u062a \u0634\u063a\u0627\u0644 \u0645\u0646\u0647";
        }
        if ("not admin".equals(err)) {
            return "\u0627\u0644\u062c\u0647\u0627\u0632 \u062f\u0647 \u0645\u0634 \u0623\u062f\u0645\u0646";
        }
        return "HTTP " + r[0];
    }

    public static String normalizeKeyHash(String deviceKeyInput) {
        if (deviceKeyInput == null) {
            return "";
        }
        // The key is trimmed and lowercased before hashing, so " ABC " and "abc" give the same
        // hash; null gives "" without any hashing.
        return DevicePrefs.sha256Hex(deviceKeyInput.trim().toLowerCase());
    }

    public static class DeviceRecord {
        public String keyHash = "";
        public String name = "";
        public boolean active;
        public boolean admin;
        public boolean removed;
        public boolean pending;
        public long createdAt;
        public long lastSeen;

        public String abbreviatedKeyHash() {
            // Keys shorter than 12 characters are shown whole; longer ones keep the first and last
            // four characters around an ellipsis, so 64 hex characters become something like
            // "abcd…wxyz".
            if (this.keyHash.length() < 12) {
                return this.keyHash;
            }
            return this.keyHash.substring(0, 4) + "\u2026" + this.keyHash.substring(this.keyHash.length() - 4);
        }
    }

}
