/*
 * Identifies what answers at a host by trying protocol clients one after another and returning the
 * first that reports usable device details. probe checks the zkPort socket and, if it is open,
 * asks the native client for its state. It then tries three HTTP clients on httpPort with the same
 * credentials, and finally a client on fixed port 5010. Each step appends to a text log in the
 * ProbeResult, and answered tells whether any step succeeded.
 */
package com.selrelio.zkreader;

import java.net.InetSocketAddress;
import java.net.Socket;

import unnamed.Brand;
import unnamed.DeviceInfo;
import unnamed.ReaderState;

/**
 * Detect by asking. The device tells us what it is.
 *
 * Order matters. ZK's own protocol first, then the HTTP CGI ones
 * (ISAPI, Dahua, COSEC), then Anviz. The first one that answers is the answer.
 */
public abstract class DeviceProbe {

    /**
     * Result of one probe: info starts as a fresh DeviceInfo and is replaced only by the step that
     * answers.
     */
    public static final class ProbeResult {
        public DeviceInfo info = new DeviceInfo();
        public boolean answered;
        public StringBuilder log = new StringBuilder();
    }

    /**
     * Only opens and closes a TCP connection within the timeout; no data is sent, and any failure,
     * including an unresolvable host or a timeout, reads as closed.
     */
    public static boolean isPortOpen(String host, int port, int timeoutMs)
    {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and failure alike, so the probe socket does not stay open.
            try { s.close(); } catch (Exception ig) {}
        }
    }

    public static ProbeResult probe(String host, int zkPort, int httpPort,
                                    String httpUser, String httpPass,
                                    int timeoutMs)
    {
        ProbeResult pr = new ProbeResult();
        pr.info.label = host;

        // ZK port answers: try the ZK protocol for real, an open port alone
        // proves nothing.
        boolean zkOpen = isPortOpen(host, zkPort, timeoutMs);
        // The connect check lets a closed port skip the protocol client instead of waiting on it.
        if (zkOpen) {
            pr.log.append("TCP ").append(zkPort).append(" open. ");
            ZkClient s = new ZkClient(host, zkPort,
                    ReaderState.state, timeoutMs);
            try {
                DeviceInfo di = s.getSyncState();
                // A reply counts only with a serial that is non-empty and not "-"; anything else
                // falls through to the HTTP probes.
                if (di.serialNumber != null
                        && di.serialNumber.length() > 0
                        && !"-".equals(di.serialNumber)) {
                    di.label = host;
                    di.count = zkPort;
                    pr.info = di;
                    pr.answered = true;
                    pr.log.append("ZK answered: ").append(di.describe());
                    return pr;

                }
                pr.log.append("ZK port open but no serial. ");
            } catch (Exception e) {
                pr.log.append("ZK failed: ").append(e.getMessage()).append(". ");
            } finally {
                // Runs even after the return above, so the client is closed however this step
                // ends.
                s.close();
            }
        } else {
            pr.log.append("TCP ").append(zkPort).append(" closed. ");
        }

        // ISAPI
        try {
            IsapiClient hk = new IsapiClient(host, httpPort,
                    httpUser, httpPass, timeoutMs);
            DeviceInfo di = hk.getSyncState();
            // Each HTTP step sets its own bar: this one and the third accept a model or a serial,
            // while the second needs a model.
            if (di.model.length() > 0 || di.serialNumber.length() > 0) {
                pr.info = di;
                pr.answered = true;
                pr.log.append("ISAPI answered: ").append(di.describe());
                return pr;

            }
            pr.log.append("ISAPI empty answer. ");
        } catch (Exception e) {
            pr.log.append("ISAPI no: ").append(e.getMessage()).append(". ");
        }

        // Dahua CGI
        try {
            ZkDevice dh = new ZkDevice(host, httpPort,
                    httpUser, httpPass, timeoutMs);
            DeviceInfo di = dh.getSyncState();
            if (di.model.length() > 0) {
                pr.info = di;
                pr.answered = true;
                pr.log.append("Dahua CGI answered: ").append(di.describe());
                return pr;

            }
            pr.log.append("Dahua CGI empty answer. ");
        } catch (Exception e) {
            pr.log.append("Dahua CGI no: ").append(e.getMessage()).append(". ");
        }

        // COSEC device.cgi
        try {
            MatrixCosecClient cs = new MatrixCosecClient(host, httpPort,
                    httpUser, httpPass, timeoutMs);
            DeviceInfo di = cs.getSyncState();
            if (di.model.length() > 0 || di.serialNumber.length() > 0) {
                pr.info = di;
                pr.answered = true;
                pr.log.append("COSEC device.cgi answered: ").append(di.describe());
                return pr;

            }
            pr.log.append("COSEC empty answer. ");
        } catch (Exception e) {
            pr.log.append("COSEC no: ").append(e.getMessage()).append(". ");
        }

        // Anviz on port 5010
        try {
            // Uses port 5010 regardless of the ports passed in, and reuses the HTTP credentials.
            AnvizClient an = new AnvizClient(host, 5010,
                    httpUser, httpPass, timeoutMs);
            DeviceInfo di = an.getSyncState();
            an.close();
            // Unlike the earlier steps, any reply that does not throw counts as an answer, with no
            // check on its fields.
            pr.info = di;
            pr.answered = true;
            pr.log.append("Anviz answered: ").append(di.describe());
            return pr;
        } catch (Exception e) {
            pr.log.append("Anviz no: ").append(e.getMessage()).append(". ");
        }

        pr.log.append("Nothing answered as a known brand.");
        // pr.info is still the DeviceInfo created with the result, because no failed step assigns
        // it.
        pr.info.kind = Brand.UNKNOWN;
        pr.info.label = host;
        pr.answered = false;
        return pr;
    }
}
