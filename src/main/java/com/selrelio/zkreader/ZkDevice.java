/*
 * Talks to an access-control device through its HTTP CGI endpoints with digest authentication,
 * sending each operation as a separate GET. Behind the AttendanceDataSource methods, getSyncState
 * reads device identity and loadAll reads the card table. loadRange reads card-swipe records
 * filtered by date, getDeviceId reads the device clock, clearDay sets it, and getSettings returns
 * a command object that inserts or removes cards and opens the door. Replies are plain key=value
 * lines. parseKeyValues splits them, groupRecords turns records[N].Field keys into one map per
 * record, and findRecords pages through a table with these two helpers. Apart from host, port and
 * the HTTP client, the class keeps no state between calls.
 */
package com.selrelio.zkreader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.selrelio.zkreader.AccessRecord;
import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.NamedAddress;

/**
 * جهاز Dahua عبر الـ CGI على HTTP.
 *
 * نقاط النهاية:
 *   /cgi-bin/global.cgi         ?action=getCurrentTime                 قراءة ساعة الجهاز
 *   /cgi-bin/magicBox.cgi       ?action=getDeviceType                 قراءة نوع الجهاز
 *   /cgi-bin/magicBox.cgi       ?action=getMachineName
 *   /cgi-bin/magicBox.cgi       ?action=getSerialNo
 *   /cgi-bin/magicBox.cgi       ?action=getSoftwareVersion
 *   /cgi-bin/recordFinder.cgi   ?action=find&name=<X>&count=&offset=
 *   /cgi-bin/recordUpdater.cgi  ?action=insert&name=AccessControlCard&...
 *   /cgi-bin/recordUpdater.cgi  ?action=remove&name=AccessControlCard&recno=N
 *   /cgi-bin/accessControl.cgi  ?action=openDoor&channel=N
 */
public class ZkDevice implements AttendanceDataSource {

    public final String host;
    public final int port;
    public final DigestHttpClient client;

    /**
     * A port of zero or less falls back to 80. Host is used as given inside the URL.
     */
    public ZkDevice(String host, int port, String user, String pass, int timeoutMs) {
        this.host = host;
        this.port = port > 0 ? port : 80;
        this.client = new DigestHttpClient(user, pass, timeoutMs);
    }

    @Override
    public void close() {
        // لا يوجد اتصال دائم - كل طلب منفصل.
    }

    /**
     * Every endpoint URL is built from this prefix, so the host and port are fixed for the
     * object's lifetime.
     */
    public final String base() {
        return "http://" + host + ":" + port + "/cgi-bin/";
    }

    // --- 0. هوية الجهاز ---

    @Override
    public DeviceInfo getSyncState() throws Exception {
        // Label and count carry the host and port rather than values read from the device.
        DeviceInfo info = new DeviceInfo();
        info.kind = Brand.DAHUA;
        info.label = host;
        info.count = port;

        DigestHttpClient.Response typeResp = client.get(base() + "magicBox.cgi?action=getDeviceType");
        // Only the type request is required to succeed. The serial, version and name requests
        // below leave their fields unset when they fail.
        if (!typeResp.isSuccess()) {
            throw new Exception(describeStatusCode("getDeviceType", typeResp.statusCode));
        }
        info.model = IsapiClient.findKeyValue(typeResp.body, "type");

        DigestHttpClient.Response snResp = client.get(base() + "magicBox.cgi?action=getSerialNo");
        if (snResp.isSuccess()) {
            info.serialNumber = IsapiClient.findKeyValue(snResp.body, "sn");
        }
        DigestHttpClient.Response verResp = client.get(base() + "magicBox.cgi?action=getSoftwareVersion");
        if (verResp.isSuccess()) {
            info.vendor = IsapiClient.findKeyValue(verResp.body, "version");
        }
        DigestHttpClient.Response machResp = client.get(base() + "magicBox.cgi?action=getMachineName");
        if (machResp.isSuccess()) {
            info.notes = IsapiClient.findKeyValue(machResp.body, "name");
        }

        // Checked after all four requests: a successful reply without a "type" key still counts as
        // a failure here.
        if (info.model.length() == 0) {
            throw new Exception("getDeviceType: الجهاز رد من غير نوع، يمكن يكون ماركة تانية");
        }
        return info;
    }

    // --- 1. الأشخاص + الكروت ---

    /**
     * يجيب كل الكروت المسجّلة على الجهاز Dahua.
     * UserID (أو CardNo) كـ id، CardName (أو UserName) كاسم.
     */
    @Override
    public List<NamedAddress> loadAll() throws Exception {
        // Reads the whole card table through findRecords' paging. Id falls back from UserID to
        // CardNo, and name from CardName to UserName. Missing or non-numeric CardNo and RecNo
        // become 0.
        List<NamedAddress> out = new ArrayList<>();
        List<Map> records = findRecords("AccessControlCard");
        for (Map r : records) {
            NamedAddress na = new NamedAddress();
            na.address = firstNonEmpty(r, "UserID", "CardNo");
            na.timestamp = parseLongField(r, "CardNo");
            na.label = firstNonEmpty(r, "CardName", "UserName");
            na.index = parseIntSafe(firstNonEmpty(r, "RecNo"));
            // Rows with neither an id nor a name are skipped.
            if (na.address.length() > 0 || na.label.length() > 0) out.add(na);
        }
        return out;
    }

    // --- 2. سجل الضربات ---

    /**
     * يجيب سجل الحضور من الجهاز.
     * الـ CreateTime بيجي "YYYY-MM-DD HH:MM:SS". بنحوّله لـ AccessRecord.
     * Type: "Entry" دخول، "Exit" خروج.
     */
    @Override
    public List<AccessRecord> loadRange(String from, String to) throws Exception {
        // YYYY-MM-DD
        String from10 = from.length() >= 10 ? from.substring(0, 10) : from;
        // Only the first ten characters (the YYYY-MM-DD part) of each bound are compared, so a
        // time part in from or to is ignored and both ends are inclusive.
        String to10 = to.length() >= 10 ? to.substring(0, 10) : to;

        List<AccessRecord> out = new ArrayList<>();
        // Fetches the whole record table and filters by date on this side, not in the request.
        List<Map> records = findRecords("AccessControlCardRec");
        for (Map r : records) {
            AccessRecord record = new AccessRecord();
            record.userId = firstNonEmpty(r, "UserID", "CardNo");
            record.name = firstNonEmpty(r, "CardName", "UserName");
            String ct = firstNonEmpty(r, "CreateTime", "Time");
            record.date = ct.length() >= 10 ? ct.substring(0, 10) : ct;
            // Takes characters 11 to 18 of a "YYYY-MM-DD HH:MM:SS" value as the time. Shorter
            // values give an empty time.
            record.time = ct.length() >= 19 ? ct.substring(11, 19) : "";
            if (record.date.length() == 10) {
                // Plain string comparison works because the dates are fixed-width YYYY-MM-DD.
                // Records with a malformed date skip the filter and are kept.
                if (record.date.compareTo(from10) < 0 || record.date.compareTo(to10) > 0) continue;
            }
            String type = firstNonEmpty(r, "Type", "EnterMethod");
            String method = firstNonEmpty(r, "Method", "Status");
            record.method = parseIntSafe(method);
            // Direction is "in" for Type Entry or method "1", and "out" for Exit or "2". Any other
            // combination leaves direction as this method found it.
            if ("Entry".equalsIgnoreCase(type) || "1".equals(method)) {
                record.direction = "in";
            } else if ("Exit".equalsIgnoreCase(type) || "2".equals(method)) {
                record.direction = "out";
            }
            out.add(record);
        }
        return out;
    }

    // --- 3. مزامنة الساعة ---

    @Override
    public String getDeviceId() throws Exception {
        // بيقرأ ساعة الجهاز.
        DigestHttpClient.Response resp = client.get(base() + "global.cgi?action=getCurrentTime");
        // Reads the device clock, despite the method's name.
        if (!resp.isSuccess()) throw new Exception(describeStatusCode("getCurrentTime", resp.statusCode));
        String t = IsapiClient.findKeyValue(resp.body, "time");
        // حوّلها لصيغة ISO.
        if (t.length() >= 19) return t.substring(0, 10) + "T" + t.substring(11, 19);
        return t;
    }

    /**
     * Sets the device clock, not a day of records. Input of 19 or more characters is cut to
     * "YYYY-MM-DD HH:MM:SS" with the separator sent as %20. Shorter input only has 'T' replaced by
     * a space and is otherwise sent as given.
     */
    @Override
    public void clearDay(String newDateTimeSql) throws Exception {
        // بيضبط ساعة الجهاز. newDateTimeSql: "YYYY-MM-DD HH:MM:SS".
        String t = newDateTimeSql;
        if (t.length() >= 19) {
            t = t.substring(0, 10) + "%20" + t.substring(11, 19);
        } else {
            t = t.replace('T', ' ');
        }
        DigestHttpClient.Response resp = client.get(base() + "global.cgi?action=setCurrentTime&time=" + t);
        if (!resp.isSuccess()) throw new Exception(describeStatusCode("setCurrentTime", resp.statusCode));
    }

    // --- 4. أوامر الجهاز ---

    @Override
    public FingerprintDevice getSettings() {
        // Maps the interface's methods onto device commands: connect inserts a card, removeUser
        // deletes a record, disconnect opens door channel 1, and enrollFingerprint always throws.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress na, String password, int cardType) throws Exception {
                writeCard(na, password, na.timestamp, "insert");
            }
            // The argument is sent as the record number (recno), so callers must pass the RecNo
            // read by loadAll rather than a user id.
            @Override
            public void removeUser(String userIdOrCard) throws Exception {
                String path = base() + "recordUpdater.cgi?action=remove&name=AccessControlCard&recno=" + urlEncode(userIdOrCard);
                DigestHttpClient.Response resp = client.get(path);
                // An HTTP success is not enough; the body must also contain OK according to
                // responseContains.
                if (!resp.isSuccess() || !responseContains(resp.body, "OK")) {
                    throw new Exception(describeResponseFailure("حذف الشخص", resp));
                }
            }
            @Override
            public void disconnect() throws Exception {
                // فتح الباب. الـ CGI:  accessControl.cgi?action=openDoor&channel=1&Type=Remote
                String path = base() + "accessControl.cgi?action=openDoor&channel=1&Type=Remote";
                DigestHttpClient.Response resp = client.get(path);
                if (!resp.isSuccess() || !responseContains(resp.body, "OK")) {
                    throw new Exception(describeResponseFailure("فتح الباب", resp));
                }
            }
            // Always throws: on this device, enrollment can only be done from the device's own
            // screen, so a caller must handle DeviceException.
            @Override
            public void enrollFingerprint(String userIdOrCard, int timeoutSec) throws FingerprintDevice.DeviceException {
                throw new FingerprintDevice.DeviceException("تسجيل البصمة على أجهزة Dahua لازم يتم من شاشة الجهاز نفسه. البروتوكول بيسمح برفع بصمة جاهزة (قالب)، مش بإنشاء بصمة جديدة من بعيد.");
            }
        };
    }

    // --- نداءات داخلية ---

    public final void writeCard(NamedAddress na, String password, long cardNo, String action) throws Exception {
        // action = "insert" (إضافة).
        // الحقول: CardName, CardNo, UserID, CardStatus, CardType, Doors, Password.
        StringBuilder sb = new StringBuilder();
        // action goes into the URL unencoded, so it must be a plain word such as "insert".
        sb.append(base()).append("recordUpdater.cgi?action=").append(action)
                .append("&name=AccessControlCard");
        sb.append("&CardName=").append(urlEncode(na.label));
        // لو مفيش رقم كارت، بنستخدم الـ UserID كرقم الكارت.
        sb.append("&CardNo=").append(urlEncode(cardNo > 0 ? String.valueOf(cardNo) : na.address));
        // When cardNo is zero or negative, the line above sends the user id as the card number.
        sb.append("&UserID=").append(urlEncode(na.address));
        sb.append("&CardStatus=0");
        sb.append("&CardType=0");
        sb.append("&Doors[0]=1");
        // The Password parameter is left out entirely when the password is null or empty.
        if (password != null && password.length() > 0) {
            sb.append("&Password=").append(urlEncode(password));
        }

        DigestHttpClient.Response resp = client.get(sb.toString());
        // An insert counts as successful only if the reply mentions RecNo.
        if (!resp.isSuccess() || !responseContains(resp.body, "RecNo")) {
            throw new Exception(describeResponseFailure("إضافة الشخص", resp));
        }
    }

    /** بيتأكد إن رد الجهاز فيه الكلمة المطلوبة في أوله أو كمفتاح أو كقيمة. */
    public static boolean responseContains(String body, String needle) {
        // Matches the needle at the start of the reply, right after an '=', or right before an
        // '='. For "OK", any occurrence anywhere in the body is accepted.
        if (body == null) return false;
        String trimmed = body.trim();
        if (trimmed.startsWith(needle)) return true;
        if (trimmed.indexOf("=" + needle) >= 0) return true;
        if (trimmed.contains(needle + "=")) return true;
        if (needle.equals("OK") && (trimmed.contains("OK"))) return true;
        return false;
    }

    /**
     * Auth codes are reported first, then other HTTP failures. Otherwise the HTTP call succeeded
     * and the trimmed body is shown as the device's refusal.
     */
    public static String describeResponseFailure(String action, DigestHttpClient.Response resp) {
        int code = resp.statusCode;
        if (code == 401 || code == 403) {
            return action + ": الجهاز رفض اليوزر والباسورد (" + code + ")";
        }
        if (!resp.isSuccess()) {
            return action + ": رد الجهاز " + resp.statusCode;
        }
        return action + ": الجهاز رفض الأمر (" + (resp.body == null ? "" : resp.body.trim()) + ") — يمكن الصلاحية أو إن الكود مستخدم";
    }

    /**
     * Uses UTF-8 form encoding, so spaces become '+'. Null becomes empty, and the raw string is
     * returned if encoding throws.
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    // --- بارسر الـ key=value ---

    /**
     * يستدعي recordFinder.cgi?action=find&name=<table> ويقرأ كل الصفوف بتفحّص
     * الـ pagination (found/totalCount). الجهاز يرجع السجلات على شكل:
     *   found=N
     *   records[0].RecNo=1
     *   records[0].CardNo=100
     *   records[1].RecNo=2
     *   ...
     */
    public final List<Map> findRecords(String tableName) throws Exception {
        // Requests pages of 100 and advances the offset by the number of rows received. It stops
        // on an empty page, a page shorter than "found", an offset that reaches "totalCount", or
        // an offset past 100000. Example: with totalCount 250, pages of 100, 100 and 50 bring the
        // offset to 250 and the loop ends. Without found or totalCount, it keeps requesting until
        // a page comes back empty.
        List<Map> all = new ArrayList<>();
        int offset = 0;
        final int PAGE = 100;
        int found;
        int total;
        List<Map> page;
        do {
            String url = base() + "recordFinder.cgi?action=find&name=" + tableName
                    + "&count=" + PAGE + "&offset=" + offset;
            DigestHttpClient.Response resp = client.get(url);
            if (!resp.isSuccess()) throw new Exception(describeStatusCode(tableName, resp.statusCode));
            Map meta = parseKeyValues(resp.body);
            found = parseIntSafe((String) meta.get("found"));
            total = parseIntSafe((String) meta.get("totalCount"));
            page = groupRecords(meta);
            all.addAll(page);
            offset += page.size();
        } while (!page.isEmpty()
                && (found <= 0 || page.size() >= found)
                && (total <= 0 || offset < total)
                && offset <= 100000);
        return all;
    }

    /**
     * Splits only on the first '=', so values may contain '='. Trimming removes a trailing '\r'.
     * Lines without '=' or starting with '=' are skipped, and a repeated key keeps its last value.
     */
    public static Map parseKeyValues(String body) {
        Map m = new LinkedHashMap();
        if (body == null) return m;
        String[] lines = body.split("\n");
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String val = line.substring(eq + 1).trim();
            m.put(key, val);
        }
        return m;
    }

    /** يحوّل "records[0].Field=Value" لقايمة خرائط {Field: Value} بترتيب ظهور الفهرس. */
    public static List<Map> groupRecords(Map kv) {
        // نجمع على فهرس العنصر.
        Map groups = new LinkedHashMap();
        // Keys are grouped by their bracket number in order of first appearance, not sorted by
        // number. A non-numeric index parses to 0 and merges into record 0's map.
        for (Iterator it = kv.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String k = (String) e.getKey();
            if (!k.startsWith("records[")) continue;
            int brOpen = k.indexOf('[');
            int brClose = k.indexOf(']');
            if (brOpen < 0 || brClose < 0) continue;
            int idx = parseIntSafe(k.substring(brOpen + 1, brClose));
            // "records[1].CardNo" yields field "CardNo"; the leading dot is stripped below.
            String field = k.substring(brClose + 1);
            if (field.startsWith(".")) field = field.substring(1);
            Map row = (Map) groups.get(Integer.valueOf(idx));
            if (row == null) {
                row = new LinkedHashMap();
                groups.put(Integer.valueOf(idx), row);
            }
            row.put(field, (String) e.getValue());
        }
        List<Map> out = new ArrayList<>();
        for (Iterator it = groups.values().iterator(); it.hasNext(); ) {
            out.add((Map) it.next());
        }
        return out;
    }

    /**
     * Returns the first key whose value is non-empty, so an empty UserID falls through to CardNo.
     * Returns "" when none has a value.
     */
    public static String firstNonEmpty(Map row, String... keys) {
        for (String k : keys) {
            String v = (String) row.get(k);
            if (v != null && v.length() > 0) return v;
        }
        return "";
    }

    /**
     * Missing or unparsable values give 0, which writeCard treats as "no card number".
     */
    public static long parseLongField(Map row, String key) {
        String v = (String) row.get(key);
        if (v == null) return 0;
        try { return Long.parseLong(v.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Null, blank or non-numeric input gives 0, so callers cannot tell a real 0 from a parse
     * failure.
     */
    public static int parseIntSafe(String s) {
        if (s == null) return 0;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * A code of 0 is reported as the device not answering at all.
     */
    public static String describeStatusCode(String action, int code) {
        if (code == 401 || code == 403) {
            return action + ": الجهاز بيطلب يوزر وباسورد صحيحين (" + code + ")";
        }
        if (code == 0) {
            return action + ": مفيش رد من الجهاز";
        }
        return action + ": رد الجهاز " + code;
    }
}
