/*
 * Drives one biometric terminal over its binary command protocol, from opening a socket to parsing
 * user, attendance and fingerprint tables. Every command goes through sendCommand, which builds an
 * 8-byte header (command, checksum, session, reply id) plus payload, sends it over UDP or a
 * length-prefixed TCP stream, and returns the reply as a ZkPacket. A session must first pass
 * connect or connectWithFallback, which opens the transport and runs the CMD_CONNECT/CMD_AUTH
 * handshake that sets sessionId; later calls reuse that sessionId and the rolling replyId. Table
 * reads go through readTableWithRetry and then fixed-stride parsers, edits of existing users copy
 * the raw record read earlier and patch only chosen bytes, and most writes end with
 * CMD_REFRESHDATA. Several static fields (transport, preferredEncoding, encodingDetected,
 * consecutiveTimeouts) are shared by every instance in the process, while log collects a
 * per-session trace.
 */
package com.selrelio.zkreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.BiometricException;
import unnamed.ErrorCodes;
import unnamed.PlatformSupport;
import unnamed.ReentrancyGuard;

/**
 * The native ZKTeco executor.
 *
 * This session opens one device over either UDP or TCP, negotiates the
 * communication password when required, executes the command, and throws a
 * typed `unnamed.BiometricException` on any failure.
 * `connectWithFallback()` tries UDP first and falls back to TCP on the same port.
 */
public class DeviceSession {

  // ---- Protocol constants ----
  private static final int CMD_CONNECT = 1000;
  /**
   * Ends the device session; sent at the end of fetchDeviceInfo, unlockDoor, sendControl and
   * testConnection, and by disconnect.
   */
  private static final int CMD_EXIT = 1001;
  private static final int CMD_ENABLEDEVICE = 1002;   // 0x3EA
  private static final int CMD_DISABLEDEVICE = 1003;  // 0x3EB
  private static final int CMD_RESTART = 1004;        // 0x3EC
  private static final int CMD_POWEROFF = 1005;       // 0x3ED
  /**
   * Option writes carry key=value text as payload; sendOption sends it bare, writeOption adds a
   * zero terminator and a refresh.
   */
  private static final int CMD_OPTIONS_WRQ = 12;   // set a device option
  private static final int CMD_ATTLOG_RRQ = 13;    // read attendance records
  private static final int CMD_CLEAR_DATA = 14;    // destructive: clear all device data
  private static final int CMD_CLEAR_ATTLOG = 15;  // clear the attendance records
  /**
   * Option reads send the key as zero-terminated bytes; readStringOption keeps only the text after
   * the first '=' of the reply.
   */
  private static final int CMD_OPTIONS_RRQ = 11;   // read a device option
  private static final int CMD_GET_VERSION = 1100;
  /**
   * Sent only when CMD_CONNECT answers ACK_UNAUTH; its 4-byte payload comes from buildAuthPayload
   * using the session of that reply.
   */
  private static final int CMD_AUTH = 1102;
  private static final int CMD_UNLOCK = 31;        // trigger the door relay
  private static final int CMD_GET_TIME = 201;
  private static final int CMD_SET_TIME = 202;
  /**
   * The reply holds 20 little-endian 32-bit counters (80 bytes), either inline or as a
   * PREPARE_DATA stream; indexes 4, 6, 8, 15 and 16 are read as users, fingers, records, cards and
   * passwords.
   */
  private static final int CMD_GET_FREE_SIZES = 50;
  /**
   * Takes one complete raw user record as its payload; the methods here send only 28- or 72-byte
   * records with it.
   */
  private static final int CMD_USER_WRQ = 8;

  private static final int CMD_USERTEMP_RRQ = 9;    // user table read selector

  private static final int CMD_USERTEMP_WRQ = 10;   // one fingerprint template

  // Replies 1500/1501 under a table read are DATA TRANSFERS: the integer after
  // the header is the size of the table, and the table travels inside the
  // 1501 stream. See readTableWithRetry / readStreamedTable.
  private static final int CMD_DB_RRQ = 7;          // template list / binary
  private static final int CMD_PREPARE_DATA = 1500; // announces the table size
  private static final int CMD_DATA = 1501;         // one chunk of the table
  private static final int CMD_FREE_DATA = 1502;    // closes the stream
  // Buffered read: the table is prepared first, then served in chunks.
  private static final int CMD_PREPARE_BUFFER = 1503;
  /**
   * Its payload is a u32 offset then a u32 length into the buffer prepared by CMD_PREPARE_BUFFER;
   * see readBufferChunk.
   */
  private static final int CMD_READ_BUFFER = 1504;

  /**
   * Sent by refreshData after writes; a failure is only logged.
   */
  private static final int CMD_REFRESHDATA = 1013;
  /**
   * Shared zero-length payload for commands without arguments; buildPacket only copies from it, so
   * sharing one array is harmless.
   */
  public static final byte[] EMPTY_PAYLOAD = new byte[0];
  private static final int CMD_STARTENROLL = 61;    // begin enrollment on the device
  private static final int CMD_CANCELCAPTURE = 62;  // cancels the scan
  private static final int CMD_DELETE_USER = 18;    // delete by uid, 2 bytes
  private static final int CMD_DELETE_USERTEMP = 19; // delete one finger, 3 bytes
  /**
   * The 4-byte payload is a little-endian flag mask. Incoming frames whose reply code equals this
   * value are treated as events by runEnrollment and runCardEnroll.
   */
  private static final int CMD_REG_EVENT = 500;     // register event flags

  /**
   * testVoice sends the prompt index as a u32 payload.
   */
  private static final int CMD_TESTVOICE = 1017;    // voice-prompt indexes

  /**
   * isAckOk accepts ACK_OK and ACK_DATA, while setCommKey, clearAttendance, authenticate and
   * describeSettingChange test for ACK_OK (2000) alone.
   */
  private static final int ACK_OK = 2000;
  private static final int ACK_ERROR = 2001;
  private static final int ACK_DATA = 2002;
  /**
   * Reply to CMD_CONNECT when a communication key is needed; authenticate then takes the session
   * from that reply and sends CMD_AUTH.
   */
  private static final int ACK_UNAUTH = 2005;
  private static final int ACK_ERROR_DATA = 65531;
  private static final int ACK_ERROR_INIT = 65532;
  private static final int ACK_ERROR_CMD = 65533;
  private static final int ACK_UNKNOWN = 65535;

  // TCP framing: two magic words, then the u32 length of the ZK datagram.
  private static final int TRANSPORT_START_1 = 0x5050;
  private static final int TRANSPORT_START_2 = 0x7D82;

  /**
   * Decoding order for names when no preferred codec is known; decodeText keeps the earlier entry
   * on an equal score, and UTF-16LE is tried only for fields with many zero odd bytes.
   */
  public static final String[] candidateEncodings = {
    "UTF-8", "UTF-16LE", "GBK", "GB2312", "GB18030", "windows-1256", "ISO-8859-6"};
  /**
   * Candidate user record strides; chooseRecordSize scores only those that divide the reported
   * table size and keeps the earlier one on a tie.
   */
  public static final int[] recordSizes = {120, 72, 28};
  // Device encoding learned from ~Encoding / ~ZKEncoding / ~Language; tried
  // first when decoding names.
  public static String preferredEncoding = "";
  // UDP carries one ZK datagram per command. TCP wraps each datagram with a
  // transport header plus a u32 length instead. UDP is tried first; TCP remains
  // as an automatic fallback on the same port.
  public static boolean encodingDetected;            // probe once per process
  /**
   * Static and volatile: written by connectWithFallback after a successful handshake and read
   * through getTransport; empty until the first connect succeeds.
   */
  public static volatile String transport = "";

  // Handshake timeout used when a connect may be retried.
  public static int handshakeTimeoutMs = 9000;

  // Counts connects that ended in a timeout, reset by any other outcome.
  public static int consecutiveTimeouts;

  /**
   * Stride chosen by the last readUsers call, 0 when no table was parsed; ensureUserRecordSize
   * requires 72.
   */
  public int recordSize;

  /**
   * TCP socket and its streams; null on the UDP path and after closeSockets.
   */
  public Socket socket;

  public InputStream inputStream;

  public OutputStream outputStream;

  /**
   * Selects the transport for every send and receive; connectWithFallback sets it true before the
   * UDP try and false before the TCP try.
   */
  public boolean useUdp;

  /**
   * Datagram socket connected to the device, used while useUdp is true.
   */
  public DatagramSocket udpSocket;

  /**
   * Resolved device address, set by openUdp and needed by sendUdp and disconnect.
   */
  public InetAddress address;

  /**
   * Trace of every step of this session; the result objects from fetchDeviceInfo, unlockDoor and
   * sendControl point at this same list rather than a copy.
   */
  public final List<String> log = new ArrayList<>();

  /**
   * Codec used by writeEncodedString for names; readUsers replaces it with the codec that decoded
   * the most names and leaves it unchanged when none decoded.
   */
  public String charsetName = "UTF-8";

  /**
   * Session number from the CMD_CONNECT reply; reset to 0 before each handshake and written into
   * every outgoing header.
   */
  public int sessionId = 0;

  /**
   * Reply id of the last packet sent or received: buildPacket sends replyId + 1 and
   * receiveFrame/receiveUdp overwrite it with the device's value. From 65534 the first packet
   * carries 0.
   */
  public int replyId = 65534;

  /**
   * Name and number of the command in flight, used as the command label in transport exceptions.
   */
  public String lastCommand = "";

  /**
   * Set when a no_reply or bad_frame failure shows the device stopped answering; fetchDeviceInfo
   * then skips its remaining option reads.
   */
  public boolean offline = false;

  /**
   * Last TCP frame written, header included; the UDP path does not update it.
   */
  public byte[] lastFrame = new byte[0];

  /**
   * Fixed per instance. timeoutMs is the read timeout after the handshake and sets the per-try UDP
   * wait in sendUdp.
   */
  public final String host;

  public final int port;

  public final int timeoutMs;

  /**
   * Lets ZkPacket start with the shared empty array instead of allocating one per packet.
   */
  public static byte[] emptyPayload() {
    return EMPTY_PAYLOAD;
  }

  public static String getTransport() {
    return transport;
  }

  /**
   * Only stores the target; no socket opens until connect, connectWithFallback or ensureConnected.
   */
  public DeviceSession(String host, int port, int timeoutMs) {

    this.host = host;
    this.port = port;
    this.timeoutMs = timeoutMs;
  }

  // Logs raw wire bytes, capped at 64, for debugging parsing problems.
  public static String hexDump(byte[] b) {
    if (b == null) return "";
    StringBuilder sb = new StringBuilder();
    // A 100-byte array prints 64 space-separated hex pairs followed by " ... (100 bytes)"; null
    // prints nothing.
    final int max = 64;
    int n = Math.min(b.length, max);
    for (int i = 0; i < n; i++) {
      if (i > 0) sb.append(' ');
      sb.append(String.format(Locale.US, "%02X", b[i] & 0xFF));
    }
    if (b.length > max) sb.append(" ... (").append(b.length).append(" bytes)");
    return sb.toString();
  }

  // A connect packet is an 8-byte ZK frame with only the command field set.
  public static byte[] buildConnectPacket() {
    // Built without buildPacket, so it neither reads nor advances replyId; session is 0 and the
    // reply id slot holds 0xFFFF.
    byte[] pkt = new byte[8];
    putU16(pkt, 0, CMD_CONNECT);
    putU16(pkt, 2, 0);
    putU16(pkt, 4, 0);
    putU16(pkt, 6, 0xFFFF);
    // The checksum is computed while its own field is still zero, then written into that field;
    // for this packet it is 0xFC17.
    putU16(pkt, 2, checksum(pkt));
    return pkt;
  }

  /** Runs one option lookup and returns a display-safe value or a reason marker. */
  public String readOption(String key) throws BiometricException {
    // Goes through readStringOption, so a refusal or transport failure comes back as "-" rather
    // than an exception.
    return readStringOption(CMD_OPTIONS_RRQ, key, "CMD_OPTIONS_RRQ " + key);
  }

  /** Sends a command with an explicit payload and reports the reply bytes. */
  public ZkPacket probeCommand(int command, byte[] payload) throws BiometricException {
    // A null payload is sent as zero bytes.
    byte[] data = payload == null ? new byte[0] : payload;
    ZkPacket reply = sendCommand(command, data);
    // lastFrame shows the frame just sent only on TCP; under UDP it holds an earlier TCP frame or
    // nothing.
    log.add("PROBE sent " + data.length + " bytes · frame[" + lastFrame.length + "] "
        + hexDump(lastFrame));
    log.add("PROBE reply " + commandName(reply.replyCode)
        + " (0x" + String.format(Locale.US, "%04X", reply.replyCode) + ")"
        + " · data " + reply.data.length + " bytes"
        + (reply.data.length > 0 ? " · " + hexDump(reply.data) : ""));
    return reply;
  }

  /** Reads time and capacity data needed by the device-status screen. */
  public SyncPayload fetchDeviceInfo(int commKey) throws BiometricException {
    SyncPayload info = new SyncPayload();
    info.log = log;
    // elapsedMillis covers only opening the transport and the handshake.
    long started = System.currentTimeMillis();
    // connect allows one retry on timeout and falls back from UDP to TCP on the same port.
    connect(commKey);
    info.elapsedMillis = System.currentTimeMillis() - started;
    info.sessionId = sessionId;

    // The clock reading is the one mandatory step; any failure here propagates and nothing more is
    // sent.
    ZkPacket time = sendCommand(CMD_GET_TIME, EMPTY_PAYLOAD);
    if (!isAckOk(time.replyCode)) {
      log.add("CMD_GET_TIME (" + CMD_GET_TIME + ") -> " + commandName(time.replyCode));
      throw new BiometricException("cmd_error", "CMD_GET_TIME",
          time.replyCode, "get time returned " + time.replyCode);
    }
    if (time.data.length < 4) {
      throw new BiometricException("cmd_error", "CMD_GET_TIME", time.replyCode,
          "get time payload too short: " + time.data.length + " bytes");
    }
    // Masking keeps the value unsigned. Decoding uses 31-day months and 372-day years, the inverse
    // of toEpochSeconds: 777982830 gives 2024-03-15 10:20:30.
    long epoch = readU32(time.data, 0) & 0xFFFFFFFFL;
    info.hexTime = String.format(Locale.US, "0x%08X", epoch);
    int second = (int) (epoch % 60);
    epoch /= 60;
    int minute = (int) (epoch % 60);
    epoch /= 60;
    int hour = (int) (epoch % 24);
    epoch /= 24;
    int day = (int) (epoch % 31) + 1;
    epoch /= 31;
    int month = (int) (epoch % 12) + 1;
    epoch /= 12;
    int year = (int) epoch + 2000;

    info.time = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    info.date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    info.weekday = weekdayName(year, month, day);
    // Offset of the phone clock from the device clock, in whole seconds.
    Calendar deviceClock = Calendar.getInstance();
    deviceClock.clear();
    deviceClock.set(year, month - 1, day, hour, minute, second);
    info.offsetSeconds = Math.round((System.currentTimeMillis() - deviceClock.getTimeInMillis()) / 1000.0);
    info.timeValid = true;
    log.add("CMD_GET_TIME (" + CMD_GET_TIME + ") -> ACK_OK · " + info.date + " " + info.time);

    // Firmwares answer either inline or PREPARE_DATA/CMD_DATA. Capacity is
    // optional detail, so a failure here does not fail the whole read.
    try {
      // Any BiometricException from this block is logged, and a no_reply or bad_frame one marks
      // the session offline; counts then stay invalid.
      ZkPacket sizes = sendCommand(CMD_GET_FREE_SIZES, EMPTY_PAYLOAD);
      byte[] sb = null;
      // Inline form: an ACK carrying all 80 counter bytes.
      if (isAckOk(sizes.replyCode) && sizes.data.length >= 80) {
        sb = sizes.data;
      } else if (sizes.replyCode == CMD_PREPARE_DATA && sizes.data.length >= 4) {
        int total = (int) (readU32(sizes.data, 0) & 0xFFFFFFFFL);
        byte[] firstChunk = sizes.data.length > 8 ? tailBytes(sizes.data, 8) : new byte[0];
        log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") -> PREPARE_DATA · "
            + total + " bytes");
        sb = readDataFrames(total, firstChunk);
        // Releases the device buffer; its failure does not spoil counters already read.
        try {
          sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
        } catch (BiometricException ignored) {
        }
      }
      if (sb != null && sb.length >= 80) {
        // Twenty consecutive little-endian ints: bytes 16..19 become counters[4], the user count.
        int[] counters = new int[20];
        for (int i = 0; i < counters.length; i++) {
          counters[i] = readInt32(sb, i * 4);
        }
        info.userCount = counters[4];
        info.fingerCount = counters[6];
        info.recordCount = counters[8];
        info.cardCount = counters[15];
        info.passwordCount = counters[16];
        info.countsValid = true;
        log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") -> ACK_OK · "
            + sb.length + " bytes · users=" + info.userCount
            + " · fingers=" + info.fingerCount
            + " · records=" + info.recordCount);
      } else {
        log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") -> "
            + commandName(sizes.replyCode) + " · payload " + sizes.data.length + " bytes");
      }
    } catch (BiometricException free) {
      log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") failed: "
          + free.code + " " + free.getMessage());
      if ("no_reply".equals(free.code) || "bad_frame".equals(free.code)) {
        offline = true;
      }
    }

    // Each option read can set offline itself, so each one is guarded separately.
    if (!offline) {
      info.firmwareVersion = readStringOption(CMD_GET_VERSION, null, "CMD_GET_VERSION");
    }
    if (!offline) {
      info.serialNumber = readStringOption(CMD_OPTIONS_RRQ, "~SerialNumber",
          "CMD_OPTIONS_RRQ ~SerialNumber");
    }
    if (!offline) {
      info.platform = readStringOption(CMD_OPTIONS_RRQ, "~Platform",
          "CMD_OPTIONS_RRQ ~Platform");
    }

    // CMD_EXIT is best effort, and the sockets are not closed by this method.
    try {
      ZkPacket exit = sendCommand(CMD_EXIT, EMPTY_PAYLOAD);
      log.add("CMD_EXIT (" + CMD_EXIT + ") -> " + commandName(exit.replyCode));
    } catch (BiometricException exit) {
      log.add("CMD_EXIT (" + CMD_EXIT + ") failed: " + exit.getMessage());
    }
    return info;
  }


  // Role words for the privilege byte; unknown roles show their number.
  public static String privilegeName(int priv) {
    // The role comes from bits 1-3: 0x0E is role 7, and 0x0F is the same role with bit 0 set, so
    // it gets the suspended suffix.
    int role = privilegeLevel(priv);
    String name;
    if (role == 0) {
      name = "مستخدم عادي";
    } else if (role == 1) {
      name = "مسجّل";
    } else if (role == 3) {
      name = "مدير";
    } else if (role == 7) {
      name = "مدير عام";
    } else {
      name = "مستوى غير معروف (" + role + ")";
    }
    if ((priv & 0x01) != 0) {
      return name + " (موقوف)";
    }
    return name;
  }

  /** True for the admin roles (3 and 7). */
  public static boolean isAdminPrivilege(int priv) {
    // A disabled admin still counts: 0x07 is role 3 with bit 0 set.
    int role = privilegeLevel(priv);
    return role == 3 || role == 7;
  }

  public static String describeSettingChange(int setUserCode, String failure, String newLabel) {
    // Failure text wins over the code; otherwise only ACK_OK counts as success, so ACK_DATA is
    // reported as a rejection here.
    if (failure != null && failure.length() > 0) {
      return "التغيير متمش: " + failure;
    }
    if (setUserCode != ACK_OK) {
      return "الجهاز رفض تغيير الصلاحية · كود " + setUserCode + " ("
          + commandName(setUserCode) + ") — التغيير متمش، والقايمة زي ما هي";
    }
    return "الصلاحية اتغيرت على الجهاز: " + newLabel;
  }

  /** Compares only the role bits of two privilege bytes. */
  public static boolean samePrivilegeLevel(int left, int right) {
    return privilegeLevel(left) == privilegeLevel(right);
  }

  // Explains a failed privilege change, adding what a reread of the device shows.
  public static String describeFailedChange(String user, UserLookup lookup) {
    StringBuilder msg = new StringBuilder("تغيير الصلاحية فشل: ").append(user);
    // found with a null user means the reread worked and the uid is absent; found false means the
    // reread itself failed, and its error text is added when present.
    if (lookup != null && lookup.found) {
      if (lookup.user == null) {
        msg.append(" — وقرأت الجهاز تاني: المستخدم مش موجود عليه دلوقتي");
      } else {
        msg.append(" — اللي على الجهاز دلوقتي: ")
            .append(lookup.user.privilegeLabel())
            .append(" (").append(lookup.user.privilege & 0xFF).append(")");
      }
    } else {
      msg.append(" — وجرّبت أقرا المستخدم من الجهاز تاني ومعرفتش");
      if (lookup != null && lookup.error != null && lookup.error.length() > 0) {
        msg.append(" (").append(lookup.error).append(")");
      }
      msg.append("، فمش متأكد إيه اللي على الجهاز دلوقتي");
    }
    return msg.toString();
  }

  /** Describes one failed privilege write together with the reread state. */
  public static String describeFailedPrivilegeWrite(int privilege, String userWrite, UserLookup lookup) {
    // The requested privilege is shown both as role words and as its raw number.
    StringBuilder msg = new StringBuilder("محاولة تغيير لـ ")
        .append(privilegeName(privilege)).append(" (").append(privilege).append(") فشلت: ")
        .append(userWrite);
    if (lookup != null && lookup.found) {
      if (lookup.user == null) {
        msg.append(" · المستخدم مش موجود على الجهاز");
      } else {
        msg.append(" · اللي على الجهاز دلوقتي: ")
            .append(lookup.user.privilegeLabel())
            .append(" (").append(lookup.user.privilege & 0xFF).append(")");
      }
    } else {
      msg.append(" · معرفتش أقرا الجهاز تاني، الحالة على الجهاز غير معروفة");
    }
    return msg.toString();
  }

  /** Explains why a restore failed; empty when the readback matches the target. */
  public static String describeRestoreResult(int restoreCode, UserLookup reread, UserRecord target) {
    // Checks run in order and the first mismatch is returned: reply code, reread success,
    // presence, whole privilege byte, then the raw field diff. An empty string means every check
    // passed.
    if (restoreCode != ACK_OK) {
      return "الاسترجاع فشل — راجع الجهاز (الجهاز رد كود "
          + restoreCode + " (" + commandName(restoreCode) + "))";
    }
    if (reread == null || !reread.found) {
      String base = "الاسترجاع فشل — راجع الجهاز (الجهاز رد ACK_OK بس معرفتش أقرا السجل تاني";
      String err = reread == null ? null : reread.error;
      return base + (err != null && err.length() > 0 ? ": " + reread.error : "") + ")";
    }
    UserRecord readback = reread.user;
    if (readback == null) {
      return "الاسترجاع فشل — راجع الجهاز (السجل مش موجود على الجهاز بعد الاسترجاع)";
    }
    if ((readback.privilege & 0xFF) != (target.privilege & 0xFF)) {
      return "الاسترجاع فشل — راجع الجهاز (السجل لسه " + privilegeName(reread.user.privilege)
          + " (" + (reread.user.privilege & 0xFF) + "))";
    }
    // Compares raw bytes per field, so differences outside the fields listed in describeRecordDiff
    // are not reported.
    String diff = describeRecordDiff(target.raw, readback.raw);
    if (diff.length() > 0) {
      return "الاسترجاع فشل — راجع الجهاز (لسه مختلف: " + diff + ")";
    }
    return "";
  }

  /** Compares the immediate readback against the exact user intention. */
  public static String describeUserDifference(UserRecord before, UserRecord readback,
                                              String id, String name, String password, long card) {
    if (readback == null) {
      return "المستخدم مش موجود على الجهاز بعد الكتابة";
    }
    StringBuilder diff = new StringBuilder();
    // Names compare after trimming, and a null on either side counts as empty.
    String wantedName = name == null ? "" : name.trim();
    String deviceName = readback.name == null ? "" : readback.name.trim();
    if (!wantedName.equals(deviceName)) {
      diff.append("الاسم على الجهاز «").append(deviceName).append("» مش «")
          .append(wantedName).append("» · ");
    }
    // User ids compare exactly, with no trimming.
    if (!id.equals(readback.userId)) {
      diff.append("رقم المستخدم على الجهاز ").append(readback.userId)
          .append(" مش ").append(id).append(" · ");
    }
    // Cards compare as unsigned 32-bit values, so only the low 32 bits of card take part.
    if ((card & 0xFFFFFFFFL) != (readback.cardNumber & 0xFFFFFFFFL)) {
      diff.append("الكارت على الجهاز ").append(readback.cardNumber & 0xFFFFFFFFL)
          .append(" مش ").append((card & 0xFFFFFFFFL)).append(" · ");
    }
    // With a new password, success needs readback.hasFinger (true when any password byte is
    // non-zero) and an equal string; without one, any change against the earlier record is
    // flagged.
    if (password != null) {
      if (!readback.hasFinger || !password.equals(readback.password)) {
        diff.append("الرمز اللي على الجهاز مش اللي اتكتب · ");
      }
    } else if (before != null) {
      boolean fingerChanged = readback.hasFinger != before.hasFinger;
      boolean passwordChanged = readback.password == null
          ? before.password != null
          : !readback.password.equals(before.password);
      if (fingerChanged || passwordChanged) {
        diff.append("الرمز اتغير وهو المفروض يفضل زي ما هو · ");
      }
    }
    // Privilege is checked only when an earlier record exists, and the whole byte is compared,
    // disabled bit included.
    if (before != null && (readback.privilege & 0xFF) != (before.privilege & 0xFF)) {
      diff.append("الصلاحية اتغيرت من ").append(privilegeName(before.privilege))
          .append(" لـ ").append(privilegeName(readback.privilege)).append(" · ");
    }
    String result = diff.toString();
    // Strips the trailing separators left by the appends above.
    while (result.endsWith("· ")) {
      result = result.substring(0, result.length() - 2);
    }
    return result.trim();
  }

  /** Reads the device counters: users, records, cards and passwords. */
  public int[] readUserCounts() throws BiometricException {
    byte[] counters = null;
    // Three ways to get the 80 counter bytes: an inline ACK, a PREPARE_DATA stream, or, failing
    // both, any reply that carries at least 80 bytes.
    ZkPacket sizes = sendCommand(CMD_GET_FREE_SIZES, EMPTY_PAYLOAD);
    if (isAckOk(sizes.replyCode) && sizes.data.length >= 80) {
      counters = sizes.data;
    } else if (sizes.replyCode == CMD_PREPARE_DATA && sizes.data.length >= 4) {
      int total = (int) (readU32(sizes.data, 0) & 0xFFFFFFFFL);
      byte[] firstChunk = sizes.data.length > 8 ? tailBytes(sizes.data, 8) : new byte[0];
      counters = readDataFrames(total, firstChunk);
      try {
        sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
      } catch (BiometricException ignored) {
      }
    }
    if (counters == null || counters.length < 80) {
      if (sizes.data.length >= 80) {
        log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") -> "
            + commandName(sizes.replyCode) + " (" + sizes.replyCode + ") · "
            + sizes.data.length + " bytes · read as counters");
        counters = sizes.data;
      }
    }
    // Unlike fetchDeviceInfo, where counts are optional, unreadable counters fail this call.
    if (counters == null || counters.length < 80) {
      throw new BiometricException("cmd_error", "CMD_GET_FREE_SIZES",
          sizes.replyCode, "counters unreadable (" + sizes.data.length + " bytes)");
    }
    int[] values = new int[20];
    for (int i = 0; i < values.length; i++) {
      values[i] = readInt32(counters, i * 4);
    }
    log.add("CMD_GET_FREE_SIZES (" + CMD_GET_FREE_SIZES + ") -> ACK_OK · users="
        + values[4] + " · records=" + values[8]);
    // Returned order: users, records, cards, passwords (counters 4, 8, 15, 16).
    return new int[]{values[4], values[8], values[15], values[16]};
  }

  public final boolean isTransportError(BiometricException e) {
    // These six codes mean the link failed rather than the device refusing a payload shape;
    // readTableWithRetry rethrows them at once because another shape cannot help.
    return "no_reply".equals(e.code) || "bad_frame".equals(e.code)
        || "closed".equals(e.code) || "tcp_failed".equals(e.code)
        || "tcp_timeout".equals(e.code) || "send_failed".equals(e.code);
  }

  /** Retries the known table-selector shapes without recycling transport errors. */
  public final byte[] readTableWithRetry(int command, int selector) throws BiometricException {
    List<String> causes = new ArrayList<>();
    // Shapes tried in order: selector as u32 little-endian, as one byte, empty, and eight zero
    // bytes; for selector 5 the first two are 05 00 00 00 and 05.
    byte[] idPayload = new byte[4];
    putU32(idPayload, 0, selector);
    byte[][] attempts = {
        idPayload,
        new byte[]{(byte) selector},
        new byte[0],
        new byte[8]
    };
    for (int attempt = 0; attempt < attempts.length; attempt++) {
      try {
        // The first shape that yields table bytes wins; later shapes are not sent.
        return readTableOnce(command, attempts[attempt]);
      } catch (BiometricException e) {
        if (isTransportError(e)) {
          throw e;
        }
        causes.add(e.getMessage());
        log.add("read attempt " + (attempt + 1) + "/" + attempts.length + " for "
            + commandName(command) + " with a " + attempts[attempt].length
            + " byte payload: " + e.getMessage());
      }
    }
    // Fifth and last try: the buffered prepare/read exchange; its failure ends the call with every
    // collected cause joined into one message.
    try {
      return readBufferedTable(command, selector);
    } catch (BiometricException e) {
      causes.add(e.getMessage());
      log.add("read attempt 5/5 buffered: " + e.getMessage());
      StringBuilder sb = new StringBuilder("كل طرق قراءة الجدول فشلت");
      for (String cause : causes) {
        sb.append(" · ").append(cause);
      }
      // The reply code carried is the buffered attempt's.
      throw new BiometricException("cmd_error", commandName(command), e.attempts, sb.toString());
    }
  }

  /**
   * One data-table request. A rejection keeps the device code, and the raw
   * reply goes to the log.
   */
  public final byte[] readTableOnce(int command, byte[] payload) throws BiometricException {
    // Three replies are accepted, checked in order: PREPARE_DATA with a size, a direct CMD_DATA
    // stream, or an ACK carrying more than 4 bytes inline.
    ZkPacket reply = sendCommand(command, payload);
    String summary = commandName(command) + " (payload " + payload.length
        + " bytes) -> " + commandName(reply.replyCode) + " (" + reply.replyCode
        + ") · data " + reply.data.length + " bytes";
    log.add(summary);
    if (reply.replyCode == CMD_PREPARE_DATA && reply.data.length >= 4) {
      // Bytes after offset 8 seed the buffer, and readDataFrames stops once the announced total is
      // held.
      int total = (int) (readU32(reply.data, 0) & 0xFFFFFFFFL);
      byte[] firstChunk = reply.data.length > 8 ? tailBytes(reply.data, 8) : new byte[0];
      log.add(commandName(command) + " -> PREPARE_DATA · " + total + " bytes");
      byte[] data = readDataFrames(total, firstChunk);
      try {
        sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
      } catch (BiometricException ignored) {
      }
      return data;
    }
    // A small table answers with DATA frames directly, without a prepare.
    if (reply.replyCode == CMD_DATA) {
      return readStreamedTable(reply, command);
    }
    // An ACK with more than 4 bytes carries the table inline.
    if (isAckOk(reply.replyCode) && reply.data.length > 4) {
      log.add(commandName(command) + " -> " + commandName(reply.replyCode)
          + " · " + reply.data.length + " bytes inline");
      return reply.data;
    }
    // The exception keeps the device reply code and names CMD_DATA as expected; because its code
    // is cmd_error, readTableWithRetry goes on to the next shape.
    throw new BiometricException("cmd_error", commandName(command),
        reply.replyCode, CMD_DATA, summary
        + " · المتوقع CMD_DATA (1501) أو PREPARE_DATA (1500) أو ACK_OK ببيانات");
  }

  /** Fallback for firmware that prepares the table in a separate buffer. */
  public final byte[] readBufferedTable(int command, int selector) throws BiometricException {
    // Prepare payload, 11 bytes: 0x01, the table command as u16, the selector as u32, then a zero
    // u32.
    byte[] prepare = new byte[11];
    prepare[0] = 0x01;
    putU16(prepare, 1, command);
    putU32(prepare, 3, selector);
    putU32(prepare, 7, 0);
    ZkPacket prepared = sendCommand(CMD_PREPARE_BUFFER, prepare);
    String summary = "CMD_PREPARE_BUFFER (" + CMD_PREPARE_BUFFER + ") -> "
        + commandName(prepared.replyCode) + " (" + prepared.replyCode
        + ") · data " + prepared.data.length + " bytes";
    log.add(summary);
    long size;
    // A reply that streams CMD_DATA at once is collected directly, without the chunked reads.
    if (prepared.replyCode == CMD_DATA) {
      return readStreamedTable(prepared, command);
    }
    if (!isAckOk(prepared.replyCode)) {
      throw new BiometricException("cmd_error", "CMD_PREPARE_BUFFER",
          prepared.replyCode, 2000, summary
          + " · المتوقع ACK_OK (2000) ببيانات أو CMD_DATA (1501)");
    }
    if (prepared.data.length < 4) {
      throw new BiometricException("cmd_error", "CMD_PREPARE_BUFFER",
          prepared.replyCode, 2000, summary
          + " · ACK_OK ببيانات أقصر من 4 بايت، مفيش طول بلوك يتقري");
    }
    // One status byte may precede the u32 size when the reply is long enough
    // to carry it.
    size = (prepared.data.length >= 5
        ? readU32(prepared.data, 1) : readU32(prepared.data, 0)) & 0xFFFFFFFFL;
    log.add("CMD_PREPARE_BUFFER (" + CMD_PREPARE_BUFFER + ") -> ACK_OK · blob "
        + size + " bytes");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Chunks are at most 0xFFC0 (65472) bytes: a 100000-byte table is requested as 65472 then
    // 34528.
    final int CHUNK = 0xFFC0;
    int offset = 0;
    while (offset < size) {
      int want = (int) Math.min(CHUNK, size - offset);
      byte[] part = readBufferChunk(offset, want);
      out.write(part, 0, part.length);
      offset += want;
    }
    try {
      sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
    } catch (BiometricException ignored) {
    }
    log.add("blob read complete: " + out.size() + " bytes");
    return out.toByteArray();
  }

  /** Reads one bounded chunk from a prepared buffer. */
  public final byte[] readBufferChunk(int offset, int want) throws BiometricException {
    // Payload is the u32 offset then the u32 length, both little-endian.
    byte[] args = new byte[8];
    putU32(args, 0, offset);
    putU32(args, 4, want);
    ZkPacket r = sendCommand(CMD_READ_BUFFER, args);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Only CMD_DATA frames add bytes; collection ends at the requested length or at an ACK, and an
    // ACK reply to the request itself yields an empty chunk.
    if (r.replyCode == CMD_DATA) {
      out.write(r.data, 0, r.data.length);
      while (out.size() < want) {
        ZkPacket f = receiveFrame();
        if (f.replyCode == CMD_DATA) {
          out.write(f.data, 0, f.data.length);
        } else if (isAckOk(f.replyCode)) {
          break;
        } else {
          throw new BiometricException("bad_frame", "CMD_READ_BUFFER", f.replyCode,
              "unexpected frame while reading a chunk");
        }
      }
    } else if (!isAckOk(r.replyCode)) {
      throw new BiometricException("cmd_error", "CMD_READ_BUFFER", r.replyCode,
          "chunk read refused");
    }
    return out.toByteArray();
  }

  /**
   * Collects a multi-frame table: first packet already in hand, the rest
   * arrive one by one until the terminating ACK. Any other frame is an
   * error. The hard cap is a sanity bound against a misframed stream.
   */
  public final byte[] readStreamedTable(ZkPacket first, int command) throws BiometricException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The first packet's data is already table content, so it is kept before reading more.
    out.write(first.data, 0, first.data.length);
    int frames = 1;
    while (true) {
      ZkPacket r = receiveFrame();
      if (r.replyCode == CMD_DATA) {
        out.write(r.data, 0, r.data.length);
        frames++;
        // The 8 MiB cap is checked after each appended frame.
        if (out.size() > 8 * 1024 * 1024) {
          throw new BiometricException("bad_frame", commandName(command),
              -1, "table larger than " + (8 * 1024 * 1024) + " bytes");
        }
        continue;
      }
      if (isAckOk(r.replyCode)) {
        break;
      }
      throw new BiometricException("bad_frame", commandName(command), r.replyCode,
          "unexpected frame inside the table stream");
    }
    log.add(commandName(command) + " -> CMD_DATA stream · " + frames
        + " frames · " + out.size() + " bytes");
    // CMD_FREE_DATA follows the terminating ACK; its failure is only logged.
    try {
      ZkPacket rel = sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
      log.add("CMD_FREE_DATA (" + CMD_FREE_DATA + ") -> " + commandName(rel.replyCode));
    } catch (BiometricException e) {
      log.add("CMD_FREE_DATA (" + CMD_FREE_DATA + ") failed: " + e.getMessage());
    }
    return out.toByteArray();
  }

  /**
   * Decodes one zero-terminated text field, trying the known code pages and
   * keeping the best-scoring result. Records the raw bytes, the chosen codec
   * and whether the result is a guess on the given user.
   */
  public static String decodeText(byte[] data, int offset, int length, UserRecord user) {
    // The field ends at its first zero byte or after length bytes, clipped to the array end: 41 6C
    // 69 00 yields the 3 bytes of "Ali".
    int end = Math.min(offset + length, data.length);
    int stop = offset;
    while (stop < end && data[stop] != 0) {
      stop++;
    }
    int textLength = Math.max(0, stop - offset);
    byte[] text = new byte[textLength];
    if (textLength > 0) {
      System.arraycopy(data, offset, text, 0, textLength);
    }
    // rawHex holds the bytes before the zero and is set even for an empty field.
    user.rawHex = compactHex(text);
    if (textLength == 0) {
      return "";
    }
    // A field of only '?' bytes is kept verbatim as ASCII and flagged literal; hasCustomName then
    // treats it as no name.
    boolean onlyQuestionMarks = true;
    for (int i = 0; i < textLength; i++) {
      if (text[i] != '?') {
        onlyQuestionMarks = false;
        break;
      }
    }
    if (onlyQuestionMarks) {
      user.asciiLiteral = true;
      user.encoding = "literal";
      return new String(text, Charset.forName("US-ASCII"));
    }
    // Many zero odd bytes suggest UTF-16LE text.
    int zeroOddBytes = 0;
    for (int i = 1; i < length; i += 2) {
      int at = offset + i;
      if (at >= end) {
        break;
      }
      if (data[at] == 0) {
        zeroOddBytes++;
      }
    }
    boolean looksUtf16 = length >= 4 && zeroOddBytes >= length / 4;
    String[] order = candidateEncodings;
    // The preferred codec moves to the front and the rest keep their order; a preferred name not
    // in the list would push out the last entry.
    if (preferredEncoding.length() > 0) {
      order = new String[candidateEncodings.length];
      order[0] = preferredEncoding;
      int next = 1;
      for (String candidate : candidateEncodings) {
        if (!candidate.equals(preferredEncoding) && next < order.length) {
          order[next] = candidate;
          next++;
        }
      }
    }
    int bestScore = Integer.MIN_VALUE;
    String best = "";
    String bestCharset = "";
    for (String charset : order) {
      if (charset == null) {
        continue;
      }
      byte[] candidateBytes;
      if ("UTF-16LE".equals(charset)) {
        if (!looksUtf16) {
          continue;
        }
        // UTF-16LE reads whole 2-byte units up to the first 00 00 unit, independent of the
        // single-byte zero cut above.
        int units;
        for (units = 0; units + 1 < length; units += 2) {
          int low = offset + units;
          int high = low + 1;
          if (high >= end || data[low] == 0 && data[high] == 0) {
            break;
          }
        }
        int size = Math.max(0, Math.min(units, end - offset));
        candidateBytes = new byte[size];
        System.arraycopy(data, offset, candidateBytes, 0, size);
        if (size == 0) {
          continue;
        }
      } else {
        candidateBytes = text;
      }
      String decoded;
      try {
        // UTF-8 uses a strict decoder, so malformed bytes drop it from the race; the other codecs
        // replace bad bytes with U+FFFD, which scoring punishes.
        if ("UTF-8".equals(charset)) {
          CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
          CodingErrorAction action = CodingErrorAction.REPORT;
          decoded = decoder.onMalformedInput(action).onUnmappableCharacter(action)
              .decode(ByteBuffer.wrap(candidateBytes)).toString();
        } else {
          decoded = new String(candidateBytes, charset);
        }
      } catch (Exception e) {
        continue;
      }
      String trimmed = decoded.trim();
      if (trimmed.length() != 0) {
        int score = scoreDecodedText(trimmed);
        // Strictly greater, so the earlier codec keeps a tie.
        if (score > bestScore) {
          best = trimmed;
          bestScore = score;
          bestCharset = charset;
        }
      }
    }
    // No codec produced non-blank text: the name is empty and the encoding is "?".
    if (best.length() == 0) {
      user.encodingGuessed = true;
      user.encoding = "?";
      return "";
    }
    // A winning score of 0 or less keeps the text but marks it guessed, which hides it from
    // hasCustomName.
    if (bestScore <= 0) {
      user.encodingGuessed = true;
    }
    user.encoding = bestCharset;
    return best;
  }

  /** Scores decoded text: letters, digits and Arabic/CJK up, noise down. */
  public static int scoreDecodedText(String text) {
    // Per char: Arabic or CJK +4, other letter or digit +3, space +1, '?' -2, other printable -1,
    // control or U+FFFD -6; if '?' makes up more than half the text, 6 more is taken off. "Ali"
    // scores 9, "???" scores -12.
    int questionMarks = 0;
    int score = 0;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch != '\ufffd' && ch >= ' ') {
        if (ch == '?') {
          questionMarks++;
          score -= 2;
        } else if (ch >= '\u0600' && ch <= '\u06ff' || ch >= '\u4e00' && ch <= '\u9fff') {
          score += 4;
        } else if (Character.isLetterOrDigit(ch)) {
          score += 3;
        } else if (ch == ' ') {
          score++;
        } else {
          score--;
        }
      } else {
        score -= 6;
      }
    }
    return questionMarks * 2 > text.length() ? score - 6 : score;
  }

  /** Hex string without separators. */
  public static String compactHex(byte[] data) {
    // Two upper-case hex digits per byte with no separators: {0x41, 0x00} gives "4100".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
    }
    return sb.toString();
  }

  /**
   * Picks the user record size. Alignment scoring: for each candidate size
   * that divides the table, walk the records and count how many carry a
   * plausible id and name at that size's fields; the real layout keeps
   * scoring, a shifted one collapses to noise within a few rows.
   */
  public final int chooseRecordSize(byte[] blob, long size, int expected) {
    // size is the table length from the blob's first u32; a 720-byte table is scored at 120 and
    // 72, since 28 does not divide it.
    StringBuilder scores = new StringBuilder();
    int best = 0;
    int bestScore = Integer.MIN_VALUE;
    for (int candidate : recordSizes) {
      if (size % candidate != 0) {
        continue;
      }
      int s = scoreRecordLayout(blob, candidate);
      scores.append(candidate).append('=').append(s).append(' ');
      if (s > bestScore) {
        bestScore = s;
        best = candidate;
      }
    }
    // Without a scored candidate the divisibility checks fall through to size / expected: 1000
    // bytes for 10 users gives 100, and a non-positive expected gives 0.
    if (best == 0) {
      if (size % 72 == 0) {
        best = 72;
      } else if (size % 28 == 0) {
        best = 28;
      } else if (size % 120 == 0) {
        best = 120;
      } else {
        best = expected > 0 ? (int) (size / expected) : 0;
      }
    }
    log.add("users: layout scores " + scores.toString().trim() + " -> " + best);
    return best;
  }

  /** Scores up to 24 records for a plausible uid/id/name at this size. */
  public static int scoreRecordLayout(byte[] blob, int size) {
    // Rows start after the 4-byte size prefix and at most 24 are scored. A row gains 3 for an
    // all-digit id of 1-12 chars, 1 for another printable id, loses 3 otherwise, then gains 1 for
    // a uid in 1..59999 and 2 for a non-empty name.
    int score = 0;
    int rows = 0;
    for (int offset = 4; offset + size <= blob.length && rows < 24; offset += size, rows++) {
      int uid = readU16(blob, offset);
      String userId;
      String name;
      // A throwaway record takes decodeText's side effects so no real user is touched.
      DeviceSession.UserRecord probe = new DeviceSession.UserRecord();
      if (size == 28) {
        // Field offsets per stride match readUsers: 28-byte ids are a u32 at 24, 120-byte ids text
        // at 96, 72-byte ids text at 48.
        userId = String.valueOf(readU32(blob, offset + 24));
        name = decodeText(blob, offset + 8, 8, probe);
      } else if (size == 120) {
        userId = readCString(blob, offset + 96, 24);
        name = decodeText(blob, offset + 35, 24, probe);
      } else {
        userId = readCString(blob, offset + 48, 24);
        name = decodeText(blob, offset + 11, 24, probe);
      }
      String trimmedId = userId == null ? "" : userId.trim();
      if (trimmedId.length() > 0 && trimmedId.length() <= 12) {
        boolean digitsOnly = true;
        for (int i = 0; i < trimmedId.length(); i++) {
          if (!Character.isDigit(trimmedId.charAt(i))) {
            digitsOnly = false;
            break;
          }
        }
        if (digitsOnly) {
          score += 3;
        } else {
          score += isPrintable(trimmedId) ? 1 : -3;
        }
      } else {
        score -= 3;
      }
      score += uid > 0 && uid < 60000 ? 1 : 0;
      score += name != null && name.length() > 0 ? 2 : 0;
    }
    return score;
  }

  /**
   * Only chars below 0x20 fail; an empty string passes.
   */
  public static boolean isPrintable(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) < 0x20) {
        return false;
      }
    }
    return true;
  }

  /** Notes in the log that the first user rows are not printed there. */
  public final void logTruncatedUsers(byte[] blob, int size, int count) {
    // Logs only a row count, never user bytes.
    if (size <= 0 || count <= 0) {
      return;
    }
    // Capped by the whole records the blob holds: 220 bytes at 72 per row hold 3 rows after the
    // 4-byte prefix.
    int rows = Math.min(count, blob.length > 4 ? (blob.length - 4) / size : 0);
    log.add("users: أول " + rows + " سجل (" + size + "B) مااتطبعوش في السجل — دي بيانات مستخدمين");
  }

  /** Learns the device's character set once, before any name is parsed. */
  public final void detectEncoding() {
    // Keys are tried in order and the first reply encodingFromName recognises wins; a "-" reply or
    // an unknown name moves on to the next key.
    if (encodingDetected) {
      return;
    }
    encodingDetected = true;
    String[] keys = {"~Encoding", "~ZKEncoding", "~Language"};
    for (String key : keys) {
      try {
        String reply = readOption(key);
        log.add("encoding " + key + " -> «" + reply + "»");
        String name = encodingFromName(reply);
        if (name.length() > 0) {
          preferredEncoding = name;
          log.add("encoding: using " + name + " first");
          break;
        }
      } catch (BiometricException e) {
        log.add("encoding " + key + " -> " + e.code);
      }
    }
  }

  /**
   * Maps whatever a device reports for its character set onto a supported
   * codec; an unknown name answers empty.
   */
  public static String encodingFromName(String raw) {
    // Case-insensitive substring checks in the order shown, so "GB2312" and "Chinese" both map to
    // GBK; every non-empty answer is one of candidateEncodings.
    String name = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
    if (name.length() == 0) {
      return "";
    }
    if (name.contains("utf-8") || name.contains("utf8")) {
      return "UTF-8";
    }
    if (name.contains("gbk") || name.contains("gb2312")
        || name.contains("gb18030") || name.contains("chinese")
        || name.contains("简体")) {
      return "GBK";
    }
    if (name.contains("1256") || name.contains("arabic")
        || name.contains("عرب")) {
      return "windows-1256";
    }
    if (name.contains("8859-6") || name.contains("88596")) {
      return "ISO-8859-6";
    }
    if (name.contains("utf-16") || name.contains("utf16")) {
      return "UTF-16LE";
    }
    return "";
  }

  /** Reads users and remembers both the byte size and decoded names parsed. */
  public List<UserRecord> readUsers(int expectedUsers) throws BiometricException {
    java.util.List<UserRecord> users = new java.util.ArrayList<UserRecord>();
    // Zero expected users returns at once without a device read; otherwise the table is read, the
    // stride chosen, the codec probed once, and every whole record parsed at that stride.
    int bestTally = 0;
    this.recordSize = 0;
    if (expectedUsers <= 0) {
      log.add("users: device reports 0 users");
      return users;
    }
    // Selector 5 returns the user table; its first u32 is the byte size of the records that
    // follow.
    byte[] payload = readTableWithRetry(CMD_USERTEMP_RRQ, 5);
    // Fewer than 8 bytes cannot hold the size prefix plus any record, so an empty list comes back.
    if (payload == null || payload.length < 8) {
      log.add("users: empty blob (" + (payload == null ? 0 : payload.length)
          + " bytes)");
      return users;
    }
    long size = readU32(payload, 0) & 0xFFFFFFFFL;
    int perUser = chooseRecordSize(payload, size, expectedUsers);
    log.add("users: " + size + " record bytes · " + expectedUsers + " users · "
        + perUser + " bytes each");
    logTruncatedUsers(payload, perUser, 3);
    // The probe runs at most once per process; the parse below uses its result through
    // preferredEncoding.
    detectEncoding();
    if (perUser <= 0) {
      // A zero stride has no users to read and cannot advance the cursor:
      // without the check the loop below spins forever.
      this.log.add("users: record size unusable, nothing parsed");
      return users;
    }
    this.recordSize = perUser;
    int offset = 4;
    // Records start at offset 4 after the size prefix; a trailing partial record is ignored.
    while (offset + perUser <= payload.length) {
      DeviceSession.UserRecord user = new DeviceSession.UserRecord();
      // 28-byte layout: uid u16 at 0, privilege at 2, password 5 bytes at 3, name 8 at 8, card u32
      // at 16, group byte at 21, numeric user id u32 at 24.
      if (perUser == 28) {
        user.uid = DeviceSession.readU16(payload, offset);
        user.privilege = payload[offset + 2] & 0xFF;
        user.password = DeviceSession.readCString(payload, offset + 3, 5);
        user.name = DeviceSession.decodeText(payload, offset + 8, 8, user);
        user.cardNumber = DeviceSession.readU32(payload, offset + 16);
        user.group = String.valueOf(payload[offset + 21] & 0xFF);
        user.userId = String.valueOf(DeviceSession.readU32(payload, offset + 24));
      } else if (perUser == 120) {
        // 120-byte layout: the name is two 24-byte halves at 35 and 59 joined by a space, and no
        // group is read; the second decodeText call's rawHex and encoding are the ones kept.
        user.uid = DeviceSession.readU16(payload, offset);
        user.privilege = payload[offset + 2] & 0xFF;
        user.password = DeviceSession.readCString(payload, offset + 3, 8);
        user.name = (DeviceSession.decodeText(payload, offset + 35, 24, user)
            + " " + DeviceSession.decodeText(payload, offset + 59, 24, user)).trim();
        user.cardNumber = DeviceSession.readU32(payload, offset + 83);
        user.userId = DeviceSession.readCString(payload, offset + 96, 24);
      } else {
        // Any other stride uses the 72-byte layout: password 8 at 3, name 24 at 11, card at 35,
        // group 7 at 40, text id 24 at 48.
        user.uid = DeviceSession.readU16(payload, offset);
        user.privilege = payload[offset + 2] & 0xFF;
        user.password = DeviceSession.readCString(payload, offset + 3, 8);
        user.name = DeviceSession.decodeText(payload, offset + 11, 24, user);
        user.cardNumber = DeviceSession.readU32(payload, offset + 35);
        user.group = DeviceSession.readCString(payload, offset + 40, 7);
        user.userId = DeviceSession.readCString(payload, offset + 48, 24);
      }
      // A verbatim copy of the record; writeUserRecord, changePrivilege and setUserPrivilege edit
      // a copy of it so bytes not decoded here survive a write.
      user.raw = new byte[perUser];
      System.arraycopy(payload, offset, user.raw, 0, perUser);
      // hasFinger is set when any byte of the password field is non-zero.
      user.hasFinger = hasNonZeroRange(payload, offset + 3, perUser == 28 ? 5 : 8);
      // An empty id falls back to the uid as text.
      if (user.userId.length() == 0) {
        user.userId = String.valueOf(user.uid);
      }
      users.add(user);
      offset += perUser;
    }
    // The table's name charset is the codec that decoded the most names.
    java.util.Map<String, Integer> tallies = new java.util.HashMap<String, Integer>();
    // Literal and "?" results are left out of the vote.
    for (DeviceSession.UserRecord user : users) {
      if (user.encoding == null || user.encoding.length() == 0
          || "literal".equals(user.encoding) || "?".equals(user.encoding)) {
        continue;
      }
      Integer value = tallies.get(user.encoding);
      tallies.put(user.encoding, (value == null ? 0 : value) + 1);
    }
    for (java.util.Map.Entry<String, Integer> entry : tallies.entrySet()) {
      // Strictly greater, so on a tie the first codec in the map's iteration order is kept.
      if (entry.getValue() > bestTally) {
        bestTally = entry.getValue();
        this.charsetName = entry.getKey();
      }
    }
    log.add("users parsed: " + users.size() + " · name charset " + this.charsetName
        + " (" + bestTally + " من " + users.size() + ")");
    return users;
  }

  /** Reads the raw attendance blob size without parsing records. */
  public int getAttendanceSize() throws BiometricException {
    // Returns the whole blob length, 4-byte size prefix included, and 0 for a null blob.
    byte[] blob = readTableWithRetry(CMD_ATTLOG_RRQ, 0);
    if (blob == null) {
      return 0;
    }
    return blob.length;
  }

  /**
   * Reads attendance records (CMD_ATTLOG_RRQ). The record size is the table
   * size divided by the record count the device reports.
   */
  public List<AttendanceRecord> readAttendance(int expectedRecords)
      throws BiometricException {
    List<AttendanceRecord> records = new ArrayList<>();
    if (expectedRecords <= 0) {
      log.add("attendance: device reports 0 records");
      return records;
    }
    byte[] payload = readTableWithRetry(CMD_ATTLOG_RRQ, 0);
    if (payload == null || payload.length < 8) {
      log.add("attendance: empty blob");
      return records;
    }
    long size = readU32(payload, 0) & 0xFFFFFFFFL;
    // Stride is reported bytes over record count: 400 bytes for 10 records gives 40, which takes
    // the last branch; a stride of 0 parses nothing.
    int perRecord = (int) (size / expectedRecords);
    log.add("attendance: " + size + " record bytes · " + expectedRecords
        + " records · " + perRecord + " bytes each");
    int offset = 4;
    while (offset + perRecord <= payload.length && perRecord > 0) {
      DeviceSession.AttendanceRecord record = new DeviceSession.AttendanceRecord();
      int verificationTime;
      // 8-byte layout: uid at 0, status at 2, time u32 at 3, mode at 7; the id is the uid.
      if (perRecord == 8) {
        record.uid = DeviceSession.readU16(payload, offset);
        record.status = payload[offset + 2] & 0xFF;
        verificationTime = DeviceSession.readU32(payload, offset + 3);
        record.verifyMode = payload[offset + 7] & 0xFF;
        record.userId = String.valueOf(record.uid);
      } else if (perRecord == 16) {
        record.userId = String.valueOf(DeviceSession.readU32(payload, offset));
        verificationTime = DeviceSession.readU32(payload, offset + 4);
        record.status = payload[offset + 8] & 0xFF;
        record.verifyMode = payload[offset + 9] & 0xFF;
      } else {
        // Any other stride: uid at 0, text id 24 bytes at 2, status at 26, time at 27, mode at 31.
        record.uid = DeviceSession.readU16(payload, offset);
        record.userId = DeviceSession.readCString(payload, offset + 2, 24);
        record.status = payload[offset + 26] & 0xFF;
        verificationTime = DeviceSession.readU32(payload, offset + 27);
        record.verifyMode = payload[offset + 31] & 0xFF;
      }
      fillAttendanceTimes(verificationTime, record);
      records.add(record);
      offset += perRecord;
    }
    log.add("attendance parsed: " + records.size());
    return records;
  }

  /** Decodes the ZK epoch and writes every display representation in one place. */
  public static void fillAttendanceTimes(int rawTime, AttendanceRecord record) {
    // epochSeconds keeps the unsigned packed value, not Unix seconds; date and time come from the
    // same 31-day and 372-day split as fetchDeviceInfo.
    long verificationTime = rawTime & 0xFFFFFFFFL;
    record.epochSeconds = verificationTime;
    record.hexTime = String.format(Locale.US, "0x%08X", verificationTime);

    long remaining = verificationTime;
    int second = (int) (remaining % 60);
    remaining /= 60;
    int minute = (int) (remaining % 60);
    remaining /= 60;
    int hour = (int) (remaining % 24);
    remaining /= 24;
    int day = (int) (remaining % 31) + 1;
    remaining /= 31;
    int month = (int) (remaining % 12) + 1;
    remaining /= 12;
    int year = (int) remaining + 2000;

    record.date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    record.time = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    record.weekday = weekdayName(year, month, day);
  }

  /**
   * Lists the fields that differ between a directly written raw record and
   * the readback. Ranges follow the 28-, 72- and 120-byte records decoded by
   * this class.
   */
  public static String describeRecordDiff(byte[] sent, byte[] read) {
    // A null record, then a length mismatch, are reported before any field compare.
    if (sent == null || read == null) {
      return "سجل مش موجود";
    }
    if (sent.length != read.length) {
      return "طول السجل (" + sent.length + " مقابل " + read.length + ")";
    }
    int pwOff = 3;
    int pwLen;
    int nameOff;
    int nameLen;
    int cardOff;
    int uidOff;
    int uidLen;
    // The 120-byte name range spans 48 bytes to cover both 24-byte halves that readUsers joins.
    if (sent.length == 28) {
      pwLen = 5; nameOff = 8; nameLen = 8; cardOff = 16; uidOff = 24; uidLen = 4;
    } else if (sent.length == 120) {
      pwLen = 8; nameOff = 35; nameLen = 48; cardOff = 83; uidOff = 96; uidLen = 24;
    } else {
      pwLen = 8; nameOff = 11; nameLen = 24; cardOff = 35; uidOff = 48; uidLen = 24;
    }
    StringBuilder diff = new StringBuilder();
    if (rangeDiffers(sent, read, pwOff, pwLen)) diff.append("الرمز ");
    if (rangeDiffers(sent, read, nameOff, nameLen)) diff.append("الاسم ");
    if (rangeDiffers(sent, read, cardOff, 4)) diff.append("الكارت ");
    if (rangeDiffers(sent, read, uidOff, uidLen)) diff.append("رقم المستخدم ");
    if (sent.length == 72 && rangeDiffers(sent, read, 40, 7)) diff.append("المجموعة ");
    if (sent.length == 28 && rangeDiffers(sent, read, 21, 1)) diff.append("المجموعة ");
    // Only bit 0 of byte 2 is compared here; describeRestoreResult checks the whole privilege byte
    // first.
    if ((sent[2] & 0x01) != (read[2] & 0x01)) diff.append("فلاج التعطيل ");
    return diff.toString().trim();
  }

  public static boolean rangeDiffers(byte[] sent, byte[] read, int offset, int length) {
    // Stops at the shorter array, so a range past either end counts as equal.
    for (int i = offset; i < offset + length && i < sent.length && i < read.length; i++) {
      if (sent[i] != read[i]) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasNonZeroRange(byte[] data, int offset, int length) {
    // Bytes past the array end count as zero.
    for (int i = offset; i < offset + length && i < data.length; i++) {
      if (data[i] != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes only the privilege byte of a raw device record, keeping its
   * disabled flag (bit 0).
   */
  public int setUserPrivilege(UserRecord user, int newLevel) throws BiometricException {
    // Any raw record of at least 3 bytes is accepted, unlike changePrivilege which takes only 28
    // or 72.
    if (user == null || user.raw == null || user.raw.length < 3) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          "سجل المستخدم الخام مش موجود في الذاكرة، ومش هبعت سجل مبني من الشاشة");
    }
    byte[] raw = user.raw;
    byte[] data = new byte[raw.length];
    System.arraycopy(raw, 0, data, 0, data.length);
    int old = data[2] & 0xFF;
    // mergePrivilege keeps the current disabled bit: old 0x01 with a request of 0x06 is sent as
    // 0x07.
    data[2] = (byte) mergePrivilege(old, newLevel);
    ZkPacket reply = sendCommand(CMD_USER_WRQ, data);
    log.add("CMD_USER_WRQ (" + CMD_USER_WRQ + ") · raw " + data.length
        + " bytes · uid=" + user.uid + " · privilege " + old + " -> "
        + (data[2] & 0xFF) + (old == (data[2] & 0xFF) ? " (مفيش تغيير)" : "")
        + " · اتغير بايت واحد بس (offset 2) -> "
        + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    // The refresh follows whatever the reply code was.
    refreshData();
    return reply.replyCode;
  }

  /** Finds one user by device uid using the same table parser as the screen. */
  public UserRecord findUser(int uid) throws BiometricException {
    // Reads the counters, then the whole user table, on every call; null when no record has that
    // uid.
    for (UserRecord user : readUsers(readUserCounts()[0])) {
      if (user.uid == uid) {
        return user;
      }
    }
    return null;
  }

  /** Holds one post-write device lookup. A transport failure is not "absent". */
  public static class UserLookup {
    /**
     * found true with a null user means the device read worked and the uid is absent; found false
     * means the read failed and error says why.
     */
    public boolean found;
    public UserRecord user;
    public String error;
  }

  /** Reads the device once after a write and separates truth from doubt. */
  public UserLookup lookupUser(int uid) {
    // Any exception, not only BiometricException, counts as a failed reread; its message, or its
    // class name when it has none, goes to error.
    UserLookup lookup = new UserLookup();
    try {
      lookup.user = findUser(uid);
      lookup.found = true;
    } catch (Exception e) {
      lookup.found = false;
      lookup.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
    return lookup;
  }

  /**
   * Writes user edits into the raw record read from the device: password,
   * name, card and user id. Only 28- and 72-byte records are edited.
   */
  public int writeUserRecord(UserRecord user, String newUserId, String name, String password,
                             long cardNumber) throws BiometricException {
    if (user == null || user.raw == null) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          "سجل المستخدم الخام مش موجود في الذاكرة، ومش هبعت سجل مبني من الشاشة");
    }
    int size = user.raw.length;
    if (size != 28 && size != 72) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          "سجل المستخدم على الجهاز " + size + " بايت، والتطبيق مبيعرفش يعدّل الشكل ده بايت ببايت. مفيش أي حاجة اتكتبت على الجهاز.");
    }
    // The 28-byte record stores the id as a number, so it is parsed up front and nothing is sent
    // when it is not an int.
    if (size == 28) {
      try {
        Integer.parseInt(newUserId.trim());
      } catch (Exception e) {
        throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
            "السجل 28 بايت بيخزّن رقم المستخدم كأرقام بس، و«" + newUserId
            + "» مش رقم. مفيش أي حاجة اتكتبت على الجهاز.");
      }
    }
    // Never write a record built from the screen: bytes this app does not
    // decode are carried over unchanged.
    byte[] record = new byte[size];
    System.arraycopy(user.raw, 0, record, 0, record.length);
    // A null password leaves the stored password bytes as read.
    if (password != null) {
      if (size == 28) {
        writeUtf8String(record, 3, password, 5);
      } else {
        writeUtf8String(record, 3, password, 8);
      }
    }
    // 28-byte: name 8 bytes at 8, card u32 at 16, id u32 at 24. 72-byte: name 24 at 11, card at
    // 35, id text 24 at 48. Uid, privilege and group bytes stay as read.
    if (size == 28) {
      writeEncodedString(record, 8, name, 8);
      // The card long is cut to its low 32 bits.
      putU32(record, 16, (int) cardNumber);
      putU32(record, 24, Integer.parseInt(newUserId.trim()));
    } else {
      writeEncodedString(record, 11, name, 24);
      putU32(record, 35, (int) cardNumber);
      writeUtf8String(record, 48, newUserId, 24);
    }
    ZkPacket reply = sendCommand(CMD_USER_WRQ, record);
    log.add("CMD_USER_WRQ (" + CMD_USER_WRQ + ") · raw " + record.length
        + " bytes · uid=" + user.uid + " · الصلاحية زي ما هي ("
        + (record[2] & 0xFF) + ") -> "
        + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    refreshData();
    return reply.replyCode;
  }

  /**
   * Sends one complete 72-byte user record, after checking that the device
   * itself uses 72-byte records.
   */
  public int createUserRecord(int uid, String id, String name, int role, String password,
                              int cardValue, String group) throws BiometricException {
    // Reads the device's user table and throws unless its stride is 72, so nothing is sent to a
    // device using another size.
    ensureUserRecordSize();
    byte[] record = new byte[72];
    putU16(record, 0, uid);
    // flag | (role << 1) in one byte at offset 2.
    record[2] = (byte) role;
    writeUtf8String(record, 3, password, 8);
    writeEncodedString(record, 11, name, 24);
    putU32(record, 35, cardValue);
    writeUtf8String(record, 40, group, 7);
    writeUtf8String(record, 48, id, 24);
    ZkPacket reply = sendCommand(CMD_USER_WRQ, record);
    log.add("CMD_USER_WRQ (" + CMD_USER_WRQ + ") · uid=" + uid
        + " · id=" + id + " · name=" + name
        + " -> " + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    refreshData();
    return reply.replyCode;
  }

  /**
   * Replaces the privilege byte in the raw record already read from the
   * device, then writes that complete record back (CMD_USER_WRQ), so every
   * other byte stays as it was.
   */
  public int changePrivilege(UserRecord user, int newPrivilege) throws BiometricException {
    if (user == null || user.raw == null || user.raw.length < 3) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          "سجل المستخدم الخام مش مقروء، فمفيش تغيير صلاحية اتكتب. العملية اتوقفت.");
    }
    int size = user.raw.length;
    if (size != 28 && size != 72) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          "سجل المستخدم على الجهاز " + size + " بايت، والتطبيق مبيعرفش يعدّل الشكل ده. مفيش أي حاجة اتكتبت.");
    }
    byte[] record = new byte[size];
    System.arraycopy(user.raw, 0, record, 0, record.length);
    int oldPriv = record[2] & 0xFF;
    // Unlike setUserPrivilege, the byte is replaced outright, so the disabled bit is whatever
    // newPrivilege carries.
    record[2] = (byte) newPrivilege;
    ZkPacket reply = sendCommand(CMD_USER_WRQ, record);
    log.add("CMD_USER_WRQ (" + CMD_USER_WRQ + ") · raw " + record.length
        + " bytes · uid=" + user.uid + " · الصلاحية " + oldPriv + " -> "
        + newPrivilege + " -> " + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    refreshData();
    return reply.replyCode;
  }

  /** Compatibility helper for callers that still add one complete user. */
  public int addUser(int uid, String id, String name, int role, String password,
                     int cardValue, String group) throws BiometricException {
    return createUserRecord(uid, id, name, role, password, cardValue, group);
  }

  public final void ensureUserRecordSize() throws BiometricException {
    int[] counts = readUserCounts();
    int size = 0;
    // A device reporting no users leaves size 0 and fails too, because the stride cannot be
    // confirmed from an empty table.
    if (counts[0] > 0) {
      readUsers(counts[0]);
      size = recordSize;
    }
    if (counts[0] <= 0 || size != 72) {
      throw new BiometricException("cmd_error", "CMD_USER_WRQ", -1, 2000,
          size == 0
              ? "مقدرتش أقرا قايمة المستخدمين من الجهاز عشان أتأكد إنه بيستخدم سجلات 72 بايت — مفيش أي حاجة اتكتبت على الجهاز."
              : "الجهاز بيرجّع سجلات " + size + " بايت، والكتابة بتبعت سجل 72 بايت — مفيش أي حاجة اتكتبت على الجهاز. استخدم كارت الموظف (بيعدّل السجل زي ما هو) بدل الكتابة الكاملة.");
    }
  }

  /** Checks a reread user table for a uid. */
  public static boolean containsUid(List<UserRecord> users, int uid) {
    // A null list holds no uid.
    if (users == null) {
      return false;
    }
    for (UserRecord user : users) {
      if (user.uid == uid) {
        return true;
      }
    }
    return false;
  }

  /** Deletes one finger template (uid + finger index). */
  public int deleteUserTemplate(int commKey, int uid, int fingerIndex) throws BiometricException {
    // Opens a fresh connection first; the payload is uid u16 then the finger index byte.
    connect(commKey);

    byte[] payload = new byte[3];
    putU16(payload, 0, uid);
    payload[2] = (byte) fingerIndex;
    ZkPacket ack = sendCommand(CMD_DELETE_USERTEMP, payload);
    log.add("CMD_DELETE_USERTEMP (" + CMD_DELETE_USERTEMP + ") · uid=" + uid + " · fid=" + fingerIndex + " -> " + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    refreshData();
    return ack.replyCode;
  }

  /** Writes a template blob: uid, finger index, u32 length, then the template. */
  public int writeUserTemplate(int commKey, int pin, int fingerIndex, byte[] template,
                               boolean asHex) throws BiometricException {
    // The connection opens before the template is checked. Payload: u16 uid, finger byte, u32 body
    // length, body; with asHex a 500-byte template goes out as 1000 bytes after the 7-byte head.
    connect(commKey);
    if (template == null || template.length == 0) {
      throw new BiometricException("cmd_error", "CMD_USERTEMP_WRQ", -1,
          "مفيش قالب يتكتب");
    }
    byte[] body = asHex ? hexEncode(template) : template;
    byte[] payload = new byte[7 + body.length];
    putU16(payload, 0, pin);
    payload[2] = (byte) fingerIndex;
    putU32(payload, 3, body.length);
    System.arraycopy(body, 0, payload, 7, body.length);
    ZkPacket ack = sendCommand(CMD_USERTEMP_WRQ, payload);
    log.add("CMD_USERTEMP_WRQ (" + CMD_USERTEMP_WRQ + ") · uid=" + pin + " · fid=" + fingerIndex
        + " · " + body.length + " bytes (" + (asHex ? "hex" : "raw") + ") -> "
        + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    refreshData();
    return ack.replyCode;
  }

  /**
   * Each byte becomes two lower-case ASCII hex digits: 0xAB gives 'a', 'b'.
   */
  public static byte[] hexEncode(byte[] raw) {
    char[] hexChars = "0123456789abcdef".toCharArray();
    byte[] out = new byte[raw.length * 2];
    for (int i = 0; i < raw.length; i++) {
      out[i * 2] = (byte) hexChars[(raw[i] >> 4) & 0x0F];
      out[i * 2 + 1] = (byte) hexChars[raw[i] & 0x0F];
    }
    return out;
  }

  /** Reads the template table (CMD_DB_RRQ, table 2) and parses it. */
  public List readTemplateList() throws BiometricException {
    byte[] payload = readTableWithRetry(CMD_DB_RRQ, 2);
    // Parsing is handed to FingerprintTemplates with the blob as read, size prefix included.
    return FingerprintTemplates.parseTemplates(payload);
  }

  /** Deletes one user by uid. */
  public int deleteUser(int uid) throws BiometricException {
    // Uses the current session; no connect happens here.
    byte[] payload = new byte[2];
    putU16(payload, 0, uid);
    ZkPacket ack = sendCommand(CMD_DELETE_USER, payload);
    log.add("CMD_DELETE_USER (" + CMD_DELETE_USER + ") · uid=" + uid + " -> " + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    refreshData();
    return ack.replyCode;
  }

  /** Sets the communication key, trying "CommKey" and then "Comm Key". */
  public int setCommKey(int commKey) throws BiometricException {
    // The second key spelling is tried only when the first reply is not exactly 2000; its code is
    // returned as is.
    ZkPacket reply = sendOption("CommKey", String.valueOf(commKey));
    log.add("CMD_OPTIONS_WRQ (" + CMD_OPTIONS_WRQ + ") · CommKey="
        + commKey + " -> " + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    if (reply.replyCode == 2000) {
      return reply.replyCode;
    }
    reply = sendOption("Comm Key", String.valueOf(commKey));
    log.add("CMD_OPTIONS_WRQ (" + CMD_OPTIONS_WRQ + ") · Comm Key="
        + commKey + " -> " + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    return reply.replyCode;
  }

  /** Sends CMD_OPTIONS_WRQ with a key=value payload. */
  public final ZkPacket sendOption(String key, String value) throws BiometricException {
    // No zero terminator is appended and no refresh follows, unlike writeOption.
    byte[] payload;
    try {
      payload = (key + "=" + value).getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      payload = (key + "=" + value).getBytes();
    }
    return sendCommand(CMD_OPTIONS_WRQ, payload);
  }

  /** Sets the device time from a raw device time value. */
  public int setDeviceTime(long epochSeconds) throws BiometricException {
    // Expects the packed value from toEpochSeconds; only its low 32 bits are sent.
    byte[] payload = new byte[4];
    putU32(payload, 0, (int) epochSeconds);
    ZkPacket ack = sendCommand(CMD_SET_TIME, payload);
    log.add("CMD_SET_TIME (" + CMD_SET_TIME + ") · "
        + String.format(Locale.US, "0x%08X", epochSeconds) + " -> "
        + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    return ack.replyCode;
  }

  public final void refreshData() {
    // Failures are only logged, so the outcome of the preceding write never depends on the
    // refresh.
    try {
      ZkPacket reply = sendCommand(CMD_REFRESHDATA, EMPTY_PAYLOAD);
      log.add("CMD_REFRESHDATA (" + CMD_REFRESHDATA + ") -> " + commandName(reply.replyCode));
    } catch (BiometricException e) {
      log.add("CMD_REFRESHDATA (" + CMD_REFRESHDATA + ") failed: " + e.getMessage());
    }
  }

  /**
   * Packs a date and time into the device's 32-bit time value.
   */
  public static long toEpochSeconds(int y, int m, int d, int h, int mm, int s) {
    // Packs with 372-day years and 31-day months, keeping only the last two year digits:
    // 2024-03-15 10:20:30 gives (24*372 + 2*31 + 14)*86400 + 37230 = 777982830.
    return ((long) ((y % 100) * 372) + (m - 1) * 31L + d - 1) * 86400L
        + ((long) h * 60 + mm) * 60 + s;
  }

  // ---- Writers ----

  public final void writeEncodedString(byte[] target, int offset, String value, int size) {
    // Uses charsetName when it can encode the whole value, else UTF-8, else the platform default
    // after any exception; at most size bytes are copied.
    byte[] bytes;
    try {
      Charset charset = Charset.forName(charsetName);
      if (charset.newEncoder().canEncode(value)) {
        bytes = value.getBytes(charset);
      } else {
        bytes = value.getBytes("UTF-8");
      }
    } catch (Exception e) {
      bytes = value.getBytes();
    }
    System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, size));
    // remaining bytes already zero from `new byte[]`
  }

  /**
   * At most size UTF-8 bytes are copied, with no terminator added.
   */
  public static void writeUtf8String(byte[] target, int offset, String value, int size) {
    byte[] bytes;
    try {
      bytes = value.getBytes("UTF-8");
    } catch (Exception e) {
      bytes = value.getBytes();
    }
    System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, size));
    // remaining bytes already zero from `new byte[]`
  }

  // ---- Decoders / utilities ----

  /** Reads a zero-terminated UTF-8 field of at most length bytes, trimmed. */
  public static String readCString(byte[] data, int offset, int length) {
    // Bytes 31 32 33 00 41 with length 5 give "123"; the result is trimmed.
    int end = Math.min(length + offset, data.length);
    int stop = offset;
    while (stop < end && data[stop] != 0) {
      stop++;
    }
    try {
      return new String(data, offset, stop - offset, "UTF-8").trim();
    } catch (Exception e) {
      return new String(data, offset, stop - offset).trim();
    }
  }

  public static byte[] tailBytes(byte[] source, int fromIndex) {
    // fromIndex must not exceed the length; callers here use it only when the array is longer than
    // 8.
    byte[] out = new byte[source.length - fromIndex];
    System.arraycopy(source, fromIndex, out, 0, out.length);
    return out;
  }

  /** UID -> finger counts from the template table. */
  public Map<Integer, Integer> getFingerCounts() throws BiometricException {
    // Template records vary in length: u16 record size, u16 uid, finger byte, valid byte; the
    // cursor jumps by the size field. The walk stops at a zero size, with fewer than 6 bytes left,
    // or once the declared total is used up.
    Map<Integer, Integer> counts = new LinkedHashMap<>();
    byte[] blob = readTableWithRetry(CMD_DB_RRQ, 2);
    if (blob == null || blob.length < 8) {
      this.log.add("templates: empty blob (" + (blob == null ? 0 : blob.length) + " bytes)");
      throw new BiometricException("cmd_error", "CMD_DB_RRQ", -1,
          CMD_DATA, "الجهاز رد على قراءة جدول البصمات بـ"
          + (blob == null ? 0 : blob.length) + " بايت بس، فمفيش عدد بصمات يتقرا");
    }
    long blobSize = (long) (DeviceSession.readU32(blob, 0) & 0xFFFFFFFFL);
    int offset = 4;
    long remaining = blobSize;
    int parsed = 0;
    while (offset + 6 <= blob.length && remaining > 0) {
      int tsize = DeviceSession.readU16(blob, offset);
      int uid = DeviceSession.readU16(blob, offset + 2);
      // valid is read signed, so any non-zero byte counts.
      int valid = blob[offset + 5];
      if (tsize <= 0) {
        break;
      }
      if (valid != 0) {
        Integer current = counts.get(uid);
        counts.put(uid, current == null ? 1 : current + 1);
      }
      offset += tsize;
      remaining -= tsize;
      ++parsed;
    }
    this.log.add("templates: " + parsed + " records · " + counts.size() + " users with a finger");
    return counts;
  }

  /** Reads uid -> [fid...] from the fingerprint table. */
  public Map<Integer, List<Integer>> readTemplateMap() throws BiometricException {
    // Same walk as getFingerCounts, but collects distinct finger indexes per uid in first-seen
    // order.
    Map<Integer, List<Integer>> map = new LinkedHashMap<>();
    byte[] blob = readTableWithRetry(CMD_DB_RRQ, 2);
    if (blob == null || blob.length < 8) {
      throw new BiometricException("cmd_error", "CMD_DB_RRQ", -1,
          CMD_DATA, "الجهاز رد على قراءة جدول البصمات بـ"
          + (blob == null ? 0 : blob.length) + " بايت بس، فمفيش بصمات تتعرض");
    }
    long blobSize = (long) (DeviceSession.readU32(blob, 0) & 0xFFFFFFFFL);
    int offset = 4;
    long remaining = blobSize;
    int parsed = 0;
    while (offset + 6 <= blob.length && remaining > 0) {
      int tsize = DeviceSession.readU16(blob, offset);
      int uid = DeviceSession.readU16(blob, offset + 2);
      int fid = blob[offset + 4] & 0xFF;
      int valid = blob[offset + 5];
      if (tsize <= 0) {
        break;
      }
      if (valid != 0) {
        List<Integer> fids = map.get(uid);
        if (fids == null) {
          fids = new ArrayList<Integer>();
          map.put(uid, fids);
        }
        // A repeated finger index for the same uid is kept once.
        if (!fids.contains(fid)) {
          fids.add(fid);
        }
      }
      offset += tsize;
      remaining -= tsize;
      ++parsed;
    }
    this.log.add("templates: " + parsed + " records · " + map.size() + " users with a finger");
    return map;
  }

  /** The raw template table blob. */
  public byte[] getTemplateBlob() throws BiometricException {
    // Returned as read, 4-byte size prefix included.
    return readTableWithRetry(CMD_DB_RRQ, 2);
  }

  /** Fingerprint count for a single uid (0 when unknown, -1 when unreadable). */
  public int countFingers(int uid) {
    // -1 means the table could not be read; 0 means it was read but holds no valid template for
    // that uid.
    try {
      Integer c = this.getFingerCounts().get(uid);
      if (c == null) {
        return 0;
      }
      return c;
    } catch (BiometricException e) {
      return -1;
    }
  }

  // ---- Transport ----

  public final void sendAck() throws BiometricException {
    // Always TCP-framed on outputStream; it carries ACK_OK, the current session and reply id
    // 0xFFFE, and leaves replyId unchanged.
    byte[] reply = new byte[8];
    putU16(reply, 0, ACK_OK);
    putU16(reply, 2, 0);
    putU16(reply, 4, sessionId & 0xFFFF);
    putU16(reply, 6, 0xFFFE);
    putU16(reply, 2, checksum(reply));
    byte[] pkt = new byte[16];
    putU16(pkt, 0, TRANSPORT_START_1);
    putU16(pkt, 2, TRANSPORT_START_2);
    putU32(pkt, 4, reply.length);
    System.arraycopy(reply, 0, pkt, 8, reply.length);
    try {
      outputStream.write(pkt);
      outputStream.flush();
    } catch (IOException e) {
      throw new BiometricException("send_failed", "CMD_ACK_OK", -1,
          "ack failed: " + e);
    }
  }

  /**
   * Reads one frame with an explicit timeout. Returns null when nothing
   * arrives in time - unlike receiveFrame(), a quiet device is not an
   * error here.
   */
  public final ZkPacket readFrame(int timeoutMs) {
    // Under UDP any receive failure, timeout included, gives null.
    if (useUdp) {
      try {
        return receiveUdp(timeoutMs);
      } catch (BiometricException timedOut) {
        return null;
      }
    }
    if (socket == null) {
      return null;
    }
    try {
      // The socket timeout is swapped for this call's value and restored in the finally block.
      socket.setSoTimeout(timeoutMs);
      byte[] start = new byte[8];
      int got = 0;
      while (got < 8) {
        int read;
        try {
          read = inputStream.read(start, got, 8 - got);
        } catch (SocketTimeoutException quiet) {
          return null;
        }
        if (read < 0) {
          return null;
        }
        got += read;
      }
      // Wrong start words or a length outside 8..4 MiB give null, not an exception; unlike
      // receiveFrame, replyId is not updated here.
      if (readU16(start, 0) != TRANSPORT_START_1
          || readU16(start, 2) != TRANSPORT_START_2) {
        return null;
      }
      long payloadLength = readU32(start, 4) & 0xFFFFFFFFL;
      if (payloadLength < 8 || payloadLength > 4 * 1024 * 1024) {
        return null;
      }
      byte[] data = new byte[(int) payloadLength];
      int payloadGot = 0;
      while (payloadGot < data.length) {
        int read;
        try {
          read = inputStream.read(data, payloadGot, data.length - payloadGot);
        } catch (SocketTimeoutException quiet) {
          return null;
        }
        if (read < 0) {
          return null;
        }
        payloadGot += read;
      }
      ZkPacket frame = new ZkPacket();
      frame.replyCode = readU16(data, 0);
      frame.command = readU16(data, 2);
      frame.session = readU16(data, 4);
      frame.replyId = readU16(data, 6);
      frame.data = new byte[data.length - 8];
      System.arraycopy(data, 8, frame.data, 0, frame.data.length);
      return frame;
    } catch (IOException e) {
      return null;
    } finally {
      // Back to the session's own timeout.
      try {
        if (socket != null) {
          socket.setSoTimeout(this.timeoutMs);
        }
      } catch (IOException ignored) {
      }
    }
  }

  /** Registers event flags; a failure is only logged. */
  public final void registerEvents(int flags) {
    // Failure is logged, not thrown, so setting up or clearing event flags never aborts an
    // enrollment.
    byte[] args = new byte[4];
    putU32(args, 0, flags);
    try {
      ZkPacket ack = sendCommand(CMD_REG_EVENT, args);
      log.add("CMD_REG_EVENT (" + CMD_REG_EVENT + ") · flags 0x"
          + String.format(Locale.US, "%08X", flags)
          + " -> " + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    } catch (BiometricException e) {
      log.add("CMD_REG_EVENT (" + CMD_REG_EVENT + ") · flags 0x"
          + String.format(Locale.US, "%08X", flags) + " failed: " + e.getMessage());
    }
  }

  /**
   * onEvent gets one text line per event frame, onValue the non-zero numbers of an event when
   * retryCount is 0, and isCancelled is polled once per wait loop.
   */
  public interface EnrollListener {

    void onEvent(String info);

    void onValue(long value);

    boolean isCancelled();
  }

  public int startEnroll(String uid, int fid, EnrollListener listener)
      throws BiometricException {
    // Uses retry count 1, so onValue is never called through this entry.
    return runEnrollment(uid, fid, 1, listener);
  }

  /** Runs finger enrollment and reports the device events to the listener. */
  public int runEnrollment(String uid, int fid, int retryCount,
                           EnrollListener listener) throws BiometricException {
    // Cancels any capture in progress, then subscribes to events before starting.
    ZkPacket _pre = sendCommand(CMD_CANCELCAPTURE, EMPTY_PAYLOAD);
    log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") -> " + commandName(_pre.replyCode));
    registerEvents(0x000B);
    // Payload: user id as UTF-8 in 24 bytes, finger index, retry count.
    byte[] payload = new byte[26];
    writeUtf8String(payload, 0, uid, 24);

    payload[24] = (byte) fid;
    payload[25] = (byte) retryCount;
    ZkPacket ack = sendCommand(CMD_STARTENROLL, payload);
    log.add("CMD_STARTENROLL (" + CMD_STARTENROLL + ") · user=" + uid
        + " · temp=" + fid
        + " -> " + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    if (!isAckOk(ack.replyCode)) {
      return ack.replyCode;
    }
    int events = 0;
    // Waits up to 90 s in 700 ms polls; stops early on cancel, or after 4 s of quiet once an event
    // has arrived.
    long deadline = System.currentTimeMillis() + 90_000L;
    long lastEventMs = 0;
    while (System.currentTimeMillis() < deadline
        && (listener == null || !listener.isCancelled())) {
      ZkPacket frame = readFrame(700);
      if (frame == null) {
        // Stop after a short quiet window once anything has arrived; a fully
        // silent device holds the dialog open until its 90 s cap.
        if (events > 0 && System.currentTimeMillis() - lastEventMs > 4000) {
          break;
        }
        continue;
      }
      lastEventMs = System.currentTimeMillis();
      if (frame.replyCode == CMD_REG_EVENT) {
        ++events;
        try {
          // Each event is acknowledged before it is described; a failed ack is only logged.
          sendAck();
        } catch (BiometricException e) {
          log.add("ack of event #" + events + " failed: " + e.getMessage());
        }
        String summary = describeEventBytes(frame.data);
        log.add("CMD_REG_EVENT (" + CMD_REG_EVENT + ") #" + events
            + " · " + frame.data.length + " bytes · " + summary);
        if (listener != null) {
          listener.onEvent("حدث من الجهاز #" + events + " · " + summary);
          if (retryCount == 0) {
            // Hand every non-zero u32 of the first 16 bytes to the listener.
            int limit = Math.min(frame.data.length, 16);
            for (int at = 0; at + 4 <= limit; at += 4) {
              long value = readU32(frame.data, at) & 0xFFFFFFFFL;
              if (value > 0) {
                listener.onValue(value);
              }
            }
          }
        }
        continue;
      }
      if (isAckOk(frame.replyCode)) {
        // A stray confirmation is not an event; acknowledge it and keep waiting.
        try {
          sendAck();
        } catch (BiometricException ignored) {
        }
        continue;
      }
      log.add("event frame " + commandName(frame.replyCode));
    }
    // Drain a frame or two so stale events don't bleed into the next read.
    for (int i = 0; i < 3 && readFrame(300) != null; i++) {
    }
    try {
      ZkPacket cancel = sendCommand(CMD_CANCELCAPTURE, EMPTY_PAYLOAD);
      log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") -> " + commandName(cancel.replyCode));
    } catch (BiometricException e) {
      log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") failed: " + e.getMessage());
    }
    // Clear the event registration.
    registerEvents(0);
    log.add("enroll events seen: " + events);
    // Returns the start command's reply code, not an event count.
    return ack.replyCode;
  }

  /** Outcome of a card capture started with CMD_STARTENROLL. */
  public static final class CardResult {

    public final int code;      // ZK reply code to CMD_STARTENROLL
    public final boolean ok;    // an event arrived but carried no card number
    public final long cardNumber; // 0 = no card number could be decoded

    public CardResult(int code, boolean ok, long cardNumber) {
      this.code = code;
      this.ok = ok;
      this.cardNumber = cardNumber;
    }
  }

  /**
   * CMD_STARTENROLL flag=2 card capture: one CMD_REG_EVENT callback carries
   * the card number.
   */
  public CardResult startCardEnroll(String uid) throws BiometricException {
    // Flag 2 selects the card variant of the capture.
    return runCardEnroll(uid, 2);
  }

  /** Starts a card capture with the given flag and waits briefly for one event. */
  public CardResult runCardEnroll(String uid, int flag) throws BiometricException {
    // Payload as in runEnrollment but with finger index 0 and the flag last; the finally block
    // cancels the capture and clears events whatever the outcome.
    ZkPacket _pre = sendCommand(CMD_CANCELCAPTURE, EMPTY_PAYLOAD);
    log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") -> " + commandName(_pre.replyCode));
    registerEvents(0x000B);
    byte[] payload = new byte[26];
    writeUtf8String(payload, 0, uid, 24);
    payload[24] = 0;
    payload[25] = (byte) flag;
    try {
      ZkPacket ack = sendCommand(CMD_STARTENROLL, payload);
      log.add("CMD_STARTENROLL (" + CMD_STARTENROLL + ") card variant · flag="
          + flag + " · user=" + uid + " -> "
          + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
      if (!isAckOk(ack.replyCode)) {
        return new CardResult(ack.replyCode, false, 0L);
      }
      // Waits 2.5 s in 600 ms polls; frames other than events are skipped, and the first event
      // decides the result.
      long deadline = System.currentTimeMillis() + 2500;
      while (System.currentTimeMillis() < deadline) {
        ZkPacket frame = readFrame(600);
        if (frame == null || frame.replyCode != CMD_REG_EVENT) {
          continue;
        }
        try {
          sendAck();
        } catch (BiometricException e) {
          log.add("ack of the card event failed: " + e.getMessage());
        }
        log.add("CMD_REG_EVENT (" + CMD_REG_EVENT
            + ") during a card read · " + describeEventBytes(frame.data));
        long card = parseCardId(frame.data);
        if (card > 0) {
          return new CardResult(ack.replyCode, false, card);
        }
        // An event arrived but no card number could be read from it.
        return new CardResult(ack.replyCode, true, 0L);
      }
      // Nothing came back before the window closed.
      return new CardResult(ack.replyCode, false, 0L);
    } finally {
      try {
        ZkPacket cancel = sendCommand(CMD_CANCELCAPTURE, EMPTY_PAYLOAD);
        log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") -> " + commandName(cancel.replyCode));
      } catch (BiometricException e) {
        log.add("CMD_CANCELCAPTURE (" + CMD_CANCELCAPTURE + ") failed: " + e.getMessage());
      }
      // Clear the event registration.
      registerEvents(0);
    }
  }

  /**
   * Finds a card number in a CMD_REG_EVENT payload: the first u32 in the
   * first 16 bytes above 0xFFFF (and not 0xFFFFFFFF). A first byte of 1..8
   * is a status event without a card.
   */
  public static long parseCardId(byte[] data) {
    // Under 5 bytes gives 0. A first byte of 0 starts the scan at 0, any first byte above 8 starts
    // it at 1, and the scan steps one byte at a time: 10 40 E2 01 00 gives 123456.
    if (data == null || data.length < 5) {
      return 0L;
    }
    int start = 0;
    int status = data[0] & 0xFF;
    if (status >= 0x01 && status <= 0x08) {
      return 0L;
    }
    if (status != 0) {
      start = 1;
    }
    for (; start + 4 <= Math.min(data.length, 16); start++) {
      long candidate = readU32(data, start) & 0xFFFFFFFFL;
      if (candidate > 0x0000FFFFL && candidate != 0xFFFFFFFFL) {
        return candidate;
      }
    }
    return 0L;
  }

  /** Releases the device's data buffer (CMD_FREE_DATA). */
  public void freeData() {
    // Failures are only logged.
    try {
      ZkPacket reply = sendCommand(CMD_FREE_DATA, EMPTY_PAYLOAD);
      log.add("CMD_FREE_DATA (" + CMD_FREE_DATA + ") -> " + commandName(reply.replyCode));
    } catch (BiometricException e) {
      log.add("CMD_FREE_DATA (" + CMD_FREE_DATA + ") failed: " + e.getMessage());
    }
  }

  /**
   * Reads device time to seconds-precision wall clock.
   * @return [dateStr "YYYY-MM-DD", timeStr "HH:mm:ss"] or throws on failure.
   */
  public String[] getDeviceTime() throws BiometricException {
    // Same decoding as fillAttendanceTimes; a non-ACK reply or a payload under 4 bytes throws.
    ZkPacket ack = sendCommand(CMD_GET_TIME, EMPTY_PAYLOAD);
    if (!isAckOk(ack.replyCode) || ack.data.length < 4) {
      throw new BiometricException("cmd_error", "CMD_GET_TIME (" + CMD_GET_TIME + ")",
          ack.replyCode, "get time returned " + ack.replyCode);
    }
    long verificationTime = readU32(ack.data, 0) & 0xFFFFFFFFL;
    long remaining = verificationTime;
    int second = (int) (remaining % 60);
    remaining /= 60;
    int minute = (int) (remaining % 60);
    remaining /= 60;
    int hour = (int) (remaining % 24);
    remaining /= 24;
    int day = (int) (remaining % 31) + 1;
    remaining /= 31;
    int month = (int) (remaining % 12) + 1;
    remaining /= 12;
    int year = (int) remaining + 2000;
    return new String[]{
        String.format(Locale.US, "%04d-%02d-%02d", year, month, day),
        String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second)
    };
  }

  /** Renders one event payload as hex plus possible decimal values for diagnosis. */
  public static String describeEventBytes(byte[] data) {
    // Hex of the first 24 bytes without separators, then each non-zero aligned u32 of the first 16
    // bytes in decimal.
    StringBuilder hex = new StringBuilder();
    int limit = Math.min(data.length, 24);
    for (int i = 0; i < limit; i++) {
      hex.append(String.format(Locale.US, "%02X", data[i]));
    }
    if (data.length >= 4) {
      hex.append(" · أرقام محتملة: ");
      int top = Math.min(data.length, 16);
      for (int i = 0; i + 4 <= top; i += 4) {
        long n = readU32(data, i) & 0xFFFFFFFFL;
        if (n != 0) {
          hex.append(n).append(' ');
        }
      }
    }
    return hex.toString().trim();
  }

  /**
   * Unlike registerEvents, failure is thrown, and the result says whether the device acknowledged.
   */
  public boolean registerEventFlags(int flags) throws BiometricException {
    byte[] args = new byte[4];
    putU32(args, 0, flags);
    ZkPacket ack = sendCommand(CMD_REG_EVENT, args);
    log.add("CMD_REG_EVENT (" + CMD_REG_EVENT + ") · flags 0x"
        + String.format(Locale.US, "%08X", flags) + " -> "
        + commandName(ack.replyCode) + " (" + ack.replyCode + ")");
    return isAckOk(ack.replyCode);
  }

  /** Reads one event frame, returning null when nothing arrives in time. */
  public ZkPacket pollFrame(int timeoutMs) {
    return readFrame(timeoutMs);
  }

  /**
   * Same TCP-framed ACK as sendAck.
   */
  public void ackEvent() throws BiometricException {
    sendAck();
  }

  // ---- Attendance-record parsing ----

  /** Parses one attendance record, trying the record sizes the length allows. */
  public static AttendanceRecord parseAttendance(byte[] raw) {
    // Strides are tried largest first: 40 or 32 when the buffer allows, then 16, then 8; the first
    // with a year in 2015..2099 wins, else the first that parsed.
    if (raw == null || raw.length < 8) return null;

    int[] candidates;
    if (raw.length >= 32) {
      candidates = new int[] {raw.length >= 40 ? 40 : 32, 16, 8};
    } else {
      candidates = raw.length >= 16 ? new int[] {16, 8} : new int[] {8};
    }

    AttendanceRecord firstReadable = null;
    for (int size : candidates) {
      AttendanceRecord parsed = parseAttendanceRecord(raw, size);
      if (parsed == null) continue;
      if (firstReadable == null) firstReadable = parsed;
      if (isPlausibleDate(parsed)) return parsed;
    }
    return firstReadable;
  }

  /** Parses exactly one CMD_ATTLOG_RRQ record of a known fixed stride. */
  public static AttendanceRecord parseAttendanceRecord(byte[] raw, int size) {
    // Any size other than 8 or 16 uses the 32-byte offsets, so size 40 reads the same fields as
    // 32.
    if (raw == null || size <= 0 || raw.length < size) return null;

    AttendanceRecord r = new AttendanceRecord();
    int verificationTime;
    if (size == 8) {
      r.uid = readU16(raw, 0);
      r.status = raw[2] & 0xFF;
      verificationTime = readU32(raw, 3);
      r.verifyMode = raw[7] & 0xFF;
      r.userId = String.valueOf(r.uid);
    } else if (size == 16) {
      r.userId = String.valueOf(readU32(raw, 0));
      verificationTime = readU32(raw, 4);
      r.status = raw[8] & 0xFF;
      r.verifyMode = raw[9] & 0xFF;
    } else {
      r.uid = readU16(raw, 0);
      r.userId = readCString(raw, 2, 24);
      r.status = raw[26] & 0xFF;
      verificationTime = readU32(raw, 27);
      r.verifyMode = raw[31] & 0xFF;
    }
    fillAttendanceTimes(verificationTime, r);
    return r;
  }

  /** A year between 2015 and 2099 marks a plausible layout. */
  public static boolean isPlausibleDate(AttendanceRecord record) {
    // Reads the first four characters of date as the year.
    if (record == null || record.date == null || record.date.length() < 4) return false;
    try {
      int year = Integer.parseInt(record.date.substring(0, 4));
      return year >= 2015 && year <= 2099;
    } catch (Exception e) {
      return false;
    }
  }

  // ---- Device controls (CMD_UNLOCK) ----

  /** Result of the unlock trigger: code=ACK (2000/2002) means the door did open. */
  public static class UnlockResult {

    public int code;
    public boolean ok;
    public int sessionId;     // session the host connected in
    public String message = "";
    public List<String> log = new ArrayList<>();
  }

  /**
   * Connects and triggers the door relay with CMD_UNLOCK for the given
   * number of seconds.
   */
  public UnlockResult unlockDoor(int commKey, int seconds)
      throws BiometricException {
    UnlockResult res = new UnlockResult();
    res.log = this.log;
    // Opens its own connection and ends with CMD_EXIT; the socket is not closed here.
    connect(commKey);
    res.sessionId = sessionId;
    // The payload is in tenths of a second.
    byte[] payload = new byte[4];
    // 3 seconds is sent as 30.
    putU32(payload, 0, seconds * 10);
    ZkPacket p = sendCommand(CMD_UNLOCK, payload);
    res.code = p.replyCode;
    res.message = commandName(res.code);
    res.ok = isAckOk(p.replyCode);
    log.add("CMD_UNLOCK (" + CMD_UNLOCK + ") · " + seconds
        + "s -> " + commandName(p.replyCode) + " (" + p.replyCode + ")"
        + (p.data.length > 0 ? " · " + p.data.length + " bytes back" : ""));
    try {
      ZkPacket ex = sendCommand(CMD_EXIT, EMPTY_PAYLOAD);
      log.add("CMD_EXIT (" + CMD_EXIT + ") -> " + commandName(ex.replyCode));
    } catch (BiometricException e) {
      log.add("CMD_EXIT (" + CMD_EXIT + ") failed: " + e.getMessage());
    }
    return res;
  }

  // ---- Device power / control commands ----

  public CommandResult restartDevice(int commKey) throws BiometricException {
    // Each control method connects, sends one command and ends with CMD_EXIT through sendControl.
    return sendControl(CMD_RESTART, EMPTY_PAYLOAD, commKey, "إعادة تشغيل");
  }

  public CommandResult powerOffDevice(int commKey) throws BiometricException {
    return sendControl(CMD_POWEROFF, EMPTY_PAYLOAD, commKey, "إغلاق الجهاز");
  }

  public CommandResult disableDevice(int commKey) throws BiometricException {
    return sendControl(CMD_DISABLEDEVICE, EMPTY_PAYLOAD, commKey, "تعطيل الجهاز");
  }

  public CommandResult enableDevice(int commKey) throws BiometricException {
    return sendControl(CMD_ENABLEDEVICE, EMPTY_PAYLOAD, commKey, "تفعيل الجهاز");
  }

  /** Writes one key=value device option (zero-terminated) and refreshes. */
  public int writeOption(String key, String value) throws BiometricException {
    // Zero-terminated key=value in UTF-8: "CommKey=5" plus the zero byte is 10 bytes.
    String text = key + "=" + value + "\0";
    ZkPacket reply;
    try {
      reply = sendCommand(CMD_OPTIONS_WRQ, text.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new BiometricException("cmd_error", "CMD_OPTIONS_WRQ", -1, 2000,
          "القيمة مش قابلة للتحويل: " + e.getMessage());
    }
    log.add("CMD_OPTIONS_WRQ (" + CMD_OPTIONS_WRQ + ") · " + key + "=" + value + " -> "
        + commandName(reply.replyCode) + " (" + reply.replyCode + ")");
    refreshData();
    return reply.replyCode;
  }

  /** Clears the attendance records with an empty CMD_CLEAR_ATTLOG payload. */
  public CommandResult clearAttendance(int commKey) throws BiometricException {
    // Connects only when no socket is open, sends no CMD_EXIT, and counts only exactly ACK_OK as
    // success.
    if (!isConnected()) {
      connect(commKey);
    }
    ZkPacket p = sendCommand(CMD_CLEAR_ATTLOG, EMPTY_PAYLOAD);
    CommandResult res = new CommandResult();
    res.code = p.replyCode;
    res.message = commandName(res.code);
    res.ok = p.replyCode == ACK_OK;
    log.add("CMD_CLEAR_ATTLOG (" + CMD_CLEAR_ATTLOG + ") · empty payload -> "
        + commandName(p.replyCode) + " (" + p.replyCode + ")");
    refreshData();
    return res;
  }

  /** Factory reset: clears all device data (CMD_CLEAR_DATA). */
  public CommandResult clearDeviceData(int commKey) throws BiometricException {
    return sendControl(CMD_CLEAR_DATA, EMPTY_PAYLOAD, commKey,
        "ضبط المصنع (مسح بيانات الجهاز)");
  }

  public CommandResult testVoice(int commKey, int index) throws BiometricException {
    byte[] payload = new byte[4];
    // The prompt index goes out as a little-endian u32.
    putU32(payload, 0, index);
    return sendControl(CMD_TESTVOICE, payload, commKey, "اختبار الصوت " + index);
  }

  /**
   * Shared core for the control commands: connect, send, then CMD_EXIT to
   * drop the session. A device that closes the connection after the command
   * is reported as disconnected.
   */
  public final CommandResult sendControl(final int cmd, final byte[] payload,
                                         final int commKey, final String label)
      throws BiometricException {
    // A failed CMD_EXIT after the command is read as the device closing the link and sets
    // disconnected instead of failing the call.
    CommandResult res = new CommandResult();
    res.log = this.log;
    connect(commKey);
    ZkPacket p = sendCommand(cmd, payload);
    res.code = p.replyCode;
    res.message = commandName(res.code);
    res.ok = isAckOk(p.replyCode);
    log.add(commandName(cmd) + " (" + cmd + ") · " + label + " -> "
        + res.message + " (" + res.code + ")");
    try {
      ZkPacket ex = sendCommand(CMD_EXIT, EMPTY_PAYLOAD);
      log.add("CMD_EXIT (" + CMD_EXIT + ") -> " + commandName(ex.replyCode));
    } catch (BiometricException e) {
      res.disconnected = true;
      log.add("CMD_EXIT (" + CMD_EXIT + ") · الجهاز قفل الاتصال بعد الأمر ("
          + e.code + ")");
    }
    return res;
  }

  /**
   * Connects, asks CMD_GET_TIME (201), reports whether an ACK arrived, and
   * logs out without mutating the device.
   */
  public static boolean testConnection(final String host, final int port,
      final int timeoutMs, final int commKey) {
    // No retry and a plain timeout for the handshake; every exception becomes false, and the
    // finally block always closes the session.
    DeviceSession session = new DeviceSession(host, port, timeoutMs);
    try {
      session.connectWithFallback(commKey, false);
      ZkPacket reply = session.sendCommand(CMD_GET_TIME, EMPTY_PAYLOAD);
      boolean ok = isAckOk(reply.replyCode);
      try {
        session.sendCommand(CMD_EXIT, EMPTY_PAYLOAD);
      } catch (BiometricException ignored) {
      }
      return ok;
    } catch (BiometricException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    } finally {
      session.disconnectQuietly();
    }
  }

  // Reads a string reply (option or version); "-" stands for no value.
  public final String readStringOption(int cmd, String key, String what) {
    try {
      // Key chars are cast to single bytes and zero-terminated; the reply is read up to its first
      // zero with the platform charset, and for keys only the part after the first '=' is kept.
      // Empty or refused answers give "-".
      byte[] payload = EMPTY_PAYLOAD;
      if (key != null) {
        payload = new byte[key.length() + 1];
        for (int i = 0; i < key.length(); i++) {
          payload[i] = (byte) key.charAt(i);
        }
        payload[key.length()] = 0;
      }
      ZkPacket p = sendCommand(cmd, payload);
      if (!isAckOk(p.replyCode)) {
        log.add(what + " -> " + commandName(p.replyCode));
        return "-";
      }
      String value = decodeNullTerminated(p.data);
      if (key != null) {
        int eq = value.indexOf('=');
        if (eq >= 0) {
          value = value.substring(eq + 1);
        }
      }
      value = value.trim();
      log.add(what + " -> ACK_OK · " + (value.length() == 0 ? "(empty)" : value));
      return value.length() == 0 ? "-" : value;
    } catch (BiometricException e) {
      log.add(what + " failed: " + e.code + " " + e.getMessage());
      // A transport failure marks the session offline so later reads are skipped.
      if ("no_reply".equals(e.code) || "bad_frame".equals(e.code)) {
        offline = true;
      }
      return "-";
    }
  }

  /** Opens transport for callers using the public constructor directly. */
  public void ensureConnected(int commKey) throws BiometricException {
    if (isConnected()) return;
    // A retry on timeout is allowed only when ReentrancyGuard.isGuarded() is false.
    connectWithFallback(commKey, !ReentrancyGuard.isGuarded());
  }

  public final void connect(int commKey) throws BiometricException {
    // Always allows one retry on timeout.
    connectWithFallback(commKey, true);
  }

  public final void connectWithFallback(int commKey, boolean allowRetry) throws BiometricException {
    // Any UDP failure leads to a TCP try on the same port; a TCP failure is thrown to the caller,
    // and the UDP cause reaches the log only when TCP succeeds.
    useUdp = true;
    try {
      connectOnce(commKey, allowRetry);
      transport = "UDP";
      log.add("النقل: UDP · المكنة ردّت على UDP (بورت " + port + ")");
      return;
    } catch (BiometricException udpFailure) {
      useUdp = false;
      // Drops the UDP socket before TCP opens.
      closeSockets();
      connectOnce(commKey, allowRetry);
      transport = "TCP";
      log.add("النقل: TCP · UDP ما ردّش (" + udpFailure.code
          + ") فجرّبنا TCP على نفس البورت");
    }
  }

  public final void connectOnce(int commKey, boolean allowRetry) throws BiometricException {
    // Two attempts when retry is allowed, waiting handshakeTimeoutMs per packet; otherwise one
    // attempt with timeoutMs. UDP caps the wait at 1500 ms.
    int attempts = allowRetry ? 2 : 1;
    int packetTimeoutMs = allowRetry ? handshakeTimeoutMs : timeoutMs;
    if (useUdp) {
      packetTimeoutMs = Math.min(packetTimeoutMs, 1500);
    }
    BiometricException last = null;
    for (int attempt = 0; attempt < attempts; attempt++) {
      openTransport();
      // Each attempt opens a fresh transport and resets session and reply id, so the first header
      // carries session 0 and reply id 0.
      sessionId = 0;
      replyId = 0xFFFE;
      try {
        setSocketTimeout(packetTimeoutMs);
        authenticate(commKey);
        // Back to the normal read timeout once the handshake is done.
        setSocketTimeout(this.timeoutMs);
        consecutiveTimeouts = 0;
        return;
      } catch (BiometricException e) {
        last = e;
        disconnectQuietly();
        // Only no_reply and tcp_timeout are retried, after a 500 ms pause; other failures, such as
        // auth_required, are thrown at once.
        boolean timeout = "no_reply".equals(last.code)
            || "tcp_timeout".equals(last.code);
        consecutiveTimeouts = timeout ? consecutiveTimeouts + 1 : 0;
        // Only timeouts are retried.
        if (!timeout) {
          throw last;
        }
        if (attempt + 1 < attempts) {
          try {
            Thread.sleep(500L);
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw last;
          }
        }
      } catch (RuntimeException unexpected) {
        disconnectQuietly();
        throw unexpected;
      } catch (Exception unexpected) {
        disconnectQuietly();
        throw new BiometricException("tcp_failed", "TCP", -1,
            "socket error: " + unexpected);
      }
    }
    // The loop ends here only when every attempt timed out.
    if (consecutiveTimeouts < 1) {
      throw last == null ? new BiometricException("no_reply",
          "CMD_CONNECT (1000)", -1, "الجهاز ماردش") : last;
    }
    if (last != null) {
      log.add("تفاصيل: " + last.code + " · " + last.getMessage());
    }
    throw new BiometricException("no_reply",
        "CMD_CONNECT (1000)", -1, "المكنة ما ردّتش على بدء الجلسة — الاتصال اتفتح ومفيش أي رد");
  }

  public final void openTransport() throws BiometricException {
    if (useUdp) {
      openUdp();
      return;
    }
    openTcp();
  }

  /**
   * Errors are swallowed so a closed socket never aborts the caller.
   */
  public final void setSocketTimeout(int milliseconds) {
    try {
      if (useUdp) {
        if (udpSocket != null) {
          udpSocket.setSoTimeout(milliseconds);
        }
      } else if (socket != null) {
        socket.setSoTimeout(milliseconds);
      }
    } catch (Throwable ignored) {
    }
  }

  public final boolean isConnected() {
    // For UDP, connected only means the datagram socket is tied to the device address; no reply is
    // implied.
    if (useUdp) {
      return udpSocket != null && udpSocket.isConnected() && !udpSocket.isClosed();
    }
    return socket != null && socket.isConnected() && !socket.isClosed();
  }

  public final void openUdp() throws BiometricException {
    // Resolves the host, binds through NetworkHelper, connects the datagram socket so only that
    // peer's packets are received, and sets 64 KiB buffers.
    long t0 = System.currentTimeMillis();
    try {
      address = InetAddress.getByName(host);
      udpSocket = new DatagramSocket();
      NetworkHelper.bindDatagramSocket(udpSocket);
      udpSocket.connect(address, port);
      udpSocket.setSoTimeout(timeoutMs);
      udpSocket.setReceiveBufferSize(64 * 1024);
      udpSocket.setSendBufferSize(64 * 1024);
    } catch (Throwable e) {
      // Any failure, a failed name lookup included, becomes tcp_failed with the UDP label.
      closeSockets();
      throw new BiometricException("tcp_failed", "UDP",
          -1, "udp open failed: " + e);
    }
    log.add("UDP " + host + ":" + port + " ready in "
        + (System.currentTimeMillis() - t0) + " ms");
  }

  public final void openTcp() throws BiometricException {
    // Connect waits timeoutMs; Nagle is off so small command frames leave at once. A connect
    // timeout maps to tcp_timeout, every other failure to tcp_failed.
    long t0 = System.currentTimeMillis();
    try {
      socket = new Socket();
      NetworkHelper.bindSocket(socket);
      socket.connect(new InetSocketAddress(host, port), timeoutMs);
      socket.setSoTimeout(timeoutMs);
      socket.setTcpNoDelay(true);
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
    } catch (SocketTimeoutException e) {
      disconnectQuietly();
      throw new BiometricException("tcp_timeout", "TCP",
          -1, "connect timeout " + timeoutMs + "ms");
    } catch (ConnectException e) {
      disconnectQuietly();
      throw new BiometricException("tcp_failed", "TCP",
          -1, "connection refused: " + e.getMessage());
    } catch (NoRouteToHostException e) {
      disconnectQuietly();
      throw new BiometricException("tcp_failed", "TCP",
          -1, "no route to host: " + e.getMessage());
    } catch (IOException e) {
      disconnectQuietly();
      throw new BiometricException("tcp_failed", "TCP",
          -1, "socket error: " + e);
    }
    log.add("TCP " + host + ":" + port + " opened in "
        + (System.currentTimeMillis() - t0) + " ms");
  }

  public final void authenticate(int commKey) throws BiometricException {
    // ACK_OK ends the handshake with the session from the reply; ACK_UNAUTH needs CMD_AUTH, which
    // must answer exactly 2000; anything else throws cmd_error.
    ZkPacket conn = sendCommand(CMD_CONNECT, EMPTY_PAYLOAD);
    int status = conn.replyCode;
    if (status == ACK_UNAUTH) {
      // The CMD_AUTH packet carries the session returned by the connect phase.
      sessionId = conn.session;
      log.add("CMD_CONNECT (" + CMD_CONNECT + ") -> ACK_UNAUTH ("
          + ACK_UNAUTH + ") · session=0x" + Integer.toHexString(sessionId));
      ZkPacket auth = sendCommand(CMD_AUTH, buildAuthPayload(commKey, sessionId));
      if (auth.replyCode != 2000) {
        throw new BiometricException("auth_required", "CMD_AUTH",
            auth.replyCode, "auth with comm key " + commKey + " returned "
            + auth.replyCode);
      }
      log.add("CMD_AUTH (" + CMD_AUTH + ") with comm key " + commKey + " -> ACK_OK");
    } else if (status != ACK_OK) {
      throw new BiometricException("cmd_error", "CMD_CONNECT",
          conn.replyCode, "connect returned " + conn.replyCode);
    } else {
      sessionId = conn.session;
      log.add("CMD_CONNECT (" + CMD_CONNECT + ") -> ACK_OK ("
          + ACK_OK + ") · session=0x" + Integer.toHexString(sessionId));
    }
  }

  public void closeSockets() {
    // Closes both transports and nulls the fields, so isConnected is false afterwards.
    try {
      if (socket != null) socket.close();
    } catch (IOException ignored) {
    }
    try {
      if (udpSocket != null) udpSocket.close();
    } catch (Throwable ignored) {
    }
    socket = null;
    udpSocket = null;
    inputStream = null;
    outputStream = null;
  }

  /** Sends CMD_EXIT and closes whichever transport is active. */
  public void disconnect() {
    // UDP sends CMD_EXIT as a bare datagram without waiting; TCP sends it through sendCommand,
    // which waits up to 600 ms for a reply. All errors are swallowed.
    if (useUdp) {
      if (udpSocket != null && address != null
          && udpSocket.isConnected() && !udpSocket.isClosed()) {
        try {
          byte[] packet = buildPacket(CMD_EXIT, EMPTY_PAYLOAD);
          udpSocket.send(new DatagramPacket(packet, packet.length, address, port));
        } catch (Throwable ignored) {
        }
      }
      closeSockets();
      return;
    }
    if (socket != null && socket.isConnected() && !socket.isClosed()) {
      try {
        // Short timeout so a goodbye never holds the caller.
        socket.setSoTimeout(600);
        sendCommand(CMD_EXIT, EMPTY_PAYLOAD);
      } catch (Throwable ignored) {
      }
    }
    closeSockets();
  }

  public final void disconnectQuietly() {
    disconnect();
  }

  public final ZkPacket sendCommand(int command, byte[] payload) throws BiometricException {
    // When PlatformSupport.isInert() holds and ErrorCodes.isNotRetryable(true, command) is false,
    // the command is refused with code "held" before any byte is sent.
    if (PlatformSupport.isInert()
        && !ErrorCodes.isNotRetryable(true, command)) {
      throw new BiometricException("held", "CMD " + command,
          -1, "الإجراءات موقوفة في نسخة الإصلاح");
    }
    this.lastCommand = commandName(command) + " (" + command + ")";
    // A reply id is consumed even if the send then fails.
    byte[] inner = buildPacket(command, payload);
    if (useUdp) {
      return sendUdp(inner);
    }
    // TCP wraps the datagram in an 8-byte header of the two start words and its length; an empty
    // payload gives 16 bytes in all.
    byte[] packet = new byte[inner.length + 8];
    putU16(packet, 0, TRANSPORT_START_1);
    putU16(packet, 2, TRANSPORT_START_2);
    putU32(packet, 4, inner.length);
    System.arraycopy(inner, 0, packet, 8, inner.length);
    lastFrame = packet;
    try {
      outputStream.write(packet);
      outputStream.flush();
    } catch (IOException e) {
      throw new BiometricException("send_failed", this.lastCommand,
          -1, "write failed: " + e);
    }
    // Reads exactly one reply frame; multi-frame replies are collected by the table readers.
    return this.receiveFrame();
  }

  /** Builds the raw ZK datagram and consumes one per-connection reply id. */
  public final byte[] buildPacket(int command, byte[] payload) {
    // Reply id 65534 becomes 65535, which wraps to 0; 0 becomes 1. The checksum is computed with
    // its field still zero and written afterwards.
    int nextReplyId = replyId + 1;
    if (nextReplyId >= 0xFFFF) {
      nextReplyId -= 0xFFFF;
    }
    byte[] packet = new byte[8 + payload.length];
    putU16(packet, 0, command);
    putU16(packet, 2, 0);
    putU16(packet, 4, 0xFFFF & sessionId);
    putU16(packet, 6, nextReplyId);
    System.arraycopy(payload, 0, packet, 8, payload.length);
    putU16(packet, 2, checksum(packet));
    replyId = nextReplyId;
    return packet;
  }

  public final ZkPacket sendUdp(byte[] packet) throws BiometricException {
    if (udpSocket == null || address == null) {
      throw new BiometricException("tcp_failed", "UDP", -1,
          "udp socket is not open");
    }
    // An unanswered datagram is sent again, up to three times in all.
    int attemptTimeout = Math.max(350, timeoutMs / 3);
    BiometricException last = null;
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        // A send error ends the call at once; only a missing reply resends the same datagram, same
        // reply id included.
        udpSocket.send(new DatagramPacket(packet, packet.length, address, port));
      } catch (IOException e) {
        throw new BiometricException("send_failed", this.lastCommand, -1,
            "udp write failed: " + e);
      }
      try {
        return receiveUdp(attemptTimeout);
      } catch (BiometricException e) {
        last = e;
      }
    }
    throw last == null ? new BiometricException("no_reply", this.lastCommand,
        -1, "no udp reply") : last;
  }

  public final ZkPacket receiveUdp(int timeout) throws BiometricException {
    if (udpSocket == null) {
      throw new BiometricException("tcp_failed", "UDP", -1, "udp socket is not open");
    }
    // Keeps reading until a datagram parses, all within one deadline, so junk packets do not
    // extend the wait.
    long deadline = System.currentTimeMillis() + timeout;
    byte[] buffer = new byte[64 * 1024];
    ZkPacket frame;
    do {
      int remaining = (int) (deadline - System.currentTimeMillis());
      if (remaining <= 0) {
        throw new BiometricException("no_reply", this.lastCommand, -1,
            "no udp reply within " + timeout + "ms");
      }
      try {
        udpSocket.setSoTimeout(remaining);
      } catch (Throwable ignored) {
      }
      DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
      try {
        udpSocket.receive(datagram);
      } catch (SocketTimeoutException e) {
        throw new BiometricException("no_reply", this.lastCommand, -1,
            "no udp reply within " + timeout + "ms");
      } catch (IOException e) {
        throw new BiometricException("no_reply", this.lastCommand, -1,
            "udp receive failed: " + e);
      }
      // Datagrams that do not parse as a ZK frame are skipped.
      frame = PacketUtils.parsePacket(buffer, datagram.getLength());
    } while (frame == null);
    // A mismatched reply id is logged and accepted; replyId then follows the device.
    if (!PacketUtils.sameLow16(replyId, frame.replyId)) {
      log.add("UDP: رد بـreply id " + frame.replyId + " بدل " + replyId
          + " — قبلناه");
    }
    replyId = frame.replyId;
    return frame;
  }

  public final ZkPacket receiveFrame() throws BiometricException {
    // UDP waits up to timeoutMs without resending; TCP reads the 8-byte header, checks the start
    // words and a length of 8..4 MiB, then reads exactly that many bytes.
    if (useUdp) {
      return receiveUdp(timeoutMs);
    }
    byte[] hdr = readExactly(8);
    int magic1 = readU16(hdr, 0);
    int magic2 = readU16(hdr, 2);
    long len = readU32(hdr, 4) & 0xFFFFFFFFL;
    if (magic1 != TRANSPORT_START_1 || magic2 != TRANSPORT_START_2) {
      throw new BiometricException("bad_frame",
          this.lastCommand, -1,
          String.format(Locale.US, "transport header 0x%04X 0x%04X",
              magic1, magic2));
    }
    if (len < 8 || len > 4 * 1024 * 1024) {
      throw new BiometricException("bad_frame",
          this.lastCommand, -1, "transport length " + len);
    }
    byte[] inner = readExactly((int) len);
    ZkPacket pkt = new ZkPacket();
    pkt.replyCode = readU16(inner, 0);
    pkt.command = readU16(inner, 2);
    pkt.session = readU16(inner, 4);
    pkt.replyId = readU16(inner, 6);
    // data is everything after the 8-byte header and may be empty.
    pkt.data = new byte[inner.length - 8];
    System.arraycopy(inner, 8, pkt.data, 0, pkt.data.length);
    // Future replies continue from this device-reported ID.
    replyId = pkt.replyId;
    return pkt;
  }

  public final byte[] readExactly(int length) throws BiometricException {
    // Loops because a stream read may return fewer bytes than asked; a timeout and an IO error
    // both map to no_reply, end of stream to closed.
    byte[] out = new byte[length];
    int got = 0;
    while (got < length) {
      int read;
      try {
        read = inputStream.read(out, got, length - got);
      } catch (SocketTimeoutException e) {
        throw new BiometricException("no_reply",
            this.lastCommand, -1, "no reply within " + this.timeoutMs
            + "ms (read " + got + "/" + length + " bytes)");
      } catch (IOException e) {
        throw new BiometricException("no_reply",
            this.lastCommand, -1, "connection lost after " + got + "/"
            + length + " bytes: " + e);
      }
      if (read < 0) {
        throw new BiometricException("closed",
            this.lastCommand, -1, "device closed the connection after " + got
            + "/" + length + " bytes");
      }
      got += read;
    }
    return out;
  }

  public final byte[] readDataFrames(int total, byte[] firstChunk)
      throws BiometricException {
    // Appends CMD_DATA payloads until total bytes are held; an ACK_OK ends it early, and an
    // oversized frame is cut and ends the read. Total 100 with a 60-byte first chunk takes only 40
    // bytes of a following 50-byte frame.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (firstChunk != null && firstChunk.length > 0) {
      out.write(firstChunk, 0, firstChunk.length);
    }
    while (out.size() < total) {
      ZkPacket f = receiveFrame();
      if (f.replyCode == CMD_DATA) {
        int want = Math.min(total - out.size(), f.data.length);
        out.write(f.data, 0, want);
        if (f.data.length > want) {
          break;
        }
      } else if (f.replyCode == ACK_OK) {
        break;
      } else {
        throw new BiometricException("bad_frame",
            this.lastCommand, f.replyCode, "unexpected frame while reading data");
      }
    }
    return out.toByteArray();
  }

  // ---- Auth ----

  public static byte[] buildAuthPayload(int commKey, int session) {
    // The loop reverses the 32 bits of commKey: key 1 becomes 0x80000000, key 2 becomes
    // 0x40000000. The session is added, then bytes 2, 3 and 1 of the sum are each XORed with a
    // fixed constant, and byte 2 of the payload is a fixed value.
    int key = 0;
    for (int bit = 0; bit < 32; ++bit) {
      if ((1 << bit & commKey) != 0) {
        key = key << 1 | 1;
        continue;
      }
      key <<= 1;
    }
    int expected = key + session;
    return new byte[]{((byte) ((expected >>> 16 & 0xFF) ^ 0x61)),
                      ((byte) ((expected >>> 24 & 0xFF) ^ 0x7D)),
                      ((byte) 0x32),
                      ((byte) ((expected >>> 8 & 0xFF) ^ 0x79))};
  }

  // ---- Encoding / decoding helpers ----

  public static int checksum(byte[] withZeroSum) {
    // Sums little-endian 16-bit words, adds an odd last byte alone, folds carries back in and
    // complements: 0x03E8 + 0xFFFF = 0x103E7 folds to 0x03E8, giving 0xFC17.
    long sum = 0;
    int i = 0;
    while (i + 1 < withZeroSum.length) {
      sum += (withZeroSum[i] & 0xFF) | (withZeroSum[i + 1] & 0xFF) << 8;
      i += 2;
    }
    if (i < withZeroSum.length) {
      sum += withZeroSum[i] & 0xFF;
    }
    while (sum > 0xFFFF) {
      sum = (sum >>> 16) + (sum & 0xFFFF);
    }
    return ~((int) sum) & 0xFFFF;
  }

  public static void putU16(byte[] b, int offset, int v) {
    // Little-endian: 0x7D82 is stored as 82 7D.
    b[offset] = (byte) (v & 0xFF);
    b[offset + 1] = (byte) (v >>> 8 & 0xFF);
  }

  public static void putU32(byte[] b, int offset, int v) {
    b[offset] = (byte) (v & 0xFF);
    b[offset + 1] = (byte) (v >>> 8 & 0xFF);
    b[offset + 2] = (byte) (v >>> 16 & 0xFF);
    b[offset + 3] = (byte) (v >>> 24 & 0xFF);
  }

  public static int readU16(byte[] b, int offset) {
    return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
  }

  public static int readU32(byte[] b, int offset) {
    // Returns a signed int; callers mask with 0xFFFFFFFFL for unsigned values, so FF FF FF FF
    // reads as -1 and masks to 4294967295.
    return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8
        | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
  }

  public static int readInt32(byte[] b, int offset) {
    // Identical to readU32; the name only marks callers that want the signed value.
    return DeviceSession.readU32(b, offset);
  }

  public static String decodeNullTerminated(byte[] data) {
    // Decodes up to the first zero with the platform default charset; no zero means the whole
    // array.
    int end = 0;
    while (end < data.length && data[end] != 0) {
      ++end;
    }
    return new String(data, 0, end);
  }

  public static String commandName(int command) {
    // Unknown codes read like "code 3 (0x3)".
    switch (command) {
      case CMD_USER_WRQ:
        return "CMD_USER_WRQ";
      case CMD_USERTEMP_RRQ:
        return "CMD_USERTEMP_RRQ";
      case CMD_OPTIONS_RRQ:
        return "CMD_OPTIONS_RRQ";
      case CMD_UNLOCK:
        return "CMD_UNLOCK";
      case CMD_GET_FREE_SIZES:
        return "CMD_GET_FREE_SIZES";
      case CMD_REG_EVENT:
        return "CMD_REG_EVENT";
      case CMD_REFRESHDATA:
        return "CMD_REFRESHDATA";
      case CMD_TESTVOICE:
        return "CMD_TESTVOICE";
      case CMD_GET_VERSION:
        return "CMD_GET_VERSION";
      case CMD_AUTH:
        return "CMD_AUTH";
      case ACK_UNAUTH:
        return "ACK_UNAUTH";
      case ACK_UNKNOWN:
        return "ACK_UNKNOWN";
      case CMD_ATTLOG_RRQ:
        return "CMD_ATTLOG_RRQ";
      case CMD_CLEAR_DATA:
        return "CMD_CLEAR_DATA";
      case CMD_DELETE_USER:
        return "CMD_DELETE_USER";
      case CMD_DELETE_USERTEMP:
        return "CMD_DELETE_USERTEMP";
      case CMD_STARTENROLL:
        return "CMD_STARTENROLL";
      case CMD_CANCELCAPTURE:
        return "CMD_CANCELCAPTURE";
      case CMD_GET_TIME:
        return "CMD_GET_TIME";
      case CMD_SET_TIME:
        return "CMD_SET_TIME";
      case CMD_CONNECT:
        return "CMD_CONNECT";
      case CMD_EXIT:
        return "CMD_EXIT";
      case CMD_ENABLEDEVICE:
        return "CMD_ENABLEDEVICE";
      case CMD_DISABLEDEVICE:
        return "CMD_DISABLEDEVICE";
      case CMD_RESTART:
        return "CMD_RESTART";
      case CMD_POWEROFF:
        return "CMD_POWEROFF";
      case CMD_PREPARE_DATA:
        return "CMD_PREPARE_DATA";
      case CMD_DATA:
        return "CMD_DATA";
      case CMD_FREE_DATA:
        return "CMD_FREE_DATA";
      case CMD_PREPARE_BUFFER:
        return "CMD_PREPARE_BUFFER";
      case CMD_READ_BUFFER:
        return "CMD_READ_BUFFER";
      case ACK_OK:
        return "ACK_OK";
      case ACK_ERROR:
        return "ACK_ERROR";
      case ACK_DATA:
        return "ACK_DATA";
      case ACK_ERROR_DATA:
        return "ACK_ERROR_DATA";
      case ACK_ERROR_INIT:
        return "ACK_ERROR_INIT";
      case ACK_ERROR_CMD:
        return "ACK_ERROR_CMD";
      default:
        return "code " + command + " (0x" + Integer.toHexString(command) + ")";
    }
  }

  /** Arabic weekday name for a calendar date. */
  public static String weekdayName(int year, int month, int day) {
    // Uses the default calendar and time zone at noon of the given date.
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, 12, 0, 0);
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        return "الأحد";
      case Calendar.MONDAY:
        return "الاثنين";
      case Calendar.TUESDAY:
        return "الثلاثاء";
      case Calendar.WEDNESDAY:
        return "الأربعاء";
      case Calendar.THURSDAY:
        return "الخميس";
      case Calendar.FRIDAY:
        return "الجمعة";
      case Calendar.SATURDAY:
        return "السبت";
      default:
        return "";
    }
  }

  /** Role number from a privilege byte: bit 0 is the disabled flag, bits 1-3 the role. */
  public static int privilegeLevel(int priv) {
    // 0x0E gives 7, 0x06 gives 3, 0x01 gives 0.
    return priv >> 1 & 7;
  }

  public static boolean isAckOk(int code) {
    // ACK_DATA counts as success too.
    return code == ACK_OK || code == ACK_DATA;
  }

  /** Keeps the current disabled flag and takes the role bits from the request. */
  public static int mergePrivilege(int current, int requested) {
    // current 0x01 with requested 0x0E gives 0x0F; requested's own bit 0 is dropped.
    return current & 1 | requested & 0xFE;
  }

  // ---- Domain types ----

  public static class ZkPacket {

    /**
     * replyCode is the u16 at offset 0 of a received frame and command the u16 at offset 2, the
     * slot where buildPacket writes the checksum; session and replyId come from offsets 4 and 6.
     */
    public int replyCode;
    public int command;
    public int session;
    public int replyId;
    public byte[] data = DeviceSession.emptyPayload();
  }

  /** Device status read by fetchDeviceInfo. */
  public static class SyncPayload {

    /**
     * Fields keep their "-" or zero defaults when a step fails; timeValid and countsValid tell
     * which parts were filled.
     */
    public String time = "-";
    public String date = "-";
    public String weekday = "";
    public String hexTime = "";
    public long offsetSeconds = 0L;
    public boolean timeValid = false;
    public boolean countsValid = false;
    public int userCount = 0;
    public int recordCount = 0;
    public int fingerCount = 0;
    public int cardCount = 0;
    public int passwordCount = 0;
    public String serialNumber = "-";
    public String firmwareVersion = "-";
    public String platform = "-";
    public int sessionId = 0;
    public long elapsedMillis = 0L;
    public List<String> log = new ArrayList<>();
  }

  /** One user record as read from the device. */
  public static class UserRecord {

    /**
     * uid is the u16 at offset 0 that delete and template calls address; userId is the id field,
     * or the uid as text when that field is empty.
     */
    public int uid;
    public int privilege;
    public boolean hasFinger;
    /**
     * Kept as a signed int; comparisons here mask it to its unsigned 32-bit value.
     */
    public int cardNumber;
    public String userId = "";
    public String name = "";
    public String rawHex = "";
    public String encoding = "";

    // The raw record bytes exactly as read from the device.
    public byte[] raw;
    /**
     * Both flags are set by decodeText and either one hides the name from hasCustomName.
     */
    public boolean encodingGuessed;
    public boolean asciiLiteral;
    public String group = "";
    public String password = "";

    // True only when the name decoded cleanly: not literal '?' bytes and not
    // a codec guess.
    public boolean hasCustomName() {
      return !asciiLiteral && !encodingGuessed
          && name != null && name.trim().length() > 0;
    }

    /** Primary label: custom name on the machine, otherwise the ID. */
    public String displayName() {
      return hasCustomName() ? name.trim() : userId;
    }

    /** "name (id)" when a name exists, otherwise the ID. */
    public String displayWithId() {
      return hasCustomName()
          ? name.trim() + " (" + userId + ")" : userId;
    }

    public String privilegeLabel() {
      // Role words plus a suspended suffix when bit 0 is set.
      return privilegeName(privilege);
    }
  }

  /** One attendance record. */
  public static class AttendanceRecord {

    /**
     * uid stays 0 for 16-byte records, and note and extra are left empty by the parsers here.
     */
    public int uid;
    public int status;
    public int verifyMode;
    public String userId = "";
    public long epochSeconds;      // raw 32-bit timestamp, no date math
    public String date = "";
    public String time = "";
    public String weekday = "";
    public String hexTime = "";
    public String note = "";
    public String extra = "";
  }

  /** Result of a control command. */
  public static class CommandResult {

    /**
     * code stays -1 and ok false until a reply arrives.
     */
    public int code = -1;
    public String message = "-";
    public boolean ok = false;

    // Set when the device closed the connection after the command.
    public boolean disconnected = false;
    public List<String> log = new ArrayList<>();
  }
}
