package com.quanoria.testsupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * nginx with Debian's RTMP module, from src/test/resources/nginx/rtmp.conf, on 127.0.0.1 only. Application "live"
 * relays live streams and records each into recordDir()/NAME.flv; application "vod" plays the FLV files of recordDir().
 * withTls() adds a TLS listener (tlsPort()) in front of the RTMP port, tlsFrontFor(port) one (frontPort()) in front of
 * any loopback port; both use a self-signed certificate for localhost/127.0.0.1 that sslContext() trusts.
 * <pre>try (NginxRtmp nginx = new NginxRtmp().withTls().start()) { ... nginx.rtmpPort() ... }</pre>
 */
public final class NginxRtmp implements AutoCloseable {

    /**
     * These packages are named in the error when a program cannot run.
     */
    private static final String PACKAGES = "nginx libnginx-mod-rtmp libnginx-mod-stream openssl";

    private Path dir;
    private Process process;
    private boolean tls;
    /**
     * 0 means that listener is not configured.
     */
    private int rtmpPort, tlsPort, frontPort, frontTarget;
    private SSLContext sslContext;

    public NginxRtmp withTls() {
        tls = true;
        return this;
    }

    /** Adds a TLS listener that proxies to 127.0.0.1:port (e.g. an RTMPT gateway, for RTMPT over HTTPS). */
    public NginxRtmp tlsFrontFor(int port) {
        // A front listener always implies TLS and a certificate.
        frontTarget = port;
        return withTls();
    }

    public NginxRtmp start() throws IOException {
        dir = Files.createTempDirectory("nginx-rtmp");
        // The record directory is created before nginx starts, so "live" has somewhere to write.
        Files.createDirectory(recordDir());
        rtmpPort = Servers.freePort();
        tlsPort = tls ? Servers.freePort() : 0;
        frontPort = frontTarget != 0 ? Servers.freePort() : 0;
        String conf = Servers.template("/nginx/rtmp.conf", "@DIR@", dir.toString(), "@RTMP_PORT@", "" + rtmpPort,
                "@TLS_PORT@", "" + tlsPort, "@FRONT_PORT@", "" + frontPort, "@FRONT_TARGET@", "" + frontTarget);
        if (tls) {
            // Lines marked "#tls " are enabled. "#front" lines are enabled only when a front
            // target was given; otherwise they become "#" and stay commented out.
            conf = conf.replace("#tls ", "").replace("#front", frontTarget != 0 ? "" : "#");
            // The key and certificate are written into dir before nginx is launched.
            makeCertificate();
        }
        Path confFile = Files.writeString(dir.resolve("nginx.conf"), conf);
        Path log = dir.resolve("nginx.out");
        // -p with a trailing slash makes dir the prefix for relative paths in the configuration.
        process = Servers.launch(log, PACKAGES, "nginx", "-c", confFile.toString(), "-p", dir + "/");
        Servers.awaitPort(process, rtmpPort, log);
        if (tls) {
            Servers.awaitPort(process, tlsPort, log);
        }
        return this;
    }

    private void makeCertificate() throws IOException {
        Process p = Servers.launch(dir.resolve("openssl.out"), PACKAGES, "openssl", "req", "-x509", "-newkey",
                "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                "-keyout", dir.resolve("key.pem").toString(), "-out", dir.resolve("cert.pem").toString());
        try {
            // exitValue is read only after waitFor returned true, so it cannot throw. A hung
            // openssl is killed after 30 seconds.
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException("openssl failed: " + Servers.read(dir.resolve("openssl.out")));
            }
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty keystore, so the context trusts only the generated
            // certificate.
            trust.load(null, null);
            try (InputStream in = Files.newInputStream(dir.resolve("cert.pem"))) {
                trust.setCertificateEntry("nginx", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int rtmpPort() {
        return rtmpPort;
    }

    /** The TLS port in front of rtmpPort() (withTls()). */
    public int tlsPort() {
        return tlsPort;
    }

    /** The TLS port in front of the port given to tlsFrontFor(). */
    public int frontPort() {
        return frontPort;
    }

    /** Where "live" records (NAME.flv, complete once its publisher stopped) and "vod" plays from; gone after close(). */
    public Path recordDir() {
        return dir.resolve("record");
    }

    /** Trusts the certificate of the TLS listeners; for the client's configuration key rtmpsSSLContext. */
    public SSLContext sslContext() {
        return sslContext;
    }

    /** nginx's error log, for failure messages. */
    public String errorLog() {
        return Servers.read(dir.resolve("error.log"));
    }

    @Override
    public void close() {
        // The process is stopped before the directory is deleted, so nothing writes into dir while
        // it is removed.
        Servers.stop(process);
        Servers.delete(dir);
    }
}
