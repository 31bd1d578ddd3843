/*
 * Runs two connections to one in-process RTMP server against one shared object, once with AMF0 and
 * once with AMF3 encoding. Only the second shared object has a listener, so the queue of changes
 * it fills shows what a peer sees of edits made on the first. The test steps through connect, a
 * property set, a send to the peer's client, a clear, and then the server releasing the object
 * once both sides have closed. It waits on a queue or polls until a deadline at each step, because
 * every effect arrives asynchronously.
 */
package com.quanoria.uv.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.ISharedObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import rtmpstub.RtmpAppServer;

public class SharedObjectTest {

    /** The shared object's client: send("greet", ..) runs here. */
    public static class Client {
        /**
         * Unbounded, so greet can add text from whatever thread calls it.
         */
        final BlockingQueue<Object> greetings = new LinkedBlockingQueue<Object>();

        public void greet(Object text) {
            greetings.add(text);
        }
    }

    /**
     * Takes the next change, failing with "no sync" if none arrives within 10 seconds.
     */
    private static ISharedObject.Change next(BlockingQueue<ISharedObject.Change> seen) throws InterruptedException {
        ISharedObject.Change change = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(change, "no sync");
        return change;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void twoConnectionsShareAnObject(boolean amf3) throws Exception {
        try (RtmpAppServer server = new RtmpAppServer().start()) {
            BlockingQueue<ISharedObject.Change> seen = new LinkedBlockingQueue<ISharedObject.Change>();
            ISharedObject.IListener listener = new ISharedObject.IListener() {
                public void onAsyncError(ISharedObject source, String info, Exception cause) {
                }

                public void onNetStatus(ISharedObject source, Map<String, Object> info) {
                }

                public void onSync(ISharedObject source, List<ISharedObject.Change> changes) {
                    seen.addAll(changes);
                }
            };
            SharedObject[] sos = new SharedObject[2];
            NetConnection[] ncs = new NetConnection[2];
            Client[] clients = {new Client(), new Client()};
            for (int i = 0; i < 2; i++) {
                ncs[i] = new NetConnection();
                ncs[i].objectEncoding(amf3 ? ObjectEncoding.AMF3 : ObjectEncoding.AMF0);
                RemoteCallTest.connect(server, ncs[i]);
                sos[i] = new SharedObject("room", false);
                sos[i].client(clients[i]);
                // Only the second object is listened to, so every change in seen comes from it.
                if (i == 1) {
                    sos[i].addEventListener(listener);
                }
                // Each shared object connects only after its connection is up and its client is
                // set.
                sos[i].connect(ncs[i]);
            }
            // The first change after connecting has code 0.
            assertEquals(0, next(seen).code);
            // The version is read before the edit so the check below can show that the property
            // change raised it.
            int version = sos[1].getVersion();

            sos[0].setProperty("topic", "hello");
            ISharedObject.Change change;
            // Other changes may come before the property update, so changes are skipped until one
            // with code 2 arrives, and that one must name topic.
            do {
                change = next(seen);
            } while (change.code != 2);
            assertEquals("topic", change.name);
            assertEquals("hello", change.newValue);
            assertEquals("hello", sos[1].data().get("topic"));
            assertTrue(sos[1].getVersion() > version);

            sos[0].send("greet", "hi");
            // send on the first object runs greet on the second object's client.
            assertEquals("hi", clients[1].greetings.poll(10, TimeUnit.SECONDS));

            // a clear on one connection removes the keys on both
            sos[0].clear();
            // Polls every 20 ms until both maps are empty, failing after 10 seconds with both maps
            // in the message.
            for (long deadline = System.currentTimeMillis() + 10000; !sos[0].data().isEmpty() || !sos[1].data().isEmpty();) {
                assertTrue(System.currentTimeMillis() < deadline, "not cleared: " + sos[0].data() + " " + sos[1].data());
                Thread.sleep(20);
            }

            sos[0].close();
            sos[1].close();
            // After both objects close, the server drops its data for room; this polls for that
            // with a 10-second deadline.
            for (long deadline = System.currentTimeMillis() + 10000; server.sharedObjectData("room") != null;) {
                assertTrue(System.currentTimeMillis() < deadline, "not released");
                Thread.sleep(20);
            }
            ncs[0].close();
            ncs[1].close();
        }
    }
}
