/*
 * Stand-in for an Anviz attendance terminal (a device, not rebuilt): a small TCP server on
 * 127.0.0.1 answering the commands of the app's AnvizClient on the users, events and door count of
 * a StandInHttpTerminal, so every brand's stand-in shows the same people and punches. Frames are
 * 0xA5, a 4-byte device id, the command, a 2-byte big-endian length, the payload and a
 * little-endian CRC-16 (reflected 0x8408 from 0xFFFF); a reply echoes the command plus 0x80 and a
 * status byte before the length. Commands: clock get/set (0x38/0x39), serial (0x46), model (0x48),
 * counts (0x3C), users (0x42) and records (0x40) read in batches, add user (0x73), delete user
 * (0x4C) and open door (0x5E). Start it with `new StandInAnvizTerminal(0, http).start()` and save an
 * "anviz" device at 127.0.0.1 and port().
 */
package com.selrelio.zkreader.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class StandInAnvizTerminal {
    /** Seconds of the terminal's clock count at 2000-01-02 00:00:00 UTC. */
    private static final long EPOCH = 946771200L;
    private final StandInHttpTerminal data;
    private final ServerSocket server;

    public StandInAnvizTerminal(int port, StandInHttpTerminal data) throws IOException {
        this.data = data;
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
    }

    public int port() { return server.getLocalPort(); }

    public StandInAnvizTerminal start() {
        StandInTerminal.acceptEach(server, this::serve, "stand-in anviz");
        return this;
    }

    public void close() {
        try { server.close(); } catch (IOException ignored) { }
    }

    private void serve(Socket client) {
        int[] cursor = new int[1];
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                byte[] body = new byte[((head[6] & 0xFF) << 8 | (head[7] & 0xFF)) + 2];
                in.readFully(body);
                byte[] frame = new byte[8 + body.length];
                System.arraycopy(head, 0, frame, 0, 8);
                System.arraycopy(body, 0, frame, 8, body.length);
                int crc = (body[body.length - 2] & 0xFF) | (body[body.length - 1] & 0xFF) << 8;
                if ((head[0] & 0xFF) != 0xA5 || crc16(frame, frame.length - 2) != crc) return;
                byte[] payload = java.util.Arrays.copyOf(body, body.length - 2);
                byte[] answer = answer(head[5] & 0xFF, payload, cursor);
                byte[] reply = new byte[11 + (answer == null ? 0 : answer.length)];
                reply[0] = (byte) 0xA5;
                System.arraycopy(head, 1, reply, 1, 4);
                reply[5] = (byte) (head[5] + 0x80);
                reply[6] = (byte) (answer == null ? 1 : 0);
                int length = answer == null ? 0 : answer.length;
                reply[7] = (byte) (length >>> 8);
                reply[8] = (byte) length;
                if (answer != null) System.arraycopy(answer, 0, reply, 9, length);
                int sum = crc16(reply, reply.length - 2);
                reply[reply.length - 2] = (byte) sum;
                reply[reply.length - 1] = (byte) (sum >>> 8);
                out.write(reply);
            }
        } catch (IOException closed) {
            // the client left
        }
    }

    /** The reply payload, or null to refuse the command. */
    private byte[] answer(int command, byte[] in, int[] cursor) {
        switch (command) {
            case 0x38: {
                LocalDateTime t = LocalDateTime.parse(data.localTime);
                return new byte[]{(byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                        (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond()};
            }
            case 0x39:
                data.localTime = LocalDateTime.of(2000 + in[0], in[1], in[2], in[3], in[4], in[5])
                        .format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                return new byte[0];
            case 0x46: return "ANVIZ-0001".getBytes(StandardCharsets.US_ASCII);
            case 0x48: return "A300-STANDIN".getBytes(StandardCharsets.US_ASCII);
            case 0x3C: {
                byte[] counts = new byte[18];
                put(counts, 0, data.users.size(), 3);
                put(counts, 12, data.events.size(), 3);
                return counts;
            }
            case 0x42:
            case 0x40: {
                boolean users = command == 0x42;
                if (in[0] == 1) cursor[0] = 0;
                int size = users ? 27 : 14, total = users ? data.users.size() : data.events.size();
                int count = Math.max(0, Math.min(in[1] & 0xFF, total - cursor[0]));
                byte[] out = new byte[1 + size * count];
                out[0] = (byte) count;
                for (int i = 0; i < count; i++, cursor[0]++) {
                    int o = 1 + size * i;
                    String[] row = users ? data.users.get(cursor[0]) : data.events.get(cursor[0]);
                    put(out, o, Long.parseLong(row[0]), 5);
                    if (users) {
                        byte[] name = row[1].getBytes(StandardCharsets.UTF_8);
                        System.arraycopy(name, 0, out, o + 11, Math.min(10, name.length));
                    } else {
                        put(out, o + 5, LocalDateTime.parse(row[1]).toEpochSecond(ZoneOffset.UTC) - EPOCH, 4);
                    }
                }
                return out;
            }
            case 0x73: {
                String id = String.valueOf(read(in, 1));
                String name = new String(in, 13, 20, StandardCharsets.UTF_16LE).replace("\0", "");
                data.users.removeIf(u -> u[0].equals(id));
                data.users.add(new String[]{id, name});
                return new byte[0];
            }
            case 0x4C: {
                String id = String.valueOf(read(in, 0));
                return data.users.removeIf(u -> u[0].equals(id)) ? new byte[0] : null;
            }
            case 0x5E:
                data.doorOpened++;
                return new byte[0];
            default:
                return null;
        }
    }

    private static void put(byte[] b, int o, long v, int length) {
        for (int i = 0; i < length; i++) b[o + i] = (byte) (v >>> (8 * (length - 1 - i)));
    }

    private static long read(byte[] b, int o) {
        long v = 0;
        for (int i = 0; i < 5; i++) v = v << 8 | (b[o + i] & 0xFF);
        return v;
    }

    static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }
}
