package com.quanoria.testsupport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * rtmpsrv of Debian's rtmpdump: the server side of the RTMP handshake, plain and encrypted (rtmpe). Its port is
 * fixed: PORT (1935, on all interfaces). It serves one connection at a time: answers connect (_result with
 * NetConnection.Connect.Success), createStream (_result with stream id 1, 2, ..) and getStreamLength, ignores
 * the rest, and on play logs an rtmpdump command line and closes the connection. Its standard input stays an
 * open pipe until close() sends "q".
 */
public final class RtmpSrv implements AutoCloseable {

    public static final int PORT = 1935;

    private Path dir;
    private Process process;
    private OutputStream stdin;

    public RtmpSrv start() throws IOException {
        // The port is fixed. If another server already listens there, awaitPort would succeed
        // against it, so start fails first.
        if (Servers.accepts(PORT)) {
            throw new IOException("port " + PORT + " is already in use: rtmpsrv cannot listen on it");
        }
        dir = Files.createTempDirectory("rtmpsrv");
        Path log = dir.resolve("rtmpsrv.out");
        process = Servers.launch(log, "rtmpdump", "rtmpsrv");
        stdin = process.getOutputStream();
        Servers.awaitPort(process, PORT, log);
        return this;
    }

    /** What rtmpsrv logged so far (it logs every packet it receives), for failure messages. */
    public String log() {
        return Servers.read(dir.resolve("rtmpsrv.out"));
    }

    @Override
    public void close() {
        // process is null when start never reached the launch.
        if (process != null) {
            try {
                // "q" on standard input asks rtmpsrv to quit. It gets 3 seconds before
                // Servers.stop ends it.
                stdin.write('q');
                stdin.flush();
                process.waitFor(3, TimeUnit.SECONDS);
            } catch (IOException e) {
                // already gone
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the process is still stopped below.
                Thread.currentThread().interrupt();
            }
            Servers.stop(process);
        }
        Servers.delete(dir);
    }
}
