/*
 * Stand-in for the HTTP attendance terminals (devices, not rebuilt): one small HTTP server on
 * 127.0.0.1 that answers, on the same in-memory users, events and clock, the calls of the app's
 * drivers for each brand:
 * - Hikvision (IsapiClient, /ISAPI/): device info, the clock (read and set), the user search (paged
 *   by searchResultPosition and maxResults), adding and deleting a user, the event search between
 *   startTime and endTime, and opening door 1;
 * - a BioStar 2 server (BioStarClient, /api/): login handing out a bs-session-id that every other
 *   call must carry, its device list, users (limit/offset) and the event search, times in UTC;
 * - Matrix COSEC (MatrixCosecClient, /device.cgi/): device, users get/set/delete, events, clock
 *   get/set and opendoor;
 * - Dahua (ZkDevice, /cgi-bin/): magicBox identity, the clock, the card and card-record tables
 *   through recordFinder (count/offset), card insert/remove and openDoor.
 * Hikvision, COSEC and Dahua requests are not authenticated. Start it with
 * `new StandInHttpTerminal().start()` and save a device of the brand at 127.0.0.1 and port().
 */
package com.selrelio.zkreader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInHttpTerminal {
    private static final String SESSION = "standin-session";
    /** Users as employee number and name. */
    public final List<String[]> users = new CopyOnWriteArrayList<String[]>();
    /** Events as employee number and time "yyyy-MM-ddTHH:mm:ss". */
    public final List<String[]> events = new CopyOnWriteArrayList<String[]>();
    public volatile String localTime = "2026-12-24T09:30:15";
    public volatile int doorOpened;
    private final HttpServer server;

    public StandInHttpTerminal() throws IOException {
        this(0);
    }

    public StandInHttpTerminal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ISAPI/", this::handle);
        server.createContext("/api/", this::handle);
        server.createContext("/device.cgi/", this::handle);
        server.createContext("/cgi-bin/", this::handle);
    }

    public StandInHttpTerminal start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String reply;
        if (path.startsWith("/api/")) {
            // Any request to /api/login gets the fixed session id here, whatever its body holds; a
            // BioStar 2 server checks the login name and password and refuses a wrong pair.
            if (path.equals("/api/login")) {
                ex.getResponseHeaders().add("bs-session-id", SESSION);
            } else if (!SESSION.equals(ex.getRequestHeaders().getFirst("bs-session-id"))) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            reply = bioStar(path, query, body);
        } else if (path.startsWith("/device.cgi/")) {
            reply = cosec(path.substring(12), query);
        } else if (path.startsWith("/cgi-bin/")) {
            reply = dahua(path.substring(9), query);
        } else if (path.equals("/ISAPI/System/deviceInfo")) {
            reply = "<DeviceInfo><deviceName>Gate</deviceName><model>DS-STANDIN</model>"
                    + "<serialNumber>HIK-0001</serialNumber><firmwareVersion>V1.0</firmwareVersion></DeviceInfo>";
        } else if (path.equals("/ISAPI/System/time")) {
            if ("PUT".equals(method)) localTime = field(body, "<localTime>([^<]*)</localTime>");
            reply = "<Time><timeMode>manual</timeMode><localTime>" + localTime + "</localTime></Time>";
        } else if (path.equals("/ISAPI/AccessControl/UserInfo/Search")) {
            int from = number(body, "searchResultPosition"), max = number(body, "maxResults");
            StringBuilder list = new StringBuilder();
            for (int i = from; i < Math.min(users.size(), from + max); i++) {
                if (list.length() > 0) list.append(',');
                list.append("{\"employeeNo\":\"").append(users.get(i)[0]).append("\",\"name\":\"").append(users.get(i)[1]).append("\"}");
            }
            reply = "{\"UserInfoSearch\":{\"responseStatusStrg\":\"" + (from + max < users.size() ? "MORE" : "OK")
                    + "\",\"UserInfo\":[" + list + "]}}";
        } else if (path.equals("/ISAPI/AccessControl/UserInfo/Record")) {
            users.add(new String[]{field(body, "\"employeeNo\":\"([^\"]*)\""), field(body, "\"name\":\"([^\"]*)\"")});
            reply = "{\"statusCode\":1,\"statusString\":\"OK\"}";
        } else if (path.equals("/ISAPI/AccessControl/UserInfo/Delete")) {
            String no = field(body, "\"employeeNo\":\"([^\"]*)\"");
            users.removeIf(u -> u[0].equals(no));
            reply = "{\"statusCode\":1,\"statusString\":\"OK\"}";
        } else if (path.equals("/ISAPI/AccessControl/AcsEvent")) {
            int from = number(body, "searchResultPosition"), max = number(body, "maxResults");
            String start = field(body, "\"startTime\":\"([^\"]*)\""), end = field(body, "\"endTime\":\"([^\"]*)\"");
            StringBuilder list = new StringBuilder();
            int matched = 0;
            for (String[] e : events) {
                if (e[1].compareTo(start) < 0 || e[1].compareTo(end) > 0) continue;
                if (matched++ < from || matched > from + max) continue;
                if (list.length() > 0) list.append(',');
                list.append("{\"employeeNoString\":\"").append(e[0]).append("\",\"time\":\"").append(e[1])
                        .append("\",\"minor\":75,\"attendanceStatus\":\"checkIn\"}");
            }
            reply = "{\"AcsEvent\":{\"responseStatusStrg\":\"" + (matched > from + max ? "MORE" : "OK")
                    + "\",\"InfoList\":[" + list + "]}}";
        } else if (path.equals("/ISAPI/AccessControl/RemoteControl/door/1") && body.contains("<cmd>open</cmd>")) {
            doorOpened++;
            reply = "<ResponseStatus><statusCode>1</statusCode><statusString>OK</statusString></ResponseStatus>";
        } else {
            reply = null;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String bioStar(String path, String query, String body) {
        if (path.equals("/api/login")) return "{}";
        if (path.equals("/api/devices")) return "{\"DeviceCollection\":{\"rows\":[{\"id\":\"541530001\",\"name\":\"Gate\"}]}}";
        StringBuilder rows = new StringBuilder();
        if (path.equals("/api/users")) {
            int offset = number(query, "offset"), limit = number(query, "limit");
            for (int i = offset; i < Math.min(users.size(), offset + limit); i++) {
                if (rows.length() > 0) rows.append(',');
                rows.append("{\"user_id\":\"").append(users.get(i)[0]).append("\",\"name\":\"").append(users.get(i)[1]).append("\"}");
            }
            return "{\"UserCollection\":{\"rows\":[" + rows + "]}}";
        }
        if (!path.equals("/api/events/search")) return null;
        Matcher bounds = Pattern.compile("\"values\":\\[\"([^\"]*)\",\"([^\"]*)\"").matcher(body);
        if (!bounds.find()) return null;
        for (String[] e : events) {
            String utc = LocalDateTime.parse(e[1]).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ".00Z";
            if (utc.compareTo(bounds.group(1)) < 0 || utc.compareTo(bounds.group(2)) > 0) continue;
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"user_id\":{\"user_id\":\"").append(e[0]).append("\",\"name\":\"").append(nameOf(e[0]))
                    .append("\"},\"datetime\":\"").append(utc).append("\"}");
        }
        return "{\"EventCollection\":{\"rows\":[" + rows + "]}}";
    }

    private String cosec(String command, String query) {
        String ok = "<COSEC-API status=\"1\"/>";
        String action = param(query, "action");
        StringBuilder list = new StringBuilder();
        if (command.equals("device") && action.equals("get")) {
            return "<COSEC-API><device model=\"COSEC-STANDIN\" serial-no=\"MTX-0001\" firmware-version=\"V1.0\" name=\"Gate\"/></COSEC-API>";
        } else if (command.equals("users") && action.equals("get")) {
            for (String[] u : users) list.append("<user user-id=\"").append(u[0]).append("\" name=\"").append(u[1]).append("\"></user>");
            return "<users>" + list + "</users>";
        } else if (command.equals("users") && action.equals("set")) {
            String id = param(query, "user-id");
            users.removeIf(u -> u[0].equals(id));
            users.add(new String[]{id, param(query, "name")});
            return ok;
        } else if (command.equals("users") && action.equals("delete")) {
            String id = param(query, "user-id");
            return users.removeIf(u -> u[0].equals(id)) ? ok : "<COSEC-API status=\"0\"/>";
        } else if (command.equals("events") && action.equals("getevent")) {
            for (String[] e : events) list.append("<event user-id=\"").append(e[0]).append("\" name=\"").append(nameOf(e[0]))
                    .append("\" date-time=\"").append(e[1].replaceAll("[-T:]", "")).append("\"></event>");
            return "<events>" + list + "</events>";
        } else if (command.equals("datetime") && action.equals("get")) {
            return "<COSEC-API date-time=\"" + localTime.replaceAll("[-T:]", "") + "\"/>";
        } else if (command.equals("datetime") && action.equals("set")) {
            String t = param(query, "date-time");
            localTime = t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + "T"
                    + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14);
            return ok;
        } else if (command.equals("command") && action.equals("opendoor")) {
            doorOpened++;
            return ok;
        }
        return null;
    }

    private String dahua(String cgi, String query) {
        String action = param(query, "action");
        StringBuilder out = new StringBuilder();
        switch (cgi + "?" + action) {
            case "magicBox.cgi?getDeviceType": return "type=DHI-ASI-STANDIN\r\n";
            case "magicBox.cgi?getSerialNo": return "sn=DH-0001\r\n";
            case "magicBox.cgi?getSoftwareVersion": return "version=V1.0\r\n";
            case "magicBox.cgi?getMachineName": return "name=Gate\r\n";
            case "global.cgi?getCurrentTime": return "time=" + localTime.replace('T', ' ') + "\r\n";
            case "global.cgi?setCurrentTime": localTime = param(query, "time").replace(' ', 'T'); return "OK\r\n";
            case "accessControl.cgi?openDoor": doorOpened++; return "OK\r\n";
            case "recordUpdater.cgi?insert":
                users.add(new String[]{param(query, "UserID"), param(query, "CardName")});
                return "RecNo=" + users.size() + "\r\n";
            case "recordUpdater.cgi?remove": {
                int recNo = number(query, "recno");
                if (recNo < 1 || recNo > users.size()) return "Error\r\n";
                // RecNo in this stub is the row's list position, so removing one renumbers every
                // row after it; a Dahua terminal keeps each record's RecNo fixed.
                users.remove(recNo - 1);
                return "OK\r\n";
            }
            case "recordFinder.cgi?find": {
                boolean cards = param(query, "name").equals("AccessControlCard");
                int total = cards ? users.size() : events.size(), offset = number(query, "offset");
                int end = Math.min(total, offset + number(query, "count"));
                out.append("totalCount=").append(total).append("\r\nfound=").append(Math.max(0, end - offset)).append("\r\n");
                for (int i = offset; i < end; i++) {
                    String[] row = cards ? users.get(i) : events.get(i);
                    String at = "records[" + (i - offset) + "].";
                    out.append(at).append("RecNo=").append(i + 1).append("\r\n").append(at).append("UserID=").append(row[0]).append("\r\n");
                    if (cards) out.append(at).append("CardName=").append(row[1]).append("\r\n");
                    else out.append(at).append("CreateTime=").append(row[1].replace('T', ' ')).append("\r\n")
                            .append(at).append("CardName=").append(nameOf(row[0])).append("\r\n").append(at).append("Type=Entry\r\n");
                }
                return out.toString();
            }
            default: return null;
        }
    }

    private String nameOf(String id) {
        for (String[] u : users) if (u[0].equals(id)) return u[1];
        return "";
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static int number(String text, String name) {
        String value = text.contains("\"" + name + "\"") ? field(text, "\"" + name + "\":(\\d+)") : param(text, name);
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
