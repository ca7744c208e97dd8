/*
 * Drives an attendance device over plain HTTP GET requests under /device.cgi/, with a fresh
 * connection for each call. requestVia builds the URL from host, port and a command string, adds a
 * Basic authorization header when a username is set, and returns the status code and body without
 * throwing on error codes. Each operation checks isSuccess, and write commands also check the
 * body's status attribute, then throw an Exception worded by errorMessage. Replies are handled as
 * XML text: findElements cuts out elements and findAttribute reads quoted attribute values.
 * Timestamps are converted between the app's yyyy-MM-ddTHH:mm:ss form and the device's
 * yyyyMMddHHmmss form.
 */
package com.selrelio.zkreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selrelio.zkreader.AccessRecord;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.NamedAddress;

/**
 * Matrix COSEC device reached over HTTP through device.cgi.
 * XML answers are read with regular expressions.
 */
public class MatrixCosecClient implements AttendanceDataSource {

    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final int timeoutMillis;

    /**
     * A zero or negative port falls back to 80, and a zero or negative timeout falls back to 8000
     * ms. Null credentials become empty, and an empty username means no Authorization header is
     * sent.
     */
    public MatrixCosecClient(String host, int port, String username, String password, int timeoutMillis) {
        this.host = host;
        this.port = port > 0 ? port : 80;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : 8000;
    }

    private String baseUrl() {
        // Commands are appended directly after this prefix, so each one must carry its own path
        // and query, already encoded.
        return "http://" + host + ":" + port + "/device.cgi/";
    }

    /** One request; the connection is always disconnected afterwards. */
    public final DeviceResponse requestVia(String command) throws IOException {
        // Any HTTP status is returned rather than thrown, so callers decide what a non-2xx reply
        // means. IOExceptions from connecting or reading still propagate after the finally
        // disconnects.
        DeviceResponse response = new DeviceResponse();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl() + command);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            if (username.length() > 0) {
                String raw = username + ":" + password;
                conn.setRequestProperty("Authorization", "Basic " + base64(raw));
            }
            response.statusCode = conn.getResponseCode();
            // Error replies are read from the error stream so their body is still available.
            // readStream turns a null stream into an empty body.
            InputStream in = response.isSuccess() ? conn.getInputStream() : conn.getErrorStream();
            response.body = readStream(in);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    public static String readStream(InputStream in) throws IOException {
        // Bytes are gathered in 4096-byte chunks and decoded as UTF-8 only at the end, so a
        // multibyte character split across chunks stays intact. The stream is closed here.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** Base64 for the Basic auth header. */
    public static String base64(String value) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Each three bytes become four characters from 6-bit groups. getBytes uses the platform
        // default charset.
        byte[] data = value.getBytes();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i + 2 < data.length) {
            // For example, ':' and 'b' after 'a' give 0x61 0x3A 0x62 and the chunk 0x613A62. Its
            // groups 24, 19, 41 and 34 map to "YTpi".
            int chunk = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            out.append(alphabet.charAt((chunk >> 18) & 63));
            out.append(alphabet.charAt((chunk >> 12) & 63));
            out.append(alphabet.charAt((chunk >> 6) & 63));
            out.append(alphabet.charAt(chunk & 63));
            i += 3;
        }
        int remaining = data.length - i;
        if (remaining == 1) {
            // One leftover byte gives two characters plus "==". A lone 'a' (0x61) gives groups 24
            // and 16, so "YQ==".
            int chunk = (data[i] & 0xFF) << 16;
            out.append(alphabet.charAt((chunk >> 18) & 63));
            out.append(alphabet.charAt((chunk >> 12) & 63));
            out.append("==");
        } else if (remaining == 2) {
            int chunk = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
            out.append(alphabet.charAt((chunk >> 18) & 63));
            out.append(alphabet.charAt((chunk >> 12) & 63));
            out.append(alphabet.charAt((chunk >> 6) & 63));
            out.append('=');
        }
        return out.toString();
    }

    @Override
    public DeviceInfo getSyncState() throws Exception {
        DeviceInfo info = new DeviceInfo();
        // label and count are filled from host and port. The other fields come from attributes
        // anywhere in the reply, and findAttribute yields an empty string for a missing attribute.
        info.kind = Brand.MATRIX;
        info.label = host;
        info.count = port;
        DeviceResponse response = requestVia("device?action=get");
        if (!response.isSuccess()) {
            throw new Exception(errorMessage("قراءة بيانات الجهاز", response));
        }
        info.model = findAttribute(response.body, "model");
        if (info.model.length() == 0) info.model = findAttribute(response.body, "device-type");
        info.serialNumber = findAttribute(response.body, "serial-no");
        info.vendor = findAttribute(response.body, "firmware-version");
        info.notes = findAttribute(response.body, "name");
        // An answer with neither model nor serial is not attendance data.
        if (info.model.length() == 0 && info.serialNumber.length() == 0) {
            throw new Exception("الجهاز رد من غير بيانات — يمكن يكون ماركة تانية");
        }
        return info;
    }

    @Override
    public List loadAll() throws Exception {
        // Each user element becomes a NamedAddress. index is the user-id as an integer, or 0 when
        // it is not plain digits, so "E12" gives 0. Elements with neither an id nor a name are
        // skipped.
        DeviceResponse response = requestVia("users?action=get&format=xml");
        if (!response.isSuccess()) {
            throw new Exception(errorMessage("قراءة الأشخاص", response));
        }
        List users = new ArrayList();
        List blocks = findElements(response.body, "user");
        for (int i = 0; i < blocks.size(); i++) {
            String block = (String) blocks.get(i);
            NamedAddress u = new NamedAddress();
            u.address = findAttribute(block, "user-id");
            u.label = findAttribute(block, "name");
            u.index = parseIntOrZero(u.address);
            if (u.address.length() > 0 || u.label.length() > 0) {
                users.add(u);
            }
        }
        return users;
    }

    @Override
    public List loadRange(String from, String to) throws Exception {
        // The date window is applied client side.
        DeviceResponse response = requestVia("events?action=getevent&roll-over-count=0&seq-number=1&no-of-events=200&format=xml");
        if (!response.isSuccess()) {
            throw new Exception(errorMessage("قراءة السجلات", response));
        }
        // The request asks for events from sequence number 1 with no-of-events 200. Only the first
        // ten characters of from and to are compared, so the time of day is ignored at both ends,
        // and shorter bounds are used as they are.
        String fromDate = from.length() >= 10 ? from.substring(0, 10) : from;
        String toDate = to.length() >= 10 ? to.substring(0, 10) : to;
        List records = new ArrayList();
        List blocks = findElements(response.body, "event");
        for (int i = 0; i < blocks.size(); i++) {
            String block = (String) blocks.get(i);
            AccessRecord r = new AccessRecord();
            r.userId = findAttribute(block, "user-id");
            r.userName = findAttribute(block, "name");
            String dateTime = findAttribute(block, "date-time");
            if (dateTime.length() == 0) dateTime = findAttribute(block, "date");
            String day = extractDate(dateTime);
            // Zero-padded yyyy-MM-dd strings sort in date order, so string comparison gives an
            // inclusive window. An event whose date is not ten characters long is kept.
            if (day.length() == 10 && (day.compareTo(fromDate) < 0 || day.compareTo(toDate) > 0)) {
                continue;
            }
            r.date = day;
            r.time = extractTime(dateTime);
            r.direction = "in";
            records.add(r);
        }
        return records;
    }

    @Override
    public String getDeviceId() throws IOException {
        // Reads the device clock from datetime?action=get and returns it as yyyy-MM-ddTHH:mm:ss. A
        // non-2xx reply, or a value shorter than 14 characters, gives an empty string.
        DeviceResponse response = requestVia("datetime?action=get");
        if (!response.isSuccess()) return "";
        return toIsoDateTime(findAttribute(response.body, "date-time"));
    }

    @Override
    public void clearDay(String timestamp) throws Exception {
        // Sets the device clock to the given yyyy-MM-ddTHH:mm:ss time.
        DeviceResponse response = requestVia("datetime?action=set&date-time=" + toDeviceTime(timestamp));
        // Only the HTTP status is checked here. A timestamp shorter than 19 characters is sent
        // unconverted.
        if (!response.isSuccess()) {
            throw new Exception(errorMessage("ضبط الساعة", response));
        }
    }

    @Override
    public FingerprintDevice getSettings() {
        // Each call returns a new anonymous FingerprintDevice whose commands go through this client's
        // requestVia, with the same host, credentials and timeout.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress user, String password, int role) throws Exception {
                // The address is sent as both user-id and ref-user-id. A PIN is added only for a
                // non-empty password, and any role above 0 maps to user-type 1, otherwise 0.
                // Values are URL-encoded so spaces or '&' cannot split the query.
                StringBuilder command = new StringBuilder();
                command.append("users?action=set");
                command.append("&user-id=").append(urlEncode(user.address));
                command.append("&ref-user-id=").append(urlEncode(user.address));
                command.append("&name=").append(urlEncode(user.label));
                command.append("&user-active=1");
                if (password != null && password.length() != 0) {
                    command.append("&user-pin=").append(urlEncode(password));
                }
                if (role > 0) {
                    command.append("&user-type=1");
                } else {
                    command.append("&user-type=0");
                }
                DeviceResponse response = requestVia(command.toString());
                // A 2xx reply can still reject the command in its status attribute, so both are
                // checked.
                if (!response.isSuccess() || isFailure(response.body)) {
                    throw new Exception(errorMessage("إضافة الشخص", response));
                }
            }

            @Override
            public void removeUser(String userId) throws Exception {
                DeviceResponse response = requestVia("users?action=delete&user-id=" + urlEncode(userId));
                if (!response.isSuccess() || isFailure(response.body)) {
                    throw new Exception(errorMessage("حذف الشخص", response));
                }
            }

            @Override
            public void disconnect() throws Exception {
                DeviceResponse response = requestVia("command?action=opendoor");
                if (!response.isSuccess() || isFailure(response.body)) {
                    throw new Exception(errorMessage("فتح الباب", response));
                }
            }

            @Override
            public void enrollFingerprint(String address, int fingerId) throws FingerprintDevice.DeviceException {
                // Fingerprint enrollment is not supported on this brand.
                throw new FingerprintDevice.DeviceException("تسجيل البصمة على أجهزة Matrix COSEC محتاج أسماء معاملات مش متأكدة عندي من دليل الماركة، فمش هعملها بالظن. القراءة والإضافة والحذف وفتح الباب شغالين.");
            }
        };
    }

    /** Every <tag> element in the XML, as its own string. */
    public static List findElements(String xml, String tag) {
        List out = new ArrayList();
        if (xml == null) return out;
        // The \b stops "<user" from matching "<username", and the match ignores case.
        Pattern open = Pattern.compile("<" + tag + "\\b[^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher m = open.matcher(xml);
        while (m.find()) {
            int start = m.start();
            // Each element runs from its opening tag up to the next closing tag. That tag is
            // searched in lowercased text, so the tag argument must be lowercase, as both calls
            // here are. With no closing tag, the element extends to the end of the text.
            int end = xml.toLowerCase(Locale.US).indexOf("</" + tag + ">", m.end());
            if (end < 0) end = xml.length();
            out.add(xml.substring(start, end));
        }
        if (out.isEmpty()) {
            // self-closing elements carry everything as attributes
            Pattern selfClosing = Pattern.compile("<" + tag + "\\b[^>]*/>", Pattern.CASE_INSENSITIVE);
            Matcher sm = selfClosing.matcher(xml);
            while (sm.find()) {
                out.add(sm.group());
            }
        }
        return out;
    }

    public static String findAttribute(String block, String name) {
        if (block == null) return "";
        // Matches name="value" with optional spaces around '=', in any case, and returns the first
        // value trimmed. For example, name on name=" B " gives "B".
        Pattern p = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(block);
        return m.find() ? m.group(1).trim() : "";
    }

    /** COSEC reports a rejected write in the body, not the status code. */
    public static boolean isFailure(String body) {
        // A status of "0" or "fail" means rejected. A missing status attribute counts as success.
        String status = findAttribute(body, "status");
        return "0".equals(status) || "fail".equalsIgnoreCase(status);
    }

    /** Authentication failures get their own message. */
    public static String errorMessage(String operation, DeviceResponse response) {
        // 401 and 403 get a credentials message, and other non-2xx codes report the code. A 2xx
        // reply reaching this point was rejected in its body.
        if (response.statusCode == 401 || response.statusCode == 403) {
            return operation + ": الجهاز رفض اليوزر والباسورد (" + response.statusCode + ")";
        }
        if (!response.isSuccess()) {
            return operation + ": رد الجهاز " + response.statusCode;
        }
        return operation + ": الجهاز رفض الأمر";
    }

    public static String urlEncode(String value) {
        if (value == null) return "";
        try {
            // UTF-8 is a required charset, so the fallback is not expected to run. URLEncoder
            // turns spaces into '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** App form yyyy-MM-ddTHH:mm:ss to the device form yyyyMMddHHmmss. */
    public static String toDeviceTime(String timestamp) {
        // Digits are taken from fixed positions, dropping the separators at indexes 4, 7, 10, 13
        // and 16. Null becomes empty, and input shorter than 19 characters passes through
        // unchanged.
        if (timestamp == null || timestamp.length() < 19) return timestamp == null ? "" : timestamp;
        return timestamp.substring(0, 4) + timestamp.substring(5, 7) + timestamp.substring(8, 10)
            + timestamp.substring(11, 13) + timestamp.substring(14, 16) + timestamp.substring(17, 19);
    }

    public static String toIsoDateTime(String deviceTime) {
        // Reads fixed positions of the first 14 characters without checking they are digits.
        if (deviceTime == null || deviceTime.length() < 14) return "";
        return deviceTime.substring(0, 4) + "-" + deviceTime.substring(4, 6) + "-" + deviceTime.substring(6, 8)
            + "T" + deviceTime.substring(8, 10) + ":" + deviceTime.substring(10, 12) + ":" + deviceTime.substring(12, 14);
    }

    /** Date part of either the ISO form or the device form. */
    public static String extractDate(String timestamp) {
        if (timestamp == null) return "";
        // A '-' after the first character marks the ISO form, whose first ten characters are the
        // date. Anything else goes through the device form, and too-short input gives an empty
        // string.
        if (timestamp.indexOf('-') > 0 && timestamp.length() >= 10) {
            return timestamp.substring(0, 10);
        }
        String iso = toIsoDateTime(timestamp);
        return iso.length() >= 10 ? iso.substring(0, 10) : "";
    }

    public static String extractTime(String timestamp) {
        if (timestamp == null) return "";
        // A date-only value has no ':' and is under 14 characters, so it yields an empty time.
        if (timestamp.indexOf(':') > 0 && timestamp.length() >= 19) {
            return timestamp.substring(11, 19);
        }
        String iso = toIsoDateTime(timestamp);
        return iso.length() >= 19 ? iso.substring(11, 19) : "";
    }

    public static int parseIntOrZero(String value) {
        try {
            // Null, blank or non-numeric input returns 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void close() {
        // stateless - every call opens and closes its own connection
    }

    /**
     * Any 2xx code counts as success, and body stays empty when the reply had no stream.
     */
    public static final class DeviceResponse {
        public int statusCode;
        public String body = "";

        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
