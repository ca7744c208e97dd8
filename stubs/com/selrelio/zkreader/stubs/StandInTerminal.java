/*
 * Stand-in for a ZK attendance terminal (a device, not rebuilt): a small server on 127.0.0.1 that
 * answers the session, clock, counts, version, option, user table, user write and delete, punch
 * table, template table, template write and delete, clear-punches, set-time, unlock, restart,
 * enable/disable and exit commands the app sends, on state it keeps in memory. Frames
 * are an 8-byte header of little-endian u16 fields (command or reply code, checksum, session,
 * reply id) and a payload. Its clock, serial number, firmware and counts are set by its owner.
 * It listens on UDP and TCP (the 0x5050 0x7D82 framing) on the same port, and asks for the
 * comm-key handshake (CMD_AUTH) when commKey is set. Start it with `new StandInTerminal(0).start()`
 * and point the app at 127.0.0.1 and port(), or run main() as the README says.
 */
package com.selrelio.zkreader.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class StandInTerminal implements Runnable {
    static final int CMD_CONNECT = 1000, CMD_EXIT = 1001, CMD_GET_TIME = 201, CMD_GET_FREE_SIZES = 50,
            CMD_GET_VERSION = 1100, CMD_OPTIONS_RRQ = 11, CMD_ATTLOG_RRQ = 13, CMD_CLEAR_ATTLOG = 15,
            CMD_REFRESHDATA = 1013, CMD_UNLOCK = 31, CMD_USERTEMP_RRQ = 9, CMD_SET_TIME = 202,
            CMD_DB_RRQ = 7, CMD_DELETE_USERTEMP = 19, CMD_USERTEMP_WRQ = 10, CMD_AUTH = 1102,
            CMD_USER_WRQ = 8, CMD_DELETE_USER = 18, CMD_RESTART = 1004,
            CMD_ENABLEDEVICE = 1002, CMD_DISABLEDEVICE = 1003;
    static final int ACK_OK = 2000, ACK_ERROR = 2001, ACK_UNAUTH = 2005, ACK_UNKNOWN = 65535;

    public String serialNumber = "STANDIN-0001";
    public String firmware = "Ver 6.60 Stand-in";
    public String platform = "ZLM60_TFT";
    /** Clock as year, month, day, hour, minute, second. */
    public int[] clock = {2026, 12, 24, 9, 30, 15};
    public int fingers = 5;
    /** Users as uid, user id, name, card number and optionally the privilege byte, sent as 72-byte records. */
    public final java.util.List<Object[]> users = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
    /** Punches as user id and packed time, sent as 40-byte records. */
    public final java.util.List<Object[]> punches = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
    /** Fingerprint templates as uid, finger index and data, sent as the template table. */
    public final java.util.List<Object[]> templates = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
    /** Tenths of a second of the last unlock the terminal was asked for. */
    public volatile long unlockedTenths;
    /** Restarts asked for; the terminal answers and keeps its state. */
    public volatile int restarts;
    /** False while the terminal is disabled (CMD_DISABLEDEVICE) until CMD_ENABLEDEVICE. */
    public volatile boolean recording = true;
    /** Communication key; when not 0, a client must pass CMD_AUTH before any other command. */
    public volatile int commKey;
    /** False leaves UDP packets unanswered, so a client has to fall back to TCP. */
    public volatile boolean udp = true;

    private final DatagramSocket socket;
    private final ServerSocket tcp;
    private int nextSession = 0x1A2B;

    public StandInTerminal(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        tcp = new ServerSocket(socket.getLocalPort(), 8, InetAddress.getByName("127.0.0.1"));
    }

    public int port() { return socket.getLocalPort(); }

    public StandInTerminal start() {
        Thread t = new Thread(this, "stand-in terminal");
        t.setDaemon(true);
        t.start();
        acceptEach(tcp, this::serve, "stand-in terminal tcp");
        return this;
    }

    /** Serves each client of server on its own thread, from a daemon thread, until server closes. */
    static void acceptEach(ServerSocket server, java.util.function.Consumer<Socket> serve, String name) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve.accept(client), name).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name + " accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void close() {
        socket.close();
        try { tcp.close(); } catch (IOException ignored) { }
    }

    public void run() {
        byte[] buffer = new byte[65536];
        int[] state = new int[2];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                if (in.getLength() < 8 || !udp) continue;
                byte[] reply = answer(buffer, in.getLength(), state);
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One TCP client: frames are 0x5050 0x7D82, a u32 length, then the same packet as on UDP. */
    void serve(Socket client) {
        int[] state = new int[2];
        try (Socket c = client) {
            java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream());
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                int length = (int) (u16(head, 4) | (long) u16(head, 6) << 16);
                if (u16(head, 0) != 0x5050 || u16(head, 2) != 0x7D82 || length < 8 || length > 65536) return;
                byte[] packet = new byte[length];
                in.readFully(packet);
                byte[] reply = answer(packet, length, state);
                byte[] frame = new byte[8 + reply.length];
                put16(frame, 0, 0x5050);
                put16(frame, 2, 0x7D82);
                put32(frame, 4, reply.length);
                System.arraycopy(reply, 0, frame, 8, reply.length);
                c.getOutputStream().write(frame);
            }
        } catch (IOException closed) {
            // the client left
        }
    }

    /** Answers one packet; state holds the client's session and whether it passed the comm key. */
    synchronized byte[] answer(byte[] buffer, int length, int[] state) {
        int command = u16(buffer, 0);
        int replyId = u16(buffer, 6);
        String arg = text(buffer, 8, length - 8);
        int code = ACK_OK;
        byte[] data = new byte[0];
        if (command == CMD_CONNECT) {
            state[0] = nextSession++;
            state[1] = commKey == 0 ? 1 : 0;
            if (commKey != 0) code = ACK_UNAUTH;
        } else if (command == CMD_AUTH) {
            state[1] = java.util.Arrays.equals(java.util.Arrays.copyOfRange(buffer, 8, length), authPayload(commKey, state[0])) ? 1 : 0;
            if (state[1] == 0) code = ACK_UNAUTH;
        } else if (state[1] == 0) {
            code = ACK_UNAUTH;
        } else switch (command) {
            case CMD_EXIT: break;
            case CMD_GET_TIME: data = u32(packedClock()); break;
            case CMD_SET_TIME: if (length >= 12) clock = unpack(u16(buffer, 8) | (long) u16(buffer, 10) << 16); break;
            case CMD_GET_FREE_SIZES: data = sizes(); break;
            case CMD_GET_VERSION: data = zeroEnded(firmware); break;
            case CMD_ATTLOG_RRQ: data = punchTable(); break;
            case CMD_USERTEMP_RRQ: data = userTable(); break;
            case CMD_USER_WRQ: {
                if (length < 8 + 72) { code = ACK_ERROR; break; }
                int uid = u16(buffer, 8);
                users.removeIf(u -> (Integer) u[0] == uid);
                users.add(new Object[]{uid, text(buffer, 8 + 48, 24), text(buffer, 8 + 11, 24),
                        u16(buffer, 8 + 35) | (long) u16(buffer, 8 + 37) << 16, buffer[10] & 0xFF});
                break;
            }
            case CMD_DELETE_USER: {
                int uid = u16(buffer, 8);
                if (!users.removeIf(u -> (Integer) u[0] == uid)) code = ACK_ERROR;
                templates.removeIf(t -> (Integer) t[0] == uid);
                break;
            }
            case CMD_DB_RRQ: data = templateTable(); break;
            case CMD_DELETE_USERTEMP: templates.removeIf(t -> (Integer) t[0] == u16(buffer, 8) && (Integer) t[1] == (buffer[10] & 0xFF)); break;
            case CMD_USERTEMP_WRQ: {
                int uid = u16(buffer, 8), finger = buffer[10] & 0xFF;
                byte[] body = java.util.Arrays.copyOfRange(buffer, 15, length);
                templates.removeIf(t -> (Integer) t[0] == uid && (Integer) t[1] == finger);
                templates.add(new Object[]{uid, finger, body});
                break;
            }
            case CMD_CLEAR_ATTLOG: punches.clear(); break;
            case CMD_REFRESHDATA: break;
            case CMD_RESTART: restarts++; break;
            case CMD_ENABLEDEVICE: recording = true; break;
            case CMD_DISABLEDEVICE: recording = false; break;
            case CMD_UNLOCK: unlockedTenths = length >= 12 ? u16(buffer, 8) | (long) u16(buffer, 10) << 16 : 0; break;
            case CMD_OPTIONS_RRQ:
                if ("~SerialNumber".equals(arg)) data = zeroEnded(arg + "=" + serialNumber);
                else if ("~Platform".equals(arg)) data = zeroEnded(arg + "=" + platform);
                else code = ACK_ERROR;
                break;
            default: code = ACK_UNKNOWN;
        }
        byte[] reply = new byte[8 + data.length];
        put16(reply, 0, code);
        put16(reply, 4, state[0]);
        put16(reply, 6, replyId);
        System.arraycopy(data, 0, reply, 8, data.length);
        put16(reply, 2, checksum(reply));
        return reply;
    }

    /**
     * The CMD_AUTH payload a client must send for a comm key: the key's 32 bits reversed, plus the
     * session, three of its bytes masked and one fixed byte.
     */
    static byte[] authPayload(int key, int session) {
        int sum = Integer.reverse(key) + session;
        return new byte[]{(byte) ((sum >>> 16 & 0xFF) ^ 'a'), (byte) ((sum >>> 24 & 0xFF) ^ '}'), '2',
                (byte) ((sum >>> 8 & 0xFF) ^ 'y')};
    }

    /**
     * Runs the stand-in from a shell: `StandInTerminal [port] [seed file]`, the ZK terminal on port
     * (UDP and TCP, 4370 unless given), the HTTP terminals on port + 1 and the Anviz terminal on
     * port + 2, all on 127.0.0.1 and fed the same seed lines. Lines typed on the console take the same form, so
     * "punch 1001" adds a punch now, which the live view and the monitor pick up.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4370;
        StandInTerminal terminal = new StandInTerminal(port);
        StandInHttpTerminal http = new StandInHttpTerminal(port + 1);
        LocalDateTime now = LocalDateTime.now().withNano(0);
        terminal.clock = fields(now);
        http.localTime = now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        if (args.length > 1) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(args[1]))) terminal.command(line, http);
        }
        terminal.start();
        http.start();
        StandInAnvizTerminal anviz = new StandInAnvizTerminal(port + 2, http).start();
        System.out.println("ZK terminal on 127.0.0.1:" + terminal.port() + " (UDP, TCP), HTTP terminals on 127.0.0.1:"
                + http.port() + ", Anviz on 127.0.0.1:" + anviz.port() + "; " + terminal.users.size() + " users, " + terminal.punches.size() + " punches");
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) terminal.command(line, http);
    }

    /**
     * One seed or console line: "user <uid> <user id> <name> [card]", or "punch <user id>" for now,
     * or "punch <user id> <days from today> <HH:mm:ss>". Other lines, # comments included, are skipped.
     */
    synchronized void command(String line, StandInHttpTerminal http) {
        String[] f = line.trim().split("\\s+");
        if (f[0].equals("user") && f.length >= 4) {
            users.add(new Object[]{Integer.parseInt(f[1]), f[2], f[3], f.length > 4 ? Long.parseLong(f[4]) : 0L});
            http.users.add(new String[]{f[2], f[3]});
        } else if (f[0].equals("punch") && f.length >= 2) {
            LocalDateTime t = f.length >= 4 ? LocalDate.now().plusDays(Integer.parseInt(f[2])).atTime(LocalTime.parse(f[3]))
                    : LocalDateTime.now().withNano(0);
            punches.add(new Object[]{f[1], pack(fields(t))});
            http.events.add(new String[]{f[1], t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)});
        }
    }

    static int[] fields(LocalDateTime t) {
        return new int[]{t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
    }

    long packedClock() { return pack(clock); }

    static int[] unpack(long v) {
        int[] t = new int[6];
        t[5] = (int) (v % 60); v /= 60;
        t[4] = (int) (v % 60); v /= 60;
        t[3] = (int) (v % 24); v /= 24;
        t[2] = (int) (v % 31) + 1; v /= 31;
        t[1] = (int) (v % 12) + 1; v /= 12;
        t[0] = (int) v + 2000;
        return t;
    }

    /** The terminal's count of seconds: 31-day months, 372-day years from 2000. */
    public static long pack(int[] t) {
        long days = (t[0] - 2000) * 372L + (t[1] - 1) * 31L + (t[2] - 1);
        return ((days * 24 + t[3]) * 60 + t[4]) * 60 + t[5];
    }

    byte[] sizes() {
        byte[] b = new byte[80];
        put32(b, 4 * 4, users.size());
        put32(b, 6 * 4, fingers);
        put32(b, 8 * 4, punches.size());
        return b;
    }

    byte[] userTable() {
        byte[] b = new byte[4 + 72 * users.size()];
        put32(b, 0, 72L * users.size());
        for (int i = 0; i < users.size(); i++) {
            int o = 4 + 72 * i;
            Object[] u = users.get(i);
            put16(b, o, (Integer) u[0]);
            if (u.length > 4) b[o + 2] = (byte) (int) (Integer) u[4];
            byte[] name = ((String) u[2]).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, b, o + 11, Math.min(name.length, 23));
            put32(b, o + 35, (Long) u[3]);
            byte[] id = ((String) u[1]).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, b, o + 48, Math.min(id.length, 23));
        }
        return b;
    }

    byte[] templateTable() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object[] t : templates) {
            byte[] data = (byte[]) t[2];
            byte[] head = new byte[6];
            put16(head, 0, 6 + data.length);
            put16(head, 2, (Integer) t[0]);
            head[4] = (byte) (int) (Integer) t[1];
            head[5] = 1;
            out.write(head, 0, 6);
            out.write(data, 0, data.length);
        }
        byte[] b = new byte[4 + out.size()];
        put32(b, 0, out.size());
        System.arraycopy(out.toByteArray(), 0, b, 4, out.size());
        return b;
    }

    byte[] punchTable() {
        byte[] b = new byte[4 + 40 * punches.size()];
        put32(b, 0, 40L * punches.size());
        for (int i = 0; i < punches.size(); i++) {
            int o = 4 + 40 * i;
            byte[] id = ((String) punches.get(i)[0]).getBytes(StandardCharsets.US_ASCII);
            put16(b, o, i + 1);
            System.arraycopy(id, 0, b, o + 2, Math.min(id.length, 23));
            put32(b, o + 27, (Long) punches.get(i)[1]);
            b[o + 31] = 1;
        }
        return b;
    }

    static int checksum(byte[] p) {
        long sum = 0;
        for (int i = 0; i + 1 < p.length; i += 2) sum += u16(p, i);
        if (p.length % 2 == 1) sum += p[p.length - 1] & 0xFF;
        while (sum > 0xFFFF) sum = (sum >>> 16) + (sum & 0xFFFF);
        return (int) (~sum & 0xFFFF);
    }

    static int u16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }

    static void put16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); }

    static void put32(byte[] b, int o, long v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    static byte[] u32(long v) { byte[] b = new byte[4]; put32(b, 0, v); return b; }

    static byte[] zeroEnded(String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[t.length + 1];
        System.arraycopy(t, 0, b, 0, t.length);
        return b;
    }

    static String text(byte[] b, int o, int n) {
        int end = o;
        while (end < o + n && b[end] != 0) end++;
        return new String(b, o, end - o, StandardCharsets.UTF_8);
    }
}
