/*
 * Checks the ZK framing helpers: the 16-bit ones'-complement checksum, the little-endian reply
 * header parse, and attendance records decoded from 16-byte and 8-byte layouts.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ZkProtocolTest {
    @Test
    public void checksumFoldsCarryAndComplements() {
        byte[] connect = {(byte) 0xE8, 0x03, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
        // Little-endian words 0x03E8 + 0xFFFF = 0x103E7; folding the carry gives 0x03E8, whose
        // complement is 0xFC17.
        assertEquals(0xFC17, DeviceSession.checksum(connect));
        // An odd last byte is added on its own, so the sum is 1 and its complement is 0xFFFE.
        assertEquals(0xFFFF - 0x01, DeviceSession.checksum(new byte[] {0x01}));
    }

    @Test
    public void replyHeaderDecodesLittleEndianAndRejectsShortFrames() {
        byte[] reply = {(byte) 0xD0, 0x07, 0x34, 0x12, 0x05, 0x00, 0x02, 0x00, 'o', 'k', 0};
        // Length 10 takes the 8-byte header and the two data bytes, leaving the trailing 0 out of
        // data.
        DeviceSession.ZkPacket packet = PacketUtils.parsePacket(reply, 10);
        assertEquals(2000, packet.replyCode);
        assertEquals(0x1234, packet.command);
        assertEquals(5, packet.session);
        assertEquals(2, packet.replyId);
        assertArrayEquals(new byte[] {'o', 'k'}, packet.data);
        // Seven bytes cannot hold the header, and 12 runs past the 11-byte array; both give null.
        assertNull(PacketUtils.parsePacket(reply, 7));
        assertNull(PacketUtils.parsePacket(reply, 12));
    }

    @Test
    public void punchRecordsDecodeByTheStrideThatGivesAPlausibleDate() {
        // 2026-12-24 08:01:02 in the terminal's count of seconds (31-day months, 372-day years).
        int when = 867139262;
        byte[] sixteen = new byte[16];
        // Sixteen-byte layout: 32-bit user id at 0, time at 4, status byte at 8.
        DeviceSession.putU32(sixteen, 0, 1001);
        DeviceSession.putU32(sixteen, 4, when);
        sixteen[8] = 1;
        DeviceSession.AttendanceRecord punch = DeviceSession.parseAttendance(sixteen);
        assertEquals("1001", punch.userId);
        assertEquals("2026-12-24", punch.date);
        assertEquals("08:01:02", punch.time);
        assertEquals(1, punch.status);
        byte[] eight = new byte[8];
        // Eight-byte layout: 16-bit user id at 0 and the time at offset 3; fewer than 8 bytes give
        // null.
        DeviceSession.putU16(eight, 0, 7);
        DeviceSession.putU32(eight, 3, when);
        assertEquals("7", DeviceSession.parseAttendance(eight).userId);
        assertEquals("08:01:02", DeviceSession.parseAttendance(eight).time);
        assertNull(DeviceSession.parseAttendance(new byte[7]));
    }
}
