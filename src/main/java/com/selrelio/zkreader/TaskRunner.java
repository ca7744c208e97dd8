/*
 * Background work: sending the queued punches to the sync server, keeping the terminal's user list
 * in the local user table, and the cloud activation calls. Activation always asks the sync server
 * itself (the fixed address, not a setting); only its answer changes the phone's state.
 */
package com.selrelio.zkreader;

import android.content.Context;

import java.util.List;

import unnamed.DevicePrefs;
import unnamed.JsonParser;

public abstract class TaskRunner {
    public static void uploadPunches(Context context) {
        ApiClient.syncPending(context);
    }

    public static void syncUsers(Context context, List<DeviceSession.UserRecord> users) {
        UserDatabase.getInstance(context).syncUsers(DeviceStorage.deviceLabel(context), users, System.currentTimeMillis());
    }

    private static final String SERVER = "https://sync.example";

    /** "" when the server accepted the code and gave this phone its state, else the reason. */
    public static String activateWithCode(Context context, String code) {
        String[] r = ApiClient.httpPost(SERVER + "/activate", "{\"code\":\"" + UserFileCodec.jsonEscape(code)
                + "\",\"key_hash\":\"" + DevicePrefs.getDeviceKeyHash(context) + "\"}", DevicePrefs.getDeviceKey(context));
        if (r[0] == null) return "مفيش اتصال بالسحابة";
        if (!"200".equals(r[0])) {
            String error = ApiClient.errorMessage(r[1]);
            return error.length() > 0 ? error : "السيرفر رفض الكود (HTTP " + r[0] + ")";
        }
        DevicePrefs.setState(context, JsonParser.getString(JsonParser.parse(r[1]), "state"));
        return "";
    }

    /** {new code, ""} from the server, or {"", reason}. */
    public static String[] requestActivationCode(Context context, String label) {
        String[] r = ApiClient.httpPost(SERVER + "/codes", "{\"label\":\"" + UserFileCodec.jsonEscape(label) + "\"}",
                DevicePrefs.getDeviceKey(context));
        if (r[0] == null) return new String[]{"", "مفيش اتصال بالسحابة"};
        if (!"200".equals(r[0])) {
            String error = ApiClient.errorMessage(r[1]);
            return new String[]{"", error.length() > 0 ? error : "السيرفر رفض الطلب (HTTP " + r[0] + ")"};
        }
        return new String[]{JsonParser.getString(JsonParser.parse(r[1]), "code"), ""};
    }
}
