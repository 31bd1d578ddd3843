package com.quanoria.uv.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.uv.message.SharedObjectMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SharedObjectManagerTest {

    @Test
    void requestsCarryTheVersionLastReceived() {
        List<SharedObjectMessage> sent = new ArrayList<SharedObjectMessage>();
        SharedObjectManager manager = new SharedObjectManager("so", false, new NetConnectionApi.NullStreamHandler(), sent::add);

        manager.applyChanges(new SharedObjectMessage("so", 7, false));
        manager.getData().put("x", 1);
        manager.flush();

        assertEquals(7, manager.getVersion());
        assertEquals(7, sent.get(0).version);
    }
}
