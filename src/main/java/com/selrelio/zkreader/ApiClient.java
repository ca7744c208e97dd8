/*
 * Client of the app's sync server. Punches read from a terminal are queued on the phone and sent to
 * the server under this phone's device key; the queue is retried until the server takes it. The
 * server's answer is kept as a one-line status for the screens. The server address is the
 * "api_base" preference ("https://sync.example" unless set). Nothing here changes the phone's
 * approval state.
 */
package com.selrelio.zkreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.DevicePrefs;
import unnamed.JsonParser;

public abstract class ApiClient {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("zkreader_api", Context.MODE_PRIVATE);
    }

    private static String base(Context ctx) {
        return ctx.getSharedPreferences("zkreader", Context.MODE_PRIVATE).getString("api_base", "https://sync.example");
    }

    public static void ensureReady(Context ctx) {
        NetworkHelper.init(ctx);
    }

    /** {status code, body}; the code is null when the server could not be reached. */
    public static String[] httpGet(String url, String deviceKey) {
        return request("GET", url, null, deviceKey);
    }

    public static String[] httpPost(String url, String body, String deviceKey) {
        return request("POST", url, body, deviceKey);
    }

    private static String[] request(String method, String url, String body, String deviceKey) {
        try {
            HttpURLConnection conn = (HttpURLConnection) NetworkHelper.openConnection(url);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-Device-Key", deviceKey == null ? "" : deviceKey);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                in.close();
            }
            conn.disconnect();
            return new String[]{String.valueOf(code), bytes.toString("UTF-8")};
        } catch (Throwable e) {
            return new String[]{null, String.valueOf(e.getMessage())};
        }
    }

    /** The "error" field of a JSON reply, or "" when there is none. */
    public static String errorMessage(String body) {
        try {
            return JsonParser.getString(JsonParser.parse(body), "error");
        } catch (Exception e) {
            return "";
        }
    }

    public static String deviceKeyLabel(Context ctx) {
        return "مفتاح " + DevicePrefs.getDeviceKeyPreview(ctx);
    }

    /** Queues the punches for the server and sends the queue. Call off the UI thread. */
    public static void uploadRecords(Context ctx, List records, String deviceLabel) {
        StringBuilder queue = new StringBuilder(prefs(ctx).getString("pending", ""));
        for (Object value : records) {
            DeviceSession.AttendanceRecord r = (DeviceSession.AttendanceRecord) value;
            if (queue.length() > 0) queue.append(',');
            queue.append("{\"device\":\"").append(UserFileCodec.jsonEscape(deviceLabel))
                    .append("\",\"userId\":\"").append(UserFileCodec.jsonEscape(r.userId))
                    .append("\",\"date\":\"").append(r.date).append("\",\"time\":\"").append(r.time)
                    .append("\",\"status\":").append(r.status).append(",\"verify\":").append(r.verifyMode).append('}');
        }
        prefs(ctx).edit().putString("pending", queue.toString()).apply();
        syncPending(ctx);
    }

    /** Keeps the time of the read and sends its punches from a background thread. */
    public static void saveSnapshot(final Context ctx, final List records, final String deviceKey) {
        prefs(ctx).edit().putLong("last_read", System.currentTimeMillis()).apply();
        new Thread(new Runnable() {
            public void run() { uploadRecords(ctx, records, deviceKey); }
        }).start();
    }

    public static long lastReadMillis(Context ctx) {
        return prefs(ctx).getLong("last_read", 0L);
    }

    /** Sends the queued punches from a background thread; the queue is emptied only when the server answers 200. */
    public static void syncPending(final Context ctx) {
        SENDER.execute(new Runnable() {
            public void run() { sendPending(ctx); }
        });
    }

    private static final java.util.concurrent.Executor SENDER = java.util.concurrent.Executors.newSingleThreadExecutor();

    private static void sendPending(Context ctx) {
        String pending = prefs(ctx).getString("pending", "");
        if (pending.length() == 0) return;
        String[] r = httpPost(base(ctx) + "/punches", "{\"records\":[" + pending + "]}", DevicePrefs.getDeviceKey(ctx));
        if ("200".equals(r[0])) {
            prefs(ctx).edit().remove("pending").putLong("last_sync", System.currentTimeMillis()).apply();
        }
        saveStatus(ctx, r);
    }

    /** Asks the server for this phone's status and keeps the answer. Call off the UI thread. */
    public static void refreshCache(Context ctx) {
        saveStatus(ctx, httpGet(base(ctx) + "/status", DevicePrefs.getDeviceKey(ctx)));
    }

    public static void checkConnection(final Activity activity, final Runnable done) {
        new Thread(new Runnable() {
            public void run() {
                refreshCache(activity);
                activity.runOnUiThread(done);
            }
        }).start();
    }

    private static void saveStatus(Context ctx, String[] r) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        String text = r[0] == null ? "مفيش اتصال بالسحابة"
                : "200".equals(r[0]) ? "السيرفر رد" : "HTTP " + r[0] + (errorMessage(r[1]).length() > 0 ? " · " + errorMessage(r[1]) : "");
        prefs(ctx).edit().putString("server_status", text + " · " + time).apply();
    }

    public static String getServerStatus(Context ctx) {
        return prefs(ctx).getString("server_status", "");
    }

    public static String statusLine(Context ctx) {
        String pending = prefs(ctx).getString("pending", "");
        int queued = pending.length() == 0 ? 0 : pending.split("\\},\\{").length;
        long lastSync = prefs(ctx).getLong("last_sync", 0L);
        return "السحابة: " + (queued == 0 ? "مفيش حاجة مستنية" : queued + " بصمة مستنية الرفع")
                + (lastSync > 0 ? " · آخر رفع " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(lastSync)) : "")
                + (getServerStatus(ctx).length() > 0 ? "\n" + getServerStatus(ctx) : "");
    }
}
