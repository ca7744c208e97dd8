/*
 * Finds candidate device addresses in two ways, then opens a session to each candidate to read its
 * identity. The first is a UDP broadcast of the session connect packet; the second is a parallel
 * TCP connect sweep of host numbers 1 to 254 under the local address. findDevices runs the steps
 * in order: findLocalIp supplies the address that picks the sweep range and is removed from the
 * results, the two address lists merge without duplicates, and probeDevice turns each address into
 * a DeviceInfo. Each network step catches its own exceptions, so a failure only yields fewer
 * addresses.
 */
package com.selrelio.zkreader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.Capabilities;
import unnamed.Ipv4Bits;
import unnamed.TerminalFacade;

/**
 * Finds ZKTeco devices on the local network: a UDP broadcast on port 4370
 * plus a TCP scan of the local subnet on the same port.
 */
public abstract class DeviceDiscovery {

    /** Result of probing one address. */
    public static class DeviceInfo {
        public String ip = "";
        public int port = 4370;
        public String deviceName = "";
        public String serial = "";
        public String firmware = "";
        /** true = the address answered as a ZK device */
        public boolean reachable;
        /** رسالة تحذيرية أو توضيحية */
        public String note = "";
    }

    /**
     * Scans the local network and probes up to 10 of the addresses found.
     * Blocking; call it from a worker thread.
     */
    public static List<DeviceInfo> findDevices(String ownAddress) {
        // When scanning is not allowed, an empty list comes back, just as if nothing were found.
        if (!Capabilities.canScan()) return new ArrayList<DeviceInfo>();
        // Insertion order keeps broadcast replies ahead of scan hits, so they are probed first.
        Set<String> found = new LinkedHashSet<String>();
        String ownIp = null;
        try { ownIp = findLocalIp(); } catch (Exception ignored) {}

        // 1) UDP broadcast discovery.
        try { found.addAll(broadcastProbe()); } catch (Exception ignored) {}

        // 2) TCP scan fallback. It covers devices that are reachable but do
        // not answer UDP from this network/phone.
        try { found.addAll(scanSubnet(ownIp)); } catch (Exception ignored) {}

        // The phone's own address is not a device.
        if (ownIp != null) found.remove(ownIp);

        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        // Probe at most 10 addresses.
        int timeoutCount = 0;
        for (String ip : found) {
            // The counter limits probes, not timeouts: each pass counts one, so only the first 10
            // addresses in set order are probed and the rest are dropped.
            if (timeoutCount >= 10) break;
            timeoutCount++;
            DeviceInfo info = probeDevice(ip, ownAddress);
            devices.add(info);
        }
        return devices;
    }

    public static String findLocalIp() {
        String configured = NetworkHelper.getLocalIpv4Address();
        if (configured != null && configured.length() > 0) return configured;
        try {
            String best = null;
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        if (ip == null || ip.length() == 0) continue;
                        if (a.isSiteLocalAddress()) return ip;
                        if (best == null) best = ip;
                    }
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /** Prefix length of the first site-local IPv4 address, -1 if none is found. */
    public static int findPrefixLength() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        return ia.getNetworkPrefixLength();
                    }
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /** The address with its last part replaced by ".x", for display. */
    public static String subnetOf(String ip) {
        if (ip == null) return "";
        int dot = ip.lastIndexOf('.');
        return dot > 0 ? ip.substring(0, dot) + ".x" : ip;
    }

    /**
     * True when both addresses share the local network prefix, or otherwise
     * everything before their last dot.
     */
    public static boolean sameSubnet(String a, String b) {
        if (a == null || b == null) return false;
        int prefix = NetworkHelper.getIpv4PrefixLength();
        // Ipv4Bits is consulted only for a prefix in 0..32; a negative prefix or a mismatch falls
        // through to the text comparison.
        if (prefix >= 0 && prefix <= 32 && Ipv4Bits.isSameSubnet(a, b, prefix)) return true;
        int da = a.lastIndexOf('.'), db = b.lastIndexOf('.');
        if (da > 0 && db > 0) return a.substring(0, da).equals(b.substring(0, db));
        return false;
    }

    /**
     * Sends a ZKTeco connect packet to the broadcast addresses on port 4370
     * and collects the addresses that reply within 1.2 seconds.
     */
    public static List<String> broadcastProbe() {
        List<String> found = new ArrayList<String>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            NetworkHelper.bindDatagramSocket(socket);
            socket.setBroadcast(true);
            // The short receive timeout lets the loop below recheck its deadline about every 250
            // ms instead of blocking on one receive.
            socket.setSoTimeout(250);

            byte[] probe = DeviceSession.buildConnectPacket();
            Set<InetAddress> targets = new LinkedHashSet<InetAddress>();
            // The limited broadcast address goes first; each up, non-loopback IPv4 interface's
            // directed broadcast follows, and the set removes repeats.
            try { targets.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) {}
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    InetAddress b = ia.getBroadcast();
                    if (b != null && ia.getAddress() instanceof Inet4Address) targets.add(b);
                }
            }

            for (InetAddress target : targets) {
                try { socket.send(new DatagramPacket(probe, probe.length, target, 4370)); }
                catch (IOException ignored) {}
            }

            // With 250 ms timeouts, a silent network gives about five empty receives in the 1200
            // ms window.
            long end = System.currentTimeMillis() + 1200L;
            // One buffer serves every reply because only the sender address is read, so any
            // datagram arriving on this socket counts.
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(reply); } catch (IOException timeout) { continue; }
                String ip = reply.getAddress().getHostAddress();
                if (ip != null && !found.contains(ip)) found.add(ip);
            }
        } catch (Exception ignored) {
        } finally {
            if (socket != null) socket.close();
        }
        return found;
    }

    /** Tries a TCP connection to port 4370 on every other host .1 to .254 of the local subnet. */
    public static List<String> scanSubnet(String ownIp) {
        List<String> openIps = new ArrayList<String>();

        // Without a local address there is no subnet to scan.
        if (ownIp == null) return openIps;
        int dot = ownIp.lastIndexOf('.');
        // A dot at index 0, or no dot at all, leaves no usable prefix, so nothing is scanned.
        if (dot <= 0) return openIps;
        String subnetPrefix = ownIp.substring(0, dot + 1); // "192.168.1."

        // Scan IPs .1 to .254
        final List<String> openList = Collections.synchronizedList(new ArrayList<String>());
        // The latch starts at 254, one per host number; the own address counts down without a
        // task, so the count can still reach zero.
        final CountDownLatch latch = new CountDownLatch(254);
        // With 48 threads and a 350 ms connect limit, 253 hosts take about ceil(253/48) = 6
        // rounds, roughly 2.1 s, inside the 8 s wait.
        ExecutorService executor = Executors.newFixedThreadPool(48);

        for (int i = 1; i <= 254; i++) {
            final String ip = subnetPrefix + i;
            if (ip.equals(ownIp)) { latch.countDown(); continue; }
            executor.execute(new Runnable() {
                public void run() {
                    Socket s = new Socket();
                    NetworkHelper.bindSocket(s);
                    try {
                        // Only a completed TCP handshake adds the address; the synchronized list
                        // accepts adds from several workers at once.
                        s.connect(new InetSocketAddress(ip, 4370), 350);
                        openList.add(ip);
                    } catch (Exception ignored) {
                    } finally {
                        try { s.close(); } catch (IOException ignored) {}
                        // Counting down in finally makes failed connects count too, so the await
                        // is not held up by them.
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // Wait at most 8 seconds.
            latch.await(8, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        // shutdownNow interrupts tasks still running after the wait, so a slow sweep returns only
        // what finished within 8 s.
        executor.shutdownNow();

        openIps.addAll(openList);
        return openIps;
    }

    /**
     * Connects to one address and reads its serial number, firmware, device
     * name and user and record counts.
     */
    public static DeviceInfo probeDevice(String ip, String localIp) {
        DeviceInfo info = new DeviceInfo();
        info.ip = ip;
        // When the address equals the passed-in address and TerminalFacade.hasTerminalKey() is
        // true, no connection is made; the entry stays unreachable and carries only a note.
        if (localIp != null && localIp.equals(ip) && TerminalFacade.hasTerminalKey()) {
            info.note = "المكنة مشغولة باتصال شغال دلوقتي — الفحص اتخطى الجهاز ده";
            return info;
        }

        DeviceSession session = new DeviceSession(ip, 4370, 3500);
        try {
            DeviceSession.SyncPayload d = session.fetchDeviceInfo(0);
            // reachable is set only after fetchDeviceInfo returns, so an address whose port is
            // open but which fails the exchange stays false.
            info.reachable = true;
            info.serial = cleanValue(d.serialNumber);
            info.firmware = cleanValue(d.firmwareVersion);
            // If reading the name throws, reachable, serial and firmware are already filled in,
            // and the catch only adds the error note.
            info.deviceName = cleanValue(session.readOption("~DeviceName"));
            if (d.countsValid) {
                info.note = d.userCount + " مستخدم · " + d.recordCount + " سجل";
            }
        } catch (Exception e) {
            // Any exception, including a failed connect, ends here with its message appended to
            // the note.
            info.note = "البورت مفتوح بس مش بيرد كجهاز ZK: " + e.getMessage();
        } finally {
            session.disconnect();
        }
        return info;
    }

    /** Trims a value; empty, "-" and "—" count as missing. */
    public static String cleanValue(String v) {
        if (v == null) return "";
        String s = v.trim();
        // The placeholders '-' and '—' become empty, so the panel's length checks treat them as
        // absent.
        if (s.length() == 0 || s.equals("-") || s.equals("—")) return "";
        return s;
    }
}
