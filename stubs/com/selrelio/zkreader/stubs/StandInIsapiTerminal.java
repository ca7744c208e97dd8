/*
 * Stand-in for a Hikvision access terminal (a device, not rebuilt): a small HTTP server on
 * 127.0.0.1 answering the ISAPI calls the app's IsapiClient makes, on in-memory state: device info,
 * the clock (read and set), the user search (paged by searchResultPosition and maxResults), adding
 * and deleting a user, the event search between startTime and endTime, and opening door 1.
 * Requests are not authenticated. Start it with `new StandInIsapiTerminal().start()` and save a
 * "hikvision" device at 127.0.0.1 and port().
 */
package com.selrelio.zkreader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInIsapiTerminal {
    /** Users as employee number and name. */
    public final List<String[]> users = new CopyOnWriteArrayList<String[]>();
    /** Events as employee number and time "yyyy-MM-ddTHH:mm:ss". */
    public final List<String[]> events = new CopyOnWriteArrayList<String[]>();
    public volatile String localTime = "2026-12-24T09:30:15";
    public volatile int doorOpened;
    private final HttpServer server;

    public StandInIsapiTerminal() throws IOException {
        this(0);
    }

    public StandInIsapiTerminal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ISAPI/", this::handle);
    }

    public StandInIsapiTerminal start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String reply;
        if (path.equals("/ISAPI/System/deviceInfo")) {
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

    private static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static int number(String text, String name) {
        String value = field(text, "\"" + name + "\":(\\d+)");
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
