/*
 * Publishes generated FLV files to a local nginx rtmp server and checks the media that comes back.
 * The server either records it to a file under recordDir() or sends it live to a second connection
 * that writes it with FlvVideo. Events collects the status codes from connection and stream
 * listeners, and await() consumes them in order. publish() plays the file through a controller
 * attached to the stream as camera and microphone, then waits for the send buffer to drain before
 * closing. assertSameMedia() compares the timestamps and bodies of the audio and video tags as
 * written with those read back.
 */
package com.quanoria.uv.client.connection;

import static com.quanoria.uv.fformat.FlvSamples.AUDIO;
import static com.quanoria.uv.fformat.FlvSamples.VIDEO;
import static com.quanoria.uv.fformat.FlvSamples.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.testsupport.NginxRtmp;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.camera.MediaStreamCamera;
import com.quanoria.uv.client.microphone.MediaStreamMicrophone;
import com.quanoria.uv.client.video.FlvVideo;
import com.quanoria.uv.fformat.FlvSamples;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publish an FLV file to nginx-rtmp's recording live application and play it live. */
class PublishPlayTest {

    static NginxRtmp nginx;

    /**
     * One directory is shared by every test in the class, so each test uses its own input and
     * output file names.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void startNginx() throws Exception {
        nginx = new NginxRtmp().start();
    }

    @AfterAll
    static void stopNginx() {
        nginx.close();
    }

    /** Status codes (and errors) as they arrive, in order. */
    static final class Events extends LinkedBlockingQueue<Object> {
        final INetConnection.IListener connection = new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                // Both listeners feed the same queue, so connection and stream codes keep the
                // order in which they arrived.
                add(info.get("code"));
            }

            @Override
            public void onIOError(INetConnection source, String info) {
                // Errors go into the queue as text, so a failed await() shows them among the
                // events seen.
                add("IOError " + info);
            }
        };
        /**
         * Filled on the listener thread. Read only after await("onMetaData") has taken the
         * matching marker.
         */
        final List<Map<String, Object>> metaData = new ArrayList<Map<String, Object>>();
        final INetStream.IListener stream = new INetStream.ListenerAdapter() {
            @Override
            public void onNetStatus(INetStream source, Map<String, Object> info) {
                add(info.get("code"));
            }

            @Override
            public void onMetaData(INetStream source, Map<String, Object> info) {
                metaData.add(info);
                add("onMetaData");
            }

            @Override
            public void onIOError(INetStream source, String info) {
                add("IOError " + info);
            }
        };

        /** Waits for the code, skipping others; fails with what came instead. */
        void await(Object code) throws InterruptedException {
            List<Object> seen = new ArrayList<Object>();
            // Each poll waits up to 10 s. Events that do not match are kept in seen, and the loop
            // ends when a poll times out.
            for (Object o; (o = poll(10, TimeUnit.SECONDS)) != null; seen.add(o)) {
                if (o.equals(code)) {
                    return;
                }
            }
            // Reached only on a timeout. Comparing the code with the list always fails here, and
            // the message prints everything that arrived instead.
            assertEquals(code, seen, "awaited");
        }
    }

    static NetConnection connect(NetConnection nc, String app, Events events) throws InterruptedException {
        return connect(nc, nginx.rtmpPort(), app, events);
    }

    static NetConnection connect(NetConnection nc, int port, String app, Events events) throws InterruptedException {
        nc.addEventListener(events.connection);
        // nginx-rtmp reads commands as AMF0 only
        nc.objectEncoding(ObjectEncoding.AMF0);
        nc.connect("rtmp://127.0.0.1:" + port + "/" + app);
        // Every test needs a live connection before it goes on. Codes before success are skipped.
        events.await(INetConnection.CONNECT_SUCCESS);
        return nc;
    }

    /**
     * Publishes the file live as a user does (controller, camera and microphone attached to the stream), waits until
     * nothing is left to send, then closes; returns the bytes still waiting to be sent when the file had been read.
     */
    static int publish(NetConnection nc, String name, File flv, Events events, Consumer<RtmpClientStream> started) throws Exception {
        RtmpClientStream ns = new RtmpClientStream(nc);
        ns.addEventListener(events.stream);
        MediaStreamController controller = new MediaStreamController();
        ns.attachCamera(new MediaStreamCamera(controller), -1);
        ns.attachAudio(new MediaStreamMicrophone(controller));
        CountDownLatch stopped = new CountDownLatch(1);
        controller.addListener(new IMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(long duration, IMediaStream stream) {
                // Only a stop that carries a stream counts as the file having been read to its
                // end.
                if (stream != null) {
                    stopped.countDown();
                }
            }
        });
        ns.publish(name, INetStream.LIVE);
        // The started hook runs after PUBLISH_START and before any media, so metadata or a lower
        // upload limit applies from the first tag.
        events.await(INetStream.PUBLISH_START);
        started.accept(ns);
        FlvFileMediaStream source = new FlvFileMediaStream(flv);
        controller.play(source, -1);
        assertTrue(stopped.await(20, TimeUnit.SECONDS), "file read");
        // Sampled right after the file was read. A positive value means media was still queued, as
        // an upload limit causes.
        int queued = ns.bufferSize();
        // Waits up to 20 s for the buffer to empty before closing, so the server gets every tag.
        for (long end = System.currentTimeMillis() + 20000; ns.bufferSize() > 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        controller.release();
        source.release();
        ns.close();
        nc.close();
        return queued;
    }

    static File recording(String name) {
        return nginx.recordDir().resolve(name + ".flv").toFile();
    }

    /** The audio and video tags of an FLV file, read back with the project's FlvFileMediaStream. */
    static List<FlvSamples.Tag> readMedia(File flv) throws Exception {
        List<FlvSamples.Tag> tags = new ArrayList<FlvSamples.Tag>();
        FlvFileMediaStream in = new FlvFileMediaStream(flv);
        IMediaStream.ListenerAdapter collect = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(MediaData data) {
                tags.add(tag(AUDIO, data));
            }

            @Override
            public void onVideoData(MediaData data) {
                tags.add(tag(VIDEO, data));
            }
        };
        // retrieve() passes one tag at a time to the listener and returns false at the end of the
        // file, so the loop needs no body.
        while (in.retrieve(collect)) {
        }
        in.release();
        return tags;
    }

    static FlvSamples.Tag tag(int type, MediaData data) {
        try (InputStream in = data.read()) {
            byte[] body = in.readAllBytes();
            return new FlvSamples.Tag(type, data.timestamp, body);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Timestamp and body of the tags of one type; nginx records an AAC sequence header twice, so repeats count once. */
    static List<String> bodies(List<FlvSamples.Tag> tags, int type) {
        List<String> bodies = new ArrayList<String>();
        for (FlvSamples.Tag t : ofType(tags, type)) {
            String hex = t.timestamp + " " + HexFormat.of().formatHex(t.body);
            // Only a tag equal to the one just before it is dropped. For example, [A, A, B, A]
            // becomes [A, B, A].
            if (bodies.isEmpty() || !hex.equals(bodies.get(bodies.size() - 1))) {
                bodies.add(hex);
            }
        }
        return bodies;
    }

    static void assertSameMedia(List<FlvSamples.Tag> expected, List<FlvSamples.Tag> actual) {
        // Audio and video are compared separately, so the order in which the two types interleave
        // does not matter.
        assertEquals(bodies(expected, AUDIO), bodies(actual, AUDIO), "audio");
        assertEquals(bodies(expected, VIDEO), bodies(actual, VIDEO), "video");
    }

    @Test
    void publishedFileIsRecordedByTheServer() throws Exception {
        File flv = new File(dir, "in6.flv");
        List<FlvSamples.Tag> tags = FlvSamples.write(flv);
        Events events = new Events();
        publish(connect(new NetConnection(), "live", events), "recorded", flv, events, ns -> {
        });
        // The recording is read only after the close status has arrived for the connection that
        // publish() closed.
        events.await(INetConnection.CONNECT_CLOSED);
        assertSameMedia(tags, readMedia(recording("recorded")));
    }

    @Test
    void liveStreamIsPlayedIntoFlvVideo() throws Exception {
        File flv = new File(dir, "in7.flv");
        List<FlvSamples.Tag> tags = FlvSamples.write(flv);
        Events player = new Events();
        // The player connects and starts playing "played" before anything is published, so it
        // receives the live stream from its first tag.
        NetConnection playerNc = connect(new NetConnection(), "live", player);
        RtmpClientStream playing = new RtmpClientStream(playerNc);
        playing.addEventListener(player.stream);
        File out = new File(dir, "out7.flv");
        FlvVideo video = new FlvVideo(out.getPath());
        playing.play(video, "played");
        player.await(INetStream.PLAY_START);

        Events publisher = new Events();
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("width", 320.0);
        meta.put("height", 240.0);
        meta.put("title", "played live");
        NetConnection nc = connect(new NetConnection(), "live", publisher);
        // Sent right after PUBLISH_START and before the media. The player receives it as the
        // onMetaData event awaited below.
        publish(nc, "played", flv, publisher, ns -> ns.send("@setDataFrame", "onMetaData", meta));
        player.await("onMetaData");
        assertEquals("played live", player.metaData.get(0).get("title"));
        // The player is closed and the video released before out7.flv is read, so the file holds
        // everything received.
        playing.close();
        playerNc.close();
        video.release();
        assertSameMedia(tags, readMedia(out));
    }

    @Test
    void uploadLimitStillDeliversTheWholeStream() throws Exception {
        File flv = new File(dir, "in9.flv");
        List<FlvSamples.Tag> tags = FlvSamples.write(flv);
        // First pass: the limit is set at construction. Second pass: the connection starts with a
        // high limit and sets 4000 once publishing has begun. Both must still deliver every tag.
        for (boolean setter : new boolean[] { false, true }) {
            // the setter lowers the limit of a connection opened with a high one
            NetConnection nc = new NetConnection(Map.of(INetConnection.Configuration.MAX_UPLOAD_BANDWIDTH, setter ? 10000000 : 4000));
            Events events = new Events();
            String name = "limited-" + setter;
            int queued = publish(connect(nc, "live", events), name, flv, events, ns -> {
                if (setter) {
                    nc.setMaxUploadBandwidth(4000);
                }
            });
            // Media still waiting when the file ended shows that the limit held the upload back.
            assertTrue(queued > 0, "the limit held media back");
            events.await(INetConnection.CONNECT_CLOSED);
            assertSameMedia(tags, readMedia(recording(name)));
        }
    }
}
