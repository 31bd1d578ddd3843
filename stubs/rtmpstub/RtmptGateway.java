// Stand-in for tests: an RTMPT gateway (the HTTP tunnel: /fcs/ident2, /open/1, /send, /idle, /close) on
// loopback that relays each session's bytes to an RTMP server's TCP port. Plain HTTP/1.1 with keep-alive;
// put TLS in front of it for HTTPS. Not part of the library.
package rtmpstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in RTMPT gateway for tests: {@code new RtmptGateway(host, port).start()} listens on a free
 * loopback port and tunnels every session to host:port.
 */
public final class RtmptGateway implements AutoCloseable {

    private static final int[] POLL_STEPS = {1, 3, 5, 9, 17, 33}; // poll interval codes, 0x21 at most

    private final String targetHost;
    private final int targetPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Socket> httpSockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger opened = new AtomicInteger();
    private final AtomicInteger closed = new AtomicInteger();
    private ServerSocket serverSocket;

    public RtmptGateway(final String targetHost, final int targetPort) {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    /** Listens on a free loopback port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    /** Listens on the given loopback port (0: a free one) and returns the port. */
    public int start(final int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread t = new Thread(this::acceptLoop, "rtmptstub-accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sessions opened by /open/1. */
    public int openedSessions() {
        return opened.get();
    }

    /** Sessions closed by a /close request. */
    public int closedSessions() {
        return closed.get();
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        catch (final IOException ignored) {
        }
        for (final Socket s : httpSockets) {
            closeQuietly(s);
        }
        for (final Session s : sessions.values()) {
            closeQuietly(s.upstream);
        }
        sessions.clear();
    }

    private static void closeQuietly(final Socket s) {
        try {
            s.close();
        }
        catch (final IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                httpSockets.add(s);
                final Thread t = new Thread(() -> serve(s), "rtmptstub-http");
                t.setDaemon(true);
                t.start();
            }
            catch (final IOException e) {
                return;
            }
        }
    }

    /** One tunnelled RTMP connection: the upstream socket and what it sent not yet polled. */
    private static final class Session {
        final Socket upstream;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int emptyReplies;
        int pollStep;

        Session(final Socket upstream) {
            this.upstream = upstream;
        }

        /** The poll interval byte followed by the pending bytes. */
        synchronized byte[] drain() {
            if (pending.size() > 0) {
                emptyReplies = 0;
                pollStep = 0;
            }
            else if (++emptyReplies > 10 && pollStep < POLL_STEPS.length - 1) {
                pollStep++;
            }
            final ByteArrayOutputStream b = new ByteArrayOutputStream(pending.size() + 1);
            b.write(POLL_STEPS[pollStep]);
            b.write(pending.toByteArray(), 0, pending.size());
            pending.reset();
            return b.toByteArray();
        }

        synchronized void append(final byte[] data, final int len) {
            pending.write(data, 0, len);
        }
    }

    private void serve(final Socket socket) {
        try (socket) {
            final InputStream in = new BufferedInputStream(socket.getInputStream());
            final OutputStream out = socket.getOutputStream();
            while (true) {
                final String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                final String[] parts = requestLine.split(" ");
                final Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    final int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                // A request with "Expect: 100-continue" never gets an interim 100 here; the stub
                // just waits for the body. An HTTP/1.1 server should answer such a request with
                // 100 Continue or a final status first. A client that holds back its body until
                // then stalls until its own wait runs out.
                final byte[] body = readBody(in, headers);
                final String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
                final boolean keepAlive = parts.length > 2 && parts[2].equals("HTTP/1.1")
                        ? !connection.equals("close") : connection.equals("keep-alive");
                respond(out, parts.length > 1 ? parts[1] : "/", body, keepAlive);
                if (!keepAlive) {
                    return;
                }
            }
        }
        catch (final IOException e) {
            // client gone
        }
        finally {
            httpSockets.remove(socket);
        }
    }

    private void respond(final OutputStream out, final String target, final byte[] body, final boolean keepAlive) throws IOException {
        String path = target;
        if (path.startsWith("http://") || path.startsWith("https://")) { // absolute form, from a proxy
            final int slash = path.indexOf('/', path.indexOf("//") + 2);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        final String[] p = path.split("/"); // "", command, session id, sequence number
        final String command = p.length > 1 ? p[1] : "";
        if (command.equals("open")) {
            final Socket upstream;
            try {
                upstream = new Socket(targetHost, targetPort);
            }
            catch (final IOException e) {
                write(out, 502, "Bad Gateway", new byte[0], keepAlive);
                return;
            }
            final String id = Long.toString(random.nextLong() & Long.MAX_VALUE);
            final Session session = new Session(upstream);
            sessions.put(id, session);
            opened.incrementAndGet();
            final Thread t = new Thread(() -> relay(session), "rtmptstub-relay");
            t.setDaemon(true);
            t.start();
            write(out, 200, "OK", (id + "\n").getBytes(StandardCharsets.US_ASCII), keepAlive);
            return;
        }
        final Session session = p.length > 2 ? sessions.get(p[2]) : null;
        if (session == null || !(command.equals("send") || command.equals("idle") || command.equals("close"))) {
            write(out, 404, "Not Found", new byte[0], keepAlive); // also /fcs/ident2
            return;
        }
        if (command.equals("close")) {
            sessions.remove(p[2]);
            closeQuietly(session.upstream);
            closed.incrementAndGet();
            write(out, 200, "OK", new byte[] {0}, keepAlive);
            return;
        }
        if (command.equals("send") && body.length > 0) {
            try {
                final OutputStream up = session.upstream.getOutputStream();
                up.write(body);
                up.flush();
            }
            catch (final IOException e) {
                // the RTMP server has gone; the client sees it through the missing answers
            }
        }
        write(out, 200, "OK", session.drain(), keepAlive);
    }

    private void relay(final Session session) {
        final byte[] buf = new byte[16384];
        try {
            final InputStream in = session.upstream.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                session.append(buf, n);
            }
        }
        catch (final IOException e) {
            // closed
        }
    }

    private static void write(final OutputStream out, final int status, final String reason, final byte[] body,
                              final boolean keepAlive) throws IOException {
        final String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: application/x-fcs\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: " + (keepAlive ? "Keep-Alive" : "close") + "\r\n\r\n";
        final ByteArrayOutputStream b = new ByteArrayOutputStream(head.length() + body.length);
        b.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
        b.write(body, 0, body.length);
        out.write(b.toByteArray()); // one write: headers and body arrive together
        out.flush();
    }

    private static byte[] readBody(final InputStream in, final Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                final String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunked body");
                }
                final int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
                        // trailers
                    }
                    return b.toByteArray();
                }
                b.write(readFully(in, size), 0, size);
                readLine(in);
            }
        }
        final String length = headers.get("content-length");
        return readFully(in, length == null ? 0 : Integer.parseInt(length));
    }

    private static byte[] readFully(final InputStream in, final int len) throws IOException {
        final byte[] b = new byte[len];
        for (int off = 0; off < len; ) {
            final int n = in.read(b, off, len - off);
            if (n < 0) {
                throw new IOException("truncated body");
            }
            off += n;
        }
        return b;
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(final InputStream in) throws IOException {
        final ByteArrayOutputStream b = new ByteArrayOutputStream(64);
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}
