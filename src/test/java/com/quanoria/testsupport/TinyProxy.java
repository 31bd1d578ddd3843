/*
 * Starts a tinyproxy process for tests in a new temporary directory, from a config template filled
 * in with that directory and a port, and returns only once the process is answering on that port.
 * start() must run before proxyPort(), log() or close(), because they use the directory, port and
 * process it sets. close() stops the process and deletes the directory.
 */
package com.quanoria.testsupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Debian's tinyproxy from src/test/resources/tinyproxy/tinyproxy.conf: an HTTP proxy on 127.0.0.1:proxyPort(). */
public final class TinyProxy implements AutoCloseable {

    private Path dir;
    private Process process;
    private int port;

    public TinyProxy start() throws IOException {
        dir = Files.createTempDirectory("tinyproxy");
        port = Servers.freePort();
        // The @DIR@ and @PORT@ placeholders get the temp directory and the port, so the config's
        // listen port and log path match what proxyPort() and log() read.
        Path conf = Files.writeString(dir.resolve("tinyproxy.conf"),
                Servers.template("/tinyproxy/tinyproxy.conf", "@DIR@", dir.toString(), "@PORT@", "" + port));
        Path log = dir.resolve("tinyproxy.out");
        process = Servers.launch(log, "tinyproxy", "tinyproxy", "-d", "-c", conf.toString());
        Servers.awaitPort(process, port, log);
        return this;
    }

    public int proxyPort() {
        return port;
    }

    /** tinyproxy's log (one line a request), for checking that traffic went through it. */
    public String log() {
        return Servers.read(dir.resolve("tinyproxy.log"));
    }

    @Override
    public void close() {
        Servers.stop(process);
        Servers.delete(dir);
    }
}
