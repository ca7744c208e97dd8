/*
 * Talks to an access-control server's JSON REST API over HTTP or HTTPS and adapts it to
 * AttendanceDataSource: a device summary, a paged user list, and the events in a time range. Every
 * data call first runs ensureLoggedIn, which posts the credentials once and keeps the session id
 * in sessionId. From then on, request sends that id on every call and replaces it whenever a
 * response carries a new one. Row lists are found by extractRows, and any non-2xx response becomes
 * an exception whose text comes from errorMessage. clearDay and every operation of getSettings
 * always throw.
 */
package com.selrelio.zkreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.selrelio.zkreader.AccessRecord;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.JsonParser;
import unnamed.NamedAddress;

/**
 * Client for a Suprema BioStar 2 server's REST API. Reads devices, users
 * and events; writes, door control, clock setting and enrollment are
 * refused with an explanatory message.
 */
public class BioStarClient implements AttendanceDataSource {

    public final String host;
    public final int port;
    public final String loginId;
    public final String password;
    public final int timeoutMs;
    /**
     * Empty means not logged in; ensureLoggedIn and close rely on that test, and request both
     * reads and overwrites it.
     */
    public String sessionId = "";
    /**
     * Set by getSyncState to the id of the first device the server lists; it stays empty if the
     * list is empty.
     */
    public String deviceId = "";

    /**
     * Non-positive port and timeout fall back to 443 and 8000 ms, and null credentials become
     * empty strings, so later length checks never see null.
     */
    public BioStarClient(String host, int port, String loginId, String password, int timeoutMs) {
        this.host = host;
        this.port = port <= 0 ? 443 : port;
        this.loginId = loginId == null ? "" : loginId;
        this.password = password == null ? "" : password;
        this.timeoutMs = timeoutMs <= 0 ? 8000 : timeoutMs;
    }

    /** Forgets the session so the next call logs in again. */
    @Override
    public void close() {
        sessionId = "";
    }

    // --- core HTTP helper -----------------------------------------------

    /** Status code, body and lowercase-named headers of one HTTP call. */
    public static final class HttpResult {
        /**
         * Stays 0 unless a response code was read; errorMessage treats 0 as no reply.
         */
        public int statusCode;
        public String body = "";
        /**
         * Keys are lowercased and only the first value of each header is kept, so lookups must use
         * lowercase names such as "bs-session-id".
         */
        public Map headers = new LinkedHashMap(); // lowercase name -> value

        public boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }
    }

    private String baseUrl() {
        // 443 and 8443 get https, anything else plain http.
        return (port == 443 || port == 8443 ? "https://" : "http://") + host + ":" + port;
    }

    /**
     * Sends one call and returns its status, headers and body; non-2xx statuses are returned, not
     * thrown, so callers must check isSuccess. Connection and I/O failures propagate as
     * exceptions.
     */
    public final HttpResult request(String method, String path, String body, String contentType) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl() + path);
            conn = (HttpURLConnection) url.openConnection();
            // For HTTPS, any certificate chain and any hostname are accepted, so servers with
            // self-signed certificates can be reached.
            if (conn instanceof HttpsURLConnection) {
                // Accept the server's self-signed certificate.
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustAllSslContext().getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) { return true; }
                });
            }
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", contentType);
            // The session header is sent only once a session id is held, so the login call itself
            // goes out without it.
            if (sessionId.length() > 0) {
                conn.setRequestProperty("bs-session-id", sessionId);
            }
            // A null body means no request body; output is enabled only when there is something to
            // write.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            result.statusCode = conn.getResponseCode();
            Map rawHeaders = conn.getHeaderFields();
            for (Iterator it = rawHeaders.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                if (key == null || e.getValue() == null || ((List) e.getValue()).isEmpty()) continue;
                result.headers.put(key.toLowerCase(Locale.US), ((List) e.getValue()).get(0));
            }

            // Any response carrying a session header updates the held session, not just the login
            // call.
            String returnedSession = (String) result.headers.get("bs-session-id");
            if (returnedSession != null && returnedSession.length() > 0) {
                sessionId = returnedSession;
            }

            // 2xx bodies come from the input stream and others from the error stream, which may be
            // null; readBody then returns "".
            InputStream stream = (result.statusCode >= 200 && result.statusCode < 300) ? conn.getInputStream() : conn.getErrorStream();
            result.body = readBody(stream);
        } finally {
            // The connection is dropped even when reading throws, so no connection outlives one
            // call.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /**
     * Reads until the stream ends, closes it and decodes the bytes as UTF-8; a null stream gives
     * "".
     */
    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = stream.read(chunk)) > 0) buf.write(chunk, 0, read);
        stream.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** Accepts any certificate, for self-signed servers on a private network. */
    public static javax.net.ssl.SSLContext trustAllSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // The trust manager's checks do nothing and it lists no accepted issuers, so the TLS
        // handshake completes for any server certificate.
        javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
        sslContext.init(null, new javax.net.ssl.TrustManager[]{
            new javax.net.ssl.X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
            }
        }, null);
        return sslContext;
    }

    // --- login ----------------------------------------------------------

    /** Logs in unless a session id is already held; throws if the server refuses. */
    public final void ensureLoggedIn() throws Exception {
        // Returns at once while a session is held; only close, or a fresh client, forces a new
        // login.
        if (sessionId.length() > 0) return;
        // Both credentials go through IsapiClient.escapeJson before being placed inside the JSON
        // string literals.
        HttpResult result = request("POST", "/api/login", "{\"User\":{\"login_id\":\"" + IsapiClient.escapeJson(loginId) + "\",\"password\":\"" + IsapiClient.escapeJson(password) + "\"}}", "application/json");
        // If request saw no session header, the id is looked for in the body: first at top level
        // as bs_session_id, then under Login.
        if (sessionId.length() == 0) {
            // No bs-session-id header: look for the session id in the body.
            Object parsed = JsonParser.parse(result.body);
            String fromBody = JsonParser.getString(parsed, "bs_session_id");
            if (fromBody.length() == 0) fromBody = JsonParser.getString(parsed, "Login", "bs_session_id");
            if (fromBody.length() > 0) sessionId = fromBody;
        }
        // Fails on 401 or 403, or when no session id was found in the header or the body, whatever
        // the status.
        if (result.statusCode == 401 || result.statusCode == 403 || sessionId.length() == 0) {
            String hint = "";
            // The hint depends on the credentials: both blank gets a message saying a device's own
            // address was probably entered instead of the server's; otherwise the user is told to
            // check the login id and password.
            if (loginId.length() == 0 && password.length() == 0) {
                // Both blank: likely a device's own IP rather than a BioStar 2 server.
                hint = ". لو انت كاتب IP جهاز Suprema نفسه: أجهزة Suprema ملهاش API على الجهاز، وبتتصل عن طريق سيرفر BioStar 2 — اكتب IP السيرفر ويوزره";
            } else {
                hint = " — اتأكد من login_id والباسورد بتوع السيرفر";
            }
            throw new Exception("سيرفر BioStar رفض الدخول (" + result.statusCode + ")" + hint);
        }
    }

    // --- Device's contract ----------------------------------------------

    @Override
    public DeviceInfo getSyncState() throws Exception {
        ensureLoggedIn();
        DeviceInfo summary = new DeviceInfo();
        summary.kind = Brand.SUPREMA;
        summary.label = host;
        // count holds the port here, not a record count.
        summary.count = port;

        HttpResult result = request("GET", "/api/devices", null, "application/json");
        if (!result.isSuccess()) {
            throw new Exception(errorMessage("قراءة أجهزة السيرفر", result));
        }
        Object parsed = JsonParser.parse(result.body);
        List devices = extractRows(parsed, "DeviceCollection");
        // notes takes the first device's name, or a fixed label when the server lists no devices.
        summary.notes = devices.isEmpty() ? "BioStar 2" : JsonParser.getString(devices.get(0), "name");
        summary.model = devices.size() + " جهاز على سيرفر BioStar 2";
        summary.serialNumber = host + ":" + port;
        summary.vendor = "BioStar 2";
        if (!devices.isEmpty()) {
            // Only the first device is kept; the others are counted in model but never stored.
            deviceId = JsonParser.getString(devices.get(0), "id");
        }
        return summary;
    }

    /** Reads all users, 200 per page. */
    @Override
    public List loadAll() throws Exception {
        // Pages with offset and limit until a page comes back short. For example, 450 users take
        // pages of 200, 200 and 50, and the run stops at 50. Exactly 400 users needs a third
        // request, which returns 0 rows.
        ensureLoggedIn();
        List people = new ArrayList();
        int offset = 0;
        final int limit = 200;
        while (true) {
            HttpResult result = request("GET", "/api/users?limit=" + limit + "&offset=" + offset, null, "application/json");
            if (!result.isSuccess()) {
                throw new Exception(errorMessage("قراءة الأشخاص من السيرفر", result));
            }
            Object parsed = JsonParser.parse(result.body);
            List rows = extractRows(parsed, "UserCollection");
            for (Iterator it = rows.iterator(); it.hasNext();) {
                Object row = it.next();
                NamedAddress person = new NamedAddress();
                // Prefer user_id, fall back to the internal id.
                person.address = JsonParser.getString(row, "user_id");
                // An empty user_id falls back to the server's id field.
                if (person.address.length() == 0) person.address = JsonParser.getString(row, "id");
                person.label = JsonParser.getString(row, "name");
                // The index is the numeric value of the address, or 0 if it is not a plain
                // integer, e.g. " 42 " gives 42 and "A12" gives 0.
                person.index = parseIntOrZero(person.address);
                people.add(person);
            }
            if (rows.size() < limit) break;
            // Advancing by the rows actually returned keeps the offset right even if the server
            // sends fewer rows than the limit.
            offset += rows.size();
        }
        return people;
    }

    @Override
    public List loadRange(String fromDate, String toDate) throws Exception {
        ensureLoggedIn();
        // Both bounds go through toUtcTimestamp, so only full date-time strings get the ".000Z"
        // suffix.
        String from = toUtcTimestamp(fromDate);
        String to = toUtcTimestamp(toDate);
        // One search call: at most 200 events, newest first, filtered on the datetime column with
        // operator 3 and the two bounds as its values. No further pages are requested.
        String body = "{\"Query\":{\"limit\":200,\"conditions\":[{\"column\":\"datetime\",\"operator\":3,\"values\":[\"" + from + "\",\"" + to + "\"]}],\"orders\":[{\"column\":\"datetime\",\"descending\":true}]}}";
        HttpResult result = request("POST", "/api/events/search", body, "application/json");
        if (!result.isSuccess()) {
            throw new Exception(errorMessage("قراءة السجلات من السيرفر", result));
        }
        Object parsed = JsonParser.parse(result.body);
        List rows = extractRows(parsed, "EventCollection");

        // Every event is reported as "in".
        List out = new ArrayList();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Object row = it.next();
            AccessRecord rec = new AccessRecord();
            // The user id is read first from a nested user_id object, then from a top-level
            // user_id.
            rec.userId = JsonParser.getString(row, "user_id", "user_id");
            if (rec.userId.length() == 0) rec.userId = JsonParser.getString(row, "user_id");
            rec.name = JsonParser.getString(row, "user_id", "name");
            // The event time is converted from UTC to local time before it is split.
            String datetime = normalizeDateTime(JsonParser.getString(row, "datetime"));
            // Characters 0–9 of the normalized value give the date and characters 11–18 the time;
            // a value shorter than 19 characters gets an empty time.
            rec.date = datetime.length() >= 10 ? datetime.substring(0, 10) : datetime;
            rec.time = datetime.length() >= 19 ? datetime.substring(11, 19) : "";
            // The event's direction is not read; every record gets "in".
            rec.direction = "in";
            out.add(rec);
        }
        return out;
    }

    @Override
    public String getDeviceId() throws Exception {
        // Logs in, so bad credentials still throw here, but always returns an empty id.
        ensureLoggedIn();
        return "";
    }

    /** Always refused: the BioStar server sets the devices' clock. */
    @Override
    public void clearDay(String dateStr) throws FingerprintDevice.DeviceException {
        throw new FingerprintDevice.DeviceException("ساعة أجهزة Suprema بتتظبط من سيرفر BioStar نفسه، مش من التطبيق. السيرفر هو المرجع لكل الأجهزة المتصلة بيه.");
    }

    // --- settings/user management ---------------------------------------

    /** User management for BioStar: every operation is refused. */
    @Override
    public FingerprintDevice getSettings() {
        // Each of the four operations of the returned object throws a DeviceException with an
        // explanatory message and has no other effect.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress person, String clientCode, int cardNumber) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("إضافة شخص على Suprema محتاجة خطوة تانية: الكتابة على سيرفر BioStar (POST /api/users) لسه مش متأكدة عندي، فمش هعملها بالظن. القراءة شغالة، والإضافة جاية في البناء اللي بعد ده.");
            }

            @Override
            public void removeUser(String label) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("حذف شخص على Suprema لسه مش متأكد عندي على السيرفر الحقيقى، فمش هعمله بالظن.");
            }

            @Override
            public void disconnect() throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("فتح الباب على Suprema بيتم من السيرفر (Remote Door)، ومش متأكد من المسار عندي لسه.");
            }

            @Override
            public void enrollFingerprint(String clientCode, int reader) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("تسجيل البصمة على أجهزة Suprema لازم يتم من شاشة الجهاز نفسه.");
            }
        };
    }

    // --- helpers ---------------------------------------------------------

    /** Error text for a failed call, with hints for no response and 404. */
    public static String errorMessage(String area, HttpResult result) {
        // Status 0 means request never read a response code.
        if (result.statusCode == 0) {
            return area + ": مفيش رد من سيرفر BioStar — اتأكد من العنوان والمنفذ";
        }
        // A 404 gets its own message, saying the address is not the expected server.
        if (result.statusCode == 404) {
            return area + ": العنوان ده مش سيرفر BioStar (404). Suprema بتتصل عن طريق سيرفر BioStar 2، مش عن طريق IP الجهاز نفسه";
        }
        return area + ": السيرفر رد " + result.statusCode;
    }

    // --- Small JSON-table reader --------------------------------------

    /** Rows under tableKey.rows, else top-level rows, else the response itself as a list. */
    public static List extractRows(Object response, String tableKey) {
        // Tried in order, and each step runs only if the one before gave no rows: tableKey.rows,
        // then a top-level rows, then the response itself as a list.
        List rows = JsonParser.asList(JsonParser.navigate(response, tableKey, "rows"));
        if (rows.isEmpty()) rows = JsonParser.asList(JsonParser.navigate(response, "rows"));
        if (rows.isEmpty()) rows = JsonParser.asList(response);
        return rows;
    }

    /** Appends ".000Z" to a full yyyy-MM-ddTHH:mm:ss timestamp; shorter values pass through. */
    public static String toUtcTimestamp(String dateOnly) {
        // Values shorter than 19 characters pass through unchanged and null becomes "", so a bare
        // date is sent as is.
        if (dateOnly == null || dateOnly.length() < 19) return dateOnly == null ? "" : dateOnly;
        return dateOnly + ".000Z";
    }

    /** Converts a UTC datetime to local time in yyyy-MM-dd'T'HH:mm:ss form. */
    public static String normalizeDateTime(String raw) {
        // Only the first 19 characters are parsed, so any fraction or zone suffix is dropped.
        // Shorter input, or null as "", is returned unchanged.
        if (raw == null || raw.length() < 19) return raw == null ? "" : raw;
        try {
            java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // The parser reads the input as UTC.
            parser.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Date utc = parser.parse(raw.substring(0, 19));
            // The formatter keeps the default time zone, which turns the UTC instant into local
            // time.
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return formatter.format(utc);
        } catch (Exception ignored) {
            // Text that does not parse is returned as it arrived.
            return raw;
        }
    }

    private static int parseIntOrZero(String raw) {
        // Null, blank, non-numeric or out-of-range input all give 0.
        try { return Integer.parseInt(raw.trim()); } catch (Exception e) { return 0; }
    }
}
