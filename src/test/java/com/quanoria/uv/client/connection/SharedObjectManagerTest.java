/*
 * Drives SharedObjectManager directly, with no network: a lambda or a list's add method takes the
 * place of the outgoing message sink, and SharedObjectMessage values built in the test take the
 * place of incoming messages. Local edits go through getData() and leave only on flush(), while
 * applyChanges merges server events into the same map and returns the changes it reports. The
 * tests check the version carried by requests, how local puts and null values survive server
 * events, how a send event is handled when there is no method invoker, whether puts made during
 * concurrent flushes are lost, and message equality.
 */
package com.quanoria.uv.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SharedObjectManagerTest {

    @Test
    void requestsCarryTheVersionLastReceived() {
        List<SharedObjectMessage> sent = new ArrayList<SharedObjectMessage>();
        // sent::add captures every message flush() hands to the sink, so the test can inspect the
        // version written into it.
        SharedObjectManager manager = new SharedObjectManager("so", false, new NetConnectionApi.NullStreamHandler(), sent::add);

        // A message at version 7 with no events still moves the manager to version 7.
        manager.applyChanges(new SharedObjectMessage("so", 7, false));
        manager.getData().put("x", 1);
        // The flush after the put carries 7, the last version received, not a number the client
        // made up.
        manager.flush();

        assertEquals(7, manager.getVersion());
        assertEquals(7, sent.get(0).version);
    }

    @Test
    void dataKeepsTheLastPutAndGivesNullsBack() {
        SharedObjectManager manager = new SharedObjectManager("so", false, new NetConnectionApi.NullStreamHandler(), m -> { });
        manager.getData().put("x", 1);
        manager.flush();
        manager.getData().put("x", 2);
        // Two code 5 events for x follow the unflushed local put of 2, and code 4 events with null
        // values follow for owner and note.
        SharedObjectMessage answers = new SharedObjectMessage("so", 1, false);
        answers.events.add(new SharedObjectEvent(5, "x", null));
        answers.events.add(new SharedObjectEvent(5, "x", null));
        answers.events.add(new SharedObjectEvent(4, "owner", null));
        answers.events.add(new SharedObjectEvent(4, "note", null));
        manager.applyChanges(answers);

        // After the merge, x still holds the local 2 rather than being replaced.
        assertEquals(2, manager.getData().get("x"));
        Map<String, Object> copy = new HashMap<String, Object>(manager.getData());
        // owner is present with a null value, which a copy of the map and values() both show.
        assertTrue(copy.containsKey("owner"));
        assertEquals(null, copy.get("owner"));
        assertTrue(manager.getData().values().contains(null));

        // Because the stored value is null, both put and remove return null here, the same as for
        // a missing key.
        assertEquals(null, manager.getData().put("owner", "x"));
        assertEquals(null, manager.getData().remove("owner"));
        SharedObjectMessage removal = new SharedObjectMessage("so", 2, false);
        removal.events.add(new SharedObjectEvent(9, "note", null));
        // A code 9 event for note yields a change with code 2, name note and a null old value,
        // since the old value was itself null.
        ISharedObject.Change removed = manager.applyChanges(removal).get(0);
        assertEquals(2, removed.code);
        assertEquals("note", removed.name);
        assertEquals(null, removed.oldValue);
    }

    @Test
    void serverSendWithoutASharedObjectLeavesTheRestApplied() {
        SharedObjectManager manager = new SharedObjectManager("so", false, new NetConnectionApi.NullStreamHandler(), m -> { });
        // A no-op invoker, so the test looks only at what applyChanges returns and at the data.
        manager.setMethodInvoker((object, method, callback, args) -> { });
        SharedObjectMessage message = new SharedObjectMessage("so", 1, false);
        // A code 6 event carrying an argument array comes first, so its handling must not stop the
        // code 4 event that follows.
        message.events.add(new SharedObjectEvent(6, "greet", new Object[] { "hi" }));
        message.events.add(new SharedObjectEvent(4, "topic", "hello"));

        // Only one change is reported, and topic is still applied.
        assertEquals(1, manager.applyChanges(message).size());
        assertEquals("hello", manager.getData().get("topic"));
    }

    @Test
    void changesRecordedWhileFlushingAreAllSent() throws Exception {
        AtomicInteger sentEvents = new AtomicInteger();
        SharedObjectManager manager = new SharedObjectManager("so", false, new NetConnectionApi.NullStreamHandler(),
                                                              m -> sentEvents.addAndGet(m.events.size()));
        AtomicBoolean done = new AtomicBoolean();
        Thread flusher = new Thread(() -> {
            while (!done.get()) {
                manager.flush();
            }
        });
        flusher.start();
        try {
            for (int i = 0; i < 2000; i++) {
                manager.getData().put("k" + i, i);
            }
        } finally {
            done.set(true);
            flusher.join();
        }
        // A last flush after the join sends whatever the flusher thread missed; the total must be
        // exactly 2000, with no put lost or sent twice.
        manager.flush();
        assertEquals(2000, sentEvents.get());
    }

    @Test
    void messagesEqualIgnoringNameCaseHashAlike() {
        SharedObjectMessage lower = new SharedObjectMessage("room", 3, false);
        SharedObjectMessage upper = new SharedObjectMessage("Room", 3, false);
        // Names that differ only in case compare equal and hash alike, as a hash-based collection
        // needs.
        assertEquals(lower, upper);
        assertEquals(lower.hashCode(), upper.hashCode());
    }
}
