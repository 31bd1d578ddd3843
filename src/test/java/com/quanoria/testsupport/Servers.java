package com.quanoria.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Free loopback ports and the process plumbing shared by the server helpers. */
public final class Servers {

    static final long START_TIMEOUT_MS = 10_000;

    private Servers() {
    }

    /** A port free on 127.0.0.1 right now. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so another
        // process can take the port before the caller binds it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Whether 127.0.0.1:port accepts a connection. */
    public static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            // The 200 ms connect timeout keeps each poll of awaitPort short.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A resource of src/test/resources with each key of keyValues replaced by the value after it. */
    static String template(String resource, String... keyValues) throws IOException {
        // A missing resource gives a null stream and fails with NullPointerException.
        try (InputStream in = Servers.class.getResourceAsStream(resource)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // keyValues holds pairs; an odd count throws ArrayIndexOutOfBoundsException.
            // Replacements run in order, so a value containing a later key is replaced too.
            for (int i = 0; i < keyValues.length; i += 2) {
                text = text.replace(keyValues[i], keyValues[i + 1]);
            }
            return text;
        }
    }

    /** Starts cmd with stdout and stderr into log; a missing program fails naming the Debian packages. */
    static Process launch(Path log, String packages, String... cmd) throws IOException {
        if (Files.isExecutable(Path.of("/usr/sbin", cmd[0]))) {
            // This rewrites cmd[0] in the caller's array.
            cmd[0] = "/usr/sbin/" + cmd[0]; // not in a plain user's PATH on Debian
        }
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        } catch (IOException e) {
            throw new IOException(cmd[0] + " cannot run (apt-get install " + packages + ")", e);
        }
    }

    /** Waits (bounded) until the port accepts; fails with the log if the process ends or time runs out. */
    static void awaitPort(Process p, int port, Path log) throws IOException {
        // The 10 s deadline is checked between polls spaced 50 ms apart.
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!accepts(port)) {
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                // A failed start is stopped, so no process outlives the exception.
                stop(p);
                throw new IOException("server on port " + port + " did not start: " + read(log));
            }
            sleep(50);
        }
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // The exception text is returned instead, so failure messages can still be built.
            return e.toString();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void stop(Process p) {
        if (p == null) {
            return;
        }
        p.destroy();
        try {
            // A polite destroy gets 5 s; only then is the process killed, so this waits about 10 s
            // at most.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    static void delete(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes files before their directories. Undeletable entries are
            // skipped.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // best effort
        }
    }
}
