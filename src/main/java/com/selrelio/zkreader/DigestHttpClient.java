/*
 * HTTP client for terminals that guard their web API with Digest authentication (RFC 7616, MD5,
 * qop "auth" or none). Each call is sent once without credentials; on a 401 carrying a Digest
 * challenge it is sent again with the computed Authorization header. Connections go through
 * NetworkHelper.openConnection so they use the terminal's network.
 */
package com.selrelio.zkreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one set of credentials and one timeout for every request it sends. The nonce counter is
 * the only state that changes between calls, and it lives for the life of the client.
 */
public class DigestHttpClient {
    public static class Response {
        public int statusCode;
        /**
         * Starts empty, so a reply with no readable stream still yields a non-null body.
         */
        public String body = "";

        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }
    }

    private final String user;
    private final String password;
    private final int timeoutMs;
    /**
     * Incremented before each use in a qop header, so the first nc sent is 00000001. It is kept
     * across calls and challenges.
     */
    private int nonceCount;

    /**
     * Null credentials become empty strings, so the hash inputs never hold the text null. A
     * timeout of zero or less falls back to 5000 ms, used for both connect and read.
     */
    public DigestHttpClient(String user, String password, int timeoutMs) {
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : 5000;
    }

    public Response get(String url) throws IOException {
        return send("GET", url, null, null);
    }

    public Response post(String url, String body, String contentType) throws IOException {
        return send("POST", url, body, contentType);
    }

    public Response put(String url, String body, String contentType) throws IOException {
        return send("PUT", url, body, contentType);
    }

    /**
     * A reply is returned as it is unless it is a 401 whose WWW-Authenticate value, trimmed and in
     * any case, starts with digest. In that case the first connection is dropped and the request,
     * body included, is sent again with the computed header. A second 401 is returned, not
     * retried, so at most two requests go out per call.
     */
    private Response send(String method, String url, String body, String contentType) throws IOException {
        HttpURLConnection first = open(method, url, body, contentType, null);
        String challenge = first.getHeaderField("WWW-Authenticate");
        if (first.getResponseCode() != 401 || challenge == null
                || !challenge.trim().toLowerCase(Locale.US).startsWith("digest")) {
            return read(first);
        }
        first.disconnect();
        return read(open(method, url, body, contentType, authorization(method, url, challenge)));
    }

    private HttpURLConnection open(String method, String url, String body, String contentType,
                                   String authorization) throws IOException {
        HttpURLConnection c = (HttpURLConnection) NetworkHelper.openConnection(url);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method);
        // Headers must be set before the output stream is opened, which is why Authorization and
        // Content-Type come before the body is written.
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length. Because
            // the body is written here, open returns a connection whose request is already under
            // way.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
        }
        return c;
    }

    private static Response read(HttpURLConnection c) throws IOException {
        Response r = new Response();
        try {
            r.statusCode = c.getResponseCode();
            // For codes of 400 and up the body comes from the error stream, which may be null when
            // the server sent none; the body then stays empty.
            InputStream in = r.statusCode >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
                    r.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } finally {
            // Runs even when reading throws, so the connection is released before the IOException
            // propagates.
            c.disconnect();
        }
        return r;
    }

    /**
     * Package-private and synchronized, so each header gets its own counter value even when calls
     * run at the same time. A missing realm or nonce becomes empty.
     */
    final synchronized String authorization(String method, String url, String challenge) {
        Map<String, String> p = new HashMap<String, String>();
        // Matches name=value pairs, quoted or bare, and lower-cases each name; a repeated name
        // keeps its last value. For example, realm="dev", nonce="abc", qop=auth gives realm dev,
        // nonce abc and qop auth. A bare value stops at a comma or whitespace.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(challenge);
        while (m.find()) p.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        String realm = nz(p.get("realm")), nonce = nz(p.get("nonce"));
        String uri;
        try {
            URL u = new URL(url);
            uri = u.getFile().length() == 0 ? "/" : u.getFile();
        } catch (IOException e) {
            uri = url;
        }
        // HA1 hashes user, realm and password; HA2 hashes method and uri.
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String qop = p.get("qop");
        StringBuilder h = new StringBuilder("Digest username=\"").append(user)
                .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        // Any qop value containing auth, such as auth,auth-int, selects qop=auth. The response
        // then also hashes nc, cnonce and the literal auth; without qop it hashes only HA1, nonce
        // and HA2.
        if (qop != null && qop.contains("auth")) {
            // Eight lowercase hex digits, so the third qop header from this client carries
            // 00000003.
            String nc = String.format(Locale.US, "%08x", ++nonceCount);
            // A new random cnonce for each header, written as unpadded hex, so its length varies.
            String cnonce = Long.toHexString(new SecureRandom().nextLong());
            h.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2))
                    .append('"');
        } else {
            h.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // Echoed back only when the challenge had an opaque parameter, even an empty one.
        if (p.containsKey("opaque")) h.append(", opaque=\"").append(p.get("opaque")).append('"');
        return h.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the lowercase hex text of the MD5 of the UTF-8 bytes. MD5 is required on every Java
     * platform, so the IllegalStateException is not expected.
     */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return DeviceSession.compactHex(digest).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
