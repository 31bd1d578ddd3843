/*
 * Tests remote calls over a real connection to an in-process RTMP application server. The static
 * connect and call helpers turn the connection's asynchronous callbacks into values: each helper
 * registers a listener or responder that puts what arrives into a blocking queue, then waits up to
 * 10 seconds on that queue. The two tests use these helpers for calls from client to server and
 * for server calls back into a client object that is set on the connection before connect.
 */
package com.quanoria.uv.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.Responder;
import com.quanoria.uv.client.INetConnection;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rtmpstub.RtmpAppServer;

public class RemoteCallTest {

    /** The client object the server calls through callClient. */
    public static class Client {
        /**
         * The server reaches this through callClient; 21 comes back as 42.0, and the result is a
         * double whatever Number type was decoded.
         */
        public double twice(Number x) {
            return 2 * x.doubleValue();
        }
    }

    /** Connects to the stand-in server and waits for Connect.Success. */
    static NetConnection connect(RtmpAppServer server, NetConnection nc) throws InterruptedException {
        // Both listener methods feed one queue, so an IO error text comes out of poll where the
        // success code was expected, and the assertion below fails with that text.
        BlockingQueue<Object> status = new ArrayBlockingQueue<Object>(16);
        nc.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                status.add(info.get("code"));
            }

            @Override
            public void onIOError(INetConnection source, String info) {
                status.add(info);
            }
        });
        nc.connect("rtmp://127.0.0.1:" + server.getPort() + "/app");
        // Only the first status is checked; poll returns null after 10 seconds, which also fails
        // the assertion.
        assertEquals(INetConnection.CONNECT_SUCCESS, status.poll(10, TimeUnit.SECONDS));
        assertTrue(nc.connected());
        return nc;
    }

    /** Calls a server method and returns what reached the responder: the result, or the status code. */
    static Object call(NetConnection nc, String name, Object... args) throws InterruptedException {
        // Capacity 1 matches the single answer a call expects.
        BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
        nc.call(name, new Responder() {
            public void onResult(Object result) {
                answer.add(result);
            }

            public void onStatus(Map<String, Object> status) {
                // The prefix keeps a status apart from a result, so a failed call compares as
                // "status " plus the code.
                answer.add("status " + status.get("code"));
            }
        }, args);
        // Returns null if neither callback fires within 10 seconds.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void callGetsTheServersResultAndAnUnknownMethodFails() throws Exception {
        try (RtmpAppServer server = new RtmpAppServer().start()) {
            NetConnection nc = connect(server, new NetConnection());
            // 40 + 2.5 gives 42.5; the cast to Number allows for whichever numeric type the
            // decoding yields.
            assertEquals(42.5, ((Number) call(nc, "add", 40, 2.5)).doubleValue());
            assertEquals("status " + INetConnection.CALL_FAILED, call(nc, "noSuchMethod", 1));
            nc.close();
        }
    }

    @Test
    void serverCallsTheClientObject() throws Exception {
        try (RtmpAppServer server = new RtmpAppServer().start()) {
            NetConnection nc = new NetConnection();
            // The client object is set before connecting, so the server can call it as soon as the
            // connection is up.
            nc.client(new Client());
            connect(server, nc);
            // callClient with "twice" and 21 makes the server call Client.twice(21), and the 42.0
            // it returns comes back as this call's result.
            assertEquals(42.0, ((Number) call(nc, "callClient", "twice", 21)).doubleValue());
            assertEquals("status " + INetConnection.CALL_FAILED, call(nc, "callClient", "missing", 1));
            nc.close();
        }
    }
}
