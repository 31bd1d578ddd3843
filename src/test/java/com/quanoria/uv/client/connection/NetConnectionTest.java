/*
 * Runs NetConnection against a local nginx rtmp server started once for the whole class. Each test
 * connects through connect(), which queues the code of every net status event. The test then takes
 * codes in order with nextCode(), waiting up to 10 s for each. The tests cover a successful
 * connect and close, a rejected application and a port with no server. A test without a server
 * checks how UrlInfo splits and compares URLs.
 */
package com.quanoria.uv.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.testsupport.NginxRtmp;
import com.quanoria.testsupport.Servers;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.client.INetConnection;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connect over rtmp to nginx. */
class NetConnectionTest {

    private static NginxRtmp nginx;

    /**
     * The listener adds codes on the connection's own thread while the test thread polls them,
     * hence a blocking queue. JUnit makes a new instance for each test, so each test has its own
     * queue.
     */
    private final BlockingQueue<String> codes = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void startNginx() throws IOException {
        nginx = new NginxRtmp().start();
    }

    @AfterAll
    static void stopNginx() {
        if (nginx != null) {
            nginx.close();
        }
    }

    private NetConnection connect(String uri) {
        NetConnection connection = new NetConnection();
        // The listener is added before connect() so the first status event cannot be missed.
        connection.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                codes.add((String) info.get("code"));
            }
        });
        connection.connect(uri);
        return connection;
    }

    private String nextCode() throws InterruptedException {
        // A null result means no event arrived within 10 s, and the assertion below reports that.
        String code = codes.poll(10, TimeUnit.SECONDS);
        assertNotNull(code, "no net status event");
        return code;
    }

    @Test
    void connectsCountsAndCloses() throws Exception {
        String uri = "rtmp://127.0.0.1:" + nginx.rtmpPort() + "/live";
        NetConnection connection = connect(uri);

        assertEquals(INetConnection.CONNECT_SUCCESS, nextCode());
        assertTrue(connection.connected());
        assertEquals(uri, connection.uri());
        String log = nginx.errorLog();
        // The server's error log shows the app name and tc_url that the connect command sent,
        // which proves the URI reached the server as given.
        assertTrue(log.contains("app='live'") && log.contains("tc_url='" + uri + "'"), log);
        // more than the 3073 handshake bytes each way: the connect command and its answer
        ProtocolLayerInfo info = connection.getInfo();
        assertTrue(info.readBytes > 3073 && info.writtenBytes > 3073, info.toString());

        connection.close();
        assertEquals(INetConnection.CONNECT_CLOSED, nextCode());
        assertFalse(connection.connected());
    }

    @Test
    void urlGivesApplicationAndInstance() {
        // For path "live/room", the whole path is the app, the last segment is the instance, and
        // the scope is the default one.
        UrlInfo url = UrlInfo.parseUrl("rtmp://127.0.0.1/live/room", 1935);
        assertEquals("room", url.instance);
        assertEquals(UrlInfo.DEFAULT_SCOPE_INSTANCE, url.scope);
        assertEquals("live/room", url.getApp());

        // An upper-case scheme parses to an equal UrlInfo with the same hash code.
        UrlInfo upper = UrlInfo.parseUrl("RTMP://127.0.0.1/live/room", 1935);
        assertEquals(url, upper);
        assertEquals(url.hashCode(), upper.hashCode());
    }

    @Test
    void unknownApplicationReportsFailure() throws Exception {
        NetConnection connection = connect("rtmp://127.0.0.1:" + nginx.rtmpPort() + "/nosuchapp");

        String code = nextCode();
        // The server may refuse an unknown app with any of these three codes, so the test accepts
        // each.
        assertTrue(Set.of(INetConnection.CONNECT_FAILED, INetConnection.CONNECT_CLOSED, INetConnection.CONNECT_REJECTED).contains(code), code);
        assertFalse(connection.connected());
    }

    @Test
    void closedPortReportsFailure() throws Exception {
        // No server was started on this freshly chosen port, so the connect attempt itself fails.
        NetConnection connection = connect("rtmp://127.0.0.1:" + Servers.freePort() + "/live");

        assertEquals(INetConnection.CONNECT_FAILED, nextCode());
        assertFalse(connection.connected());
    }
}
