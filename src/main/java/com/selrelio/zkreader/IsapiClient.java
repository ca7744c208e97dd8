/*
 * Talks to an access-control device over plain HTTP with digest authentication and implements
 * AttendanceDataSource by mapping each interface call onto one ISAPI endpoint. Every request goes
 * through the shared DigestHttpClient, against a base URL built from host and port. A non-success
 * status becomes an exception whose message comes from describeStatus or describeError. Person and
 * event lists are fetched as JSON in pages of 30, with an offset that advances until a short page
 * arrives or the status is not MORE. Device info and the clock are read from XML with the simple
 * tag scanner getXmlValue. Person edits and door opening go through the FingerprintDevice object
 * returned by getSettings.
 */
package com.selrelio.zkreader;

import java.util.ArrayList;
import java.util.List;

import com.selrelio.zkreader.AccessRecord;
import unnamed.DeviceInfo;
import unnamed.Brand;
import unnamed.JsonParser;
import unnamed.NamedAddress;

/**
 * عميل HTTP لأجهزة Hikvision عن طريق ISAPI.
 * الطلبات بتتبعت JSON أو XML حسب الأمر.
 */
public class IsapiClient implements AttendanceDataSource {
    public final String host;
    public final int port;
    /**
     * One digest client, with its credentials and timeout, is shared by every request, including
     * those made from the object returned by getSettings.
     */
    public final DigestHttpClient client;

    public IsapiClient(String host, int port, String user, String password, int timeoutMs) {
        this.host = host;
        // A zero or negative port falls back to 80, so a caller passing 0 reaches the default HTTP
        // port.
        this.port = port <= 0 ? 80 : port;
        this.client = new DigestHttpClient(user, password, timeoutMs);
    }

    private String baseUrl() {
        return "http://" + host + ":" + port;
    }

    // ------------------- معلومات الجهاز -------------------

    @Override
    public DeviceInfo getSyncState() throws Exception {
        DigestHttpClient.Response response = client.get(baseUrl() + "/ISAPI/System/deviceInfo");
        // The status is checked before any parsing, so a failed request never yields a half-filled
        // DeviceInfo.
        if (!response.isSuccess()) throw new Exception(describeStatus("deviceInfo", response.statusCode));
        DeviceInfo info = new DeviceInfo();
        info.kind = Brand.HIKVISION;
        info.label = host;
        info.count = port;
        info.notes = getXmlValue(response.body, "deviceName");
        info.model = getXmlValue(response.body, "model");
        info.serialNumber = getXmlValue(response.body, "serialNumber");
        info.vendor = getXmlValue(response.body, "firmwareVersion");
        // لو الموديل فاضي نستخدم نوع الجهاز
        if (info.model.length() == 0) {
            // getXmlValue returns an empty string rather than null when the tag is absent, which
            // is why the length check on model is enough.
            info.model = getXmlValue(response.body, "deviceType");
        }
        return info;
    }

    // ------------------- الأشخاص -------------------

    @Override
    public List<NamedAddress> loadAll() throws Exception {
        List<NamedAddress> out = new ArrayList<>();
        int offset = 0;
        while (true) {
            // searchResultPosition carries the running offset, so each loop pass asks for the next
            // block of at most 30 users.
            String body = "{\"UserInfoSearchCond\":{\"searchID\":\"1\",\"searchResultPosition\":" + offset
                    + ",\"maxResults\":30}}";
            DigestHttpClient.Response r = client.post(baseUrl() + "/ISAPI/AccessControl/UserInfo/Search?format=json",
                    body, "application/json");
            if (!r.isSuccess()) throw new Exception(describeStatus("UserInfo/Search", r.statusCode));
            Object root = JsonParser.parse(r.body);
            List<Object> list = JsonParser.asList(JsonParser.navigate(root,
                    "UserInfoSearch", "MatchList"));
            // The records are looked for under MatchList first and under UserInfo when that list
            // comes back empty.
            if (list.isEmpty()) list = JsonParser.asList(JsonParser.navigate(root,
                    "UserInfoSearch", "UserInfo"));
            for (Object item : list) {
                NamedAddress na = new NamedAddress();
                na.address = JsonParser.getString(item, "employeeNo");
                na.label = JsonParser.getString(item, "name");
                // index reuses employeeNo read as a number, and timestamp carries cardNo when it
                // is nonzero; connect later sends timestamp back as cardNo when it is positive.
                na.index = (int) JsonParser.getLong(item, "employeeNo");
                na.timestamp = JsonParser.getLong(item, "cardNo") != 0 ? JsonParser.getLong(item, "cardNo") : 0;
                out.add(na);
            }
            String status = JsonParser.getString(root, "UserInfoSearch", "responseStatusStrg");
            offset += list.size();
            // Paging stops on a short page or when responseStatusStrg is anything but MORE. For
            // example, 30 records with MORE moves the offset to 30 and loops again, while a
            // following page of 12 ends the loop with 42 users.
            if (list.size() < 30 || !"MORE".equalsIgnoreCase(status)) break;
        }
        return out;
    }

    // ------------------- سجل الأحداث -------------------

    @Override
    public List<AccessRecord> loadRange(String from, String to) throws Exception {
        List<AccessRecord> out = new ArrayList<>();
        int offset = 0;
        while (true) {
            // بحث الأحداث عن طريق ISAPI /AccessControl/AcsEvent?format=json
            String body = "{\"AcsEventCond\":{\"searchID\":\"1\",\"searchResultPosition\":" + offset
                    + ",\"maxResults\":30,\"major\":0,\"minor\":0"
                    + ",\"startTime\":\"" + from + "\",\"endTime\":\"" + to + "\"}}";
            DigestHttpClient.Response r = client.post(baseUrl() + "/ISAPI/AccessControl/AcsEvent?format=json",
                    body, "application/json");
            if (!r.isSuccess()) throw new Exception(describeStatus("AcsEvent", r.statusCode));
            Object root = JsonParser.parse(r.body);
            List<Object> list = JsonParser.asList(JsonParser.navigate(root,
                    "AcsEvent", "InfoList"));
            for (Object item : list) {
                AccessRecord rec = new AccessRecord();
                rec.userId = JsonParser.getString(item, "employeeNoString");
                // employeeNoString is preferred, and employeeNo is used when the string field is
                // empty.
                if (rec.userId.length() == 0) rec.userId = JsonParser.getString(item, "employeeNo");
                rec.name = JsonParser.getString(item, "name");
                String time = JsonParser.getString(item, "time");
                // For a time string shaped like YYYY-MM-DDThh:mm:ss, characters 0 to 9 give the
                // date and 11 to 18 give hh:mm:ss. A string shorter than 19 characters leaves time
                // empty, and one shorter than 10 is kept whole as the date.
                rec.date = time.length() >= 10 ? time.substring(0, 10) : time;
                rec.time = time.length() >= 19 ? time.substring(11, 19) : "";
                rec.minor = (int) JsonParser.getLong(item, "minor");
                String as = JsonParser.getString(item, "attendanceStatus");
                // direction is set only for checkIn or checkOut, case-insensitively; any other
                // status leaves the field untouched.
                if ("checkIn".equalsIgnoreCase(as)) rec.direction = "in";
                else if ("checkOut".equalsIgnoreCase(as)) rec.direction = "out";
                out.add(rec);
            }
            String status = JsonParser.getString(root, "AcsEvent", "responseStatusStrg");
            offset += list.size();
            if (list.size() < 30 || !"MORE".equalsIgnoreCase(status)) break;
        }
        return out;
    }

    // ------------------- الوقت / مزامنة -------------------

    @Override
    public String getDeviceId() throws Exception {
        DigestHttpClient.Response r = client.get(baseUrl() + "/ISAPI/System/time");
        if (!r.isSuccess()) throw new Exception(describeStatus("System/time", r.statusCode));
        // Returns the device clock as the raw localTime text from the XML reply, not an
        // identifier.
        return getXmlValue(r.body, "localTime");
    }

    @Override
    public void clearDay(String datetime) throws Exception {
        // Sets the device clock: the time mode is set to manual and datetime is inserted unescaped
        // into the XML body.
        String xml = "<Time><timeMode>manual</timeMode><localTime>" + datetime + "</localTime></Time>";
        DigestHttpClient.Response r = client.put(baseUrl() + "/ISAPI/System/time", xml, "application/xml");
        if (!r.isSuccess()) throw new Exception(describeStatus("set time", r.statusCode));
    }

    // ------------------- إدارة الأشخاص والباب -------------------

    @Override
    public FingerprintDevice getSettings() {
        // Each call builds a new anonymous object that shares this client's host, port and HTTP
        // client.
        return new FingerprintDevice() {
            @Override
            public void connect(NamedAddress user, String userPassword, int puserId) throws Exception {
                // Adds a person: cardNo and cardValid are sent only when user.timestamp is
                // positive, and password only when it is non-null and non-empty. The validity
                // window, door right and plan for door 1 are always fixed.
                String body = "{\"UserInfo\":{\"employeeNo\":\"" + escapeJson(user.address)
                        + "\",\"name\":\"" + escapeJson(user.label) + "\",\"userType\":\"normal\","
                        + (user.timestamp > 0 ? "\"cardNo\":\"" + user.timestamp + "\",\"cardValid\":1," : "")
                        + (userPassword != null && userPassword.length() != 0 ? "\"password\":\"" + escapeJson(userPassword) + "\"," : "")
                        + "\"Valid\":{\"enable\":true,\"beginTime\":\"2020-01-01T00:00:00\",\"endTime\":\"2037-12-31T23:59:59\"}"
                        + ",\"doorRight\":\"1\",\"RightPlan\":[{\"doorNo\":1,\"planTemplateNo\":\"1\"}]}}";
                DigestHttpClient.Response r = client.post(baseUrl() + "/ISAPI/AccessControl/UserInfo/Record?format=json",
                        body, "application/json");
                // Both the HTTP status and the statusCode element in the body are checked, because
                // a reply can succeed at HTTP level and still reject the command.
                if (!r.isSuccess() || isFailure(r.body)) {
                    throw new Exception(describeError("إضافة الشخص", r));
                }
            }

            @Override
            public void removeUser(String employeeNo) throws Exception {
                // Deletes exactly one person, matched by the escaped employee number.
                String body = "{\"UserInfoDelCond\":{\"EmployeeNoList\":[{\"employeeNo\":\""
                        + escapeJson(employeeNo) + "\"}]}}";
                DigestHttpClient.Response r = client.put(baseUrl() + "/ISAPI/AccessControl/UserInfo/Delete?format=json",
                        body, "application/json");
                if (!r.isSuccess() || isFailure(r.body)) {
                    throw new Exception(describeError("حذف الشخص", r));
                }
            }

            @Override
            public void disconnect() throws Exception {
                // Sends an open command to door 1 in XML.
                String body = "<RemoteControlDoor version=\"2.0\"><cmd>open</cmd></RemoteControlDoor>";
                DigestHttpClient.Response r = client.put(baseUrl() + "/ISAPI/AccessControl/RemoteControl/door/1",
                        body, "application/xml");
                if (!r.isSuccess() || isFailure(r.body)) {
                    throw new Exception(describeError("فتح الباب", r));
                }
            }

            @Override
            public void enrollFingerprint(String employeeNo, int userIndex) throws DeviceException {
                // Always throws, so callers must handle DeviceException instead of expecting
                // enrollment to happen.
                throw new DeviceException("تسجيل البصمة على أجهزة Hikvision لازم يتم من شاشة الجهاز نفسه "
                        + "— الشركة مش بتسمح بيه من بره على الموديلات دى. بصمات الأشخاص الموجودين بتتقرى "
                        + "وتظهر عادي، لكن إنشاء بصمة جديدة لأ.");
            }
        };
    }

    // ------------------- مساعدات -------------------

    public static String describeStatus(String where, int code) {
        // Code 0 is treated as no reply at all; 401 and 403 get a credentials message, and any
        // other code is reported as a number.
        if (code == 0) return where + ": مفيش رد من الجهاز";
        if (code == 401 || code == 403) {
            return where + ": الجهاز بيطلب يوزر وباسورد صحيحين (" + code + ")";
        }
        return where + ": رد الجهاز " + code;
    }

    public static boolean isFailure(String body) {
        if (body == null || body.length() == 0) return false;
        // getXmlValue looks only for a literal statusCode element, so a JSON body or a reply
        // without that element counts as success. Any present value other than 1 counts as
        // failure.
        String statusCode = getXmlValue(body, "statusCode");
        if (statusCode.length() > 0 && !"1".equals(statusCode)) return true;
        return false;
    }

    public static String describeError(String action, DigestHttpClient.Response r) {
        String sub = getXmlValue(r.body, "subStatusCode");
        // The order matters: authentication codes first, then other HTTP failures, and only a
        // successful HTTP reply falls through to the rejected-command text, with subStatusCode
        // appended when present.
        if (r.statusCode == 401 || r.statusCode == 403) return action + ": الجهاز رفض اليوزر والباسورد (" + r.statusCode + ")";
        if (!r.isSuccess()) return action + ": رد الجهاز " + r.statusCode;
        return action + ": الجهاز رفض الأمر" + (sub.length() > 0 ? " (" + sub + ")" : "")
                + " — يمكن الصلاحية أو إن الكود مستخدم";
    }

    public static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the trimmed text between the first opening tag and the next closing tag after it.
     * For example, tag model in <model> X1 </model> gives X1; a missing opening or closing tag, or
     * a null input, gives an empty string.
     */
    public static String getXmlValue(String xml, String tag) {
        if (xml == null) return "";
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = xml.indexOf(open);
        if (start < 0) return "";
        int end = xml.indexOf(close, start);
        if (end < 0) return "";
        return xml.substring(start + open.length(), end).trim();
    }

    public static String findKeyValue(String body, String key) {
        if (body == null) return "";
        // Returns the trimmed value from the first line whose text before the first '=' matches
        // key ignoring case. For example, key name in the line "Name = v" gives v; the eq > 0 test
        // skips lines that start with '='.
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /**
     * Has nothing to release, because each request is sent through the shared HTTP client.
     */
    @Override
    public void close() {
    }
}
