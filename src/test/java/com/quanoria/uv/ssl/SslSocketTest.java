/*
 * Tests SslSocket against the JDK's own TLS server socket, and checks its behaviour when a
 * handshake fails. The first test makes a self-signed key with the JDK keytool and builds a server
 * context and a client context from that one store. It then moves 300 KiB each way through
 * SslSocket's streams, reading with read(), with IoUtils.readFullyWithTimeout and by waiting on
 * available(), and finally checks end of stream and a failed flush once the JDK peer has closed.
 * The second test wraps a plain socket that receives an HTTP request and expects the constructor
 * to throw and close the socket.
 */
package com.quanoria.uv.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.IoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslSocketTest {

    /**
     * 300 * 1024 = 307200 bytes, above the 262144 of 256 KiB, so a single transfer cannot fit one
     * buffer.
     */
    private static final int SIZE = 300 * 1024; // more than the 256 KiB staging buffers

    @TempDir
    Path dir;

    @Test
    void handshakeWithJdkServerAndBulkBothWays() throws Exception {
        // The key store lives in the test's temporary directory, so each run gets a fresh key.
        final File store = dir.resolve("key.p12").toFile();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // waitFor returning true only means keytool exited within 60 seconds; a bad store shows up
        // at load.
        assertEquals(true, keytool.waitFor(60, TimeUnit.SECONDS));
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server needs only its key; null trust managers and random source leave the JDK
        // defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store supplies the client's trust managers, so the client accepts the
        // self-signed server key.
        tmf.init(ks);
        final SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        final byte[] up = new byte[SIZE];
        final byte[] down = new byte[SIZE];
        // Different seeds make up and down differ, so data echoed back by mistake would fail the
        // comparison.
        new Random(1).nextBytes(up);
        new Random(2).nextBytes(down);

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 20 seconds instead of hanging if the client never connects.
            server.setSoTimeout(20000);
            // The JDK peer reads everything, then sends its own data back; on the client's next
            // byte it sends them once more and closes.
            final CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    peer.setSoTimeout(20000);
                    final byte[] got = new byte[SIZE];
                    // The peer answers only after readFully has collected all SIZE bytes.
                    new DataInputStream(peer.getInputStream()).readFully(got);
                    final OutputStream out = peer.getOutputStream();
                    out.write(down);
                    out.flush();
                    // Blocks until the client's single byte arrives, which triggers the second
                    // copy.
                    peer.getInputStream().read();
                    out.write(down);
                    out.flush();
                    return got;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                // The try block closes SslSocket before the peer's result is read below.
                try (SslSocket socket = new SslSocket(clientContext.createSSLEngine())) {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
                    final OutputStream out = socket.getOutputStream();
                    out.write(up, 0, SIZE); // one write larger than the staging buffer
                    out.flush();

                    final InputStream in = socket.getInputStream();
                    final byte[] got = new byte[SIZE];
                    got[0] = (byte) in.read(); // read() waits for the first record
                    // polled through available(), as the handshake and the transports read
                    IoUtils.readFullyWithTimeout(in, got, 1, SIZE / 2, 20);
                    for (int off = 1 + SIZE / 2, n; off < SIZE; off += n) {
                        // Each read may return fewer bytes than asked, and off moves on by
                        // whatever arrived.
                        n = in.read(got, off, SIZE - off); // blocking reads for the rest
                    }
                    assertArrayEquals(down, got);

                    // This byte unblocks the peer's read, which then sends down again and closes.
                    out.write(1);
                    out.flush();
                    // available() alone, with no read, takes in a burst larger than the decrypt buffer
                    while (in.available() < SIZE) {
                        Thread.sleep(5);
                    }
                    // With everything already buffered, a single read returns all SIZE bytes.
                    assertEquals(SIZE, in.read(got, 0, SIZE));
                    assertArrayEquals(down, got);
                    // The peer has closed, so the next read reports end of stream.
                    assertEquals(-1, in.read());
                    out.write(1);
                    // The write is only buffered; the flush sends it to the closed peer and
                    // throws.
                    assertThrows(IOException.class, out::flush); // the peer has closed
                }
                // the JDK peer's close waits for ours
                assertArrayEquals(up, received.get(20, TimeUnit.SECONDS));
            });
        }
    }

    @Test
    void failedServerHandshakeThrowsAndClosesTheSocket() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                Socket plain = listener.accept()) {
            client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); // no TLS
            client.shutdownOutput();
            // The plain HTTP bytes that arrive are not a TLS handshake, so the constructor throws.
            assertThrows(IOException.class, () -> new SslSocket(plain, SSLContext.getDefault().createSSLEngine()));
            // A failed handshake also leaves the socket it was given closed.
            assertTrue(plain.isClosed());
        }
    }
}
