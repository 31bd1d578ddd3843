/*
 * Tests MediaStreamController by playing FLV files into it, with MediaStreamCamera and
 * MediaStreamMicrophone listeners recording what they receive. The first test checks the pacing in
 * wall-clock time, the ordering of tags, delivery of the onMetaData notification, and an
 * asynchronous recording whose output matches the source. The other tests check that playing the
 * same stream a second time leads to a single stop, and that 250 video frames with the same
 * timestamp keep the order they have in the file. Each test waits on a latch, then releases the
 * controller and the stream.
 */
package com.quanoria.uv.stream.support;

import static com.quanoria.uv.fformat.FlvSamples.AUDIO;
import static com.quanoria.uv.fformat.FlvSamples.VIDEO;
import static com.quanoria.uv.fformat.FlvSamples.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.camera.MediaStreamCamera;
import com.quanoria.uv.client.microphone.MediaStreamMicrophone;
import com.quanoria.uv.fformat.FlvSamples;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.recorder.AsyncMediaStreamAcceptor;
import com.quanoria.uv.stream.recorder.FlvRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaStreamControllerTest {

    @TempDir
    File dir;

    @Test
    void flvFileIsPacedToCameraAndMicrophoneAndRecorded() throws Exception {
        final File source = new File(dir, "in.flv"), copy = new File(dir, "out.flv");
        final List<FlvSamples.Tag> tags = FlvSamples.write(source);

        final ExecutorService writer = Executors.newSingleThreadExecutor();
        // Recording goes through a single-thread executor, so file writes happen off the camera
        // and microphone callbacks.
        final AsyncMediaStreamAcceptor recorder = new AsyncMediaStreamAcceptor(new FlvRecorder(copy, 0), writer, true);
        // Each entry holds the tag type, the media timestamp and the wall-clock time in ms at
        // delivery.
        final List<long[]> seen = Collections.synchronizedList(new ArrayList<long[]>());
        final MediaStreamController controller = new MediaStreamController(300, 0, 0);
        new MediaStreamCamera(controller).addListener(new ICamera.ListenerAdapter() {
            @Override
            public void onVideoData(final MediaData md) {
                seen.add(new long[] { VIDEO, md.timestamp, System.nanoTime() / 1000000 });
                recorder.onVideoData(md);
            }
        });
        new MediaStreamMicrophone(controller).addListener(md -> {
            seen.add(new long[] { AUDIO, md.timestamp, System.nanoTime() / 1000000 });
            recorder.onAudioData(md);
        });
        final CountDownLatch stopped = new CountDownLatch(1);
        final List<Object> notes = Collections.synchronizedList(new ArrayList<Object>());
        controller.addListener(new IMediaStreamController.ListenerAdapter() {
            @Override
            public void onNotify(final long duration, final Object notification) {
                notes.add(notification);
            }

            @Override
            public void onStop(final long duration, final IMediaStream stream) {
                // A stop with a null stream is ignored; only a stop that names a stream counts.
                if (stream != null) {
                    stopped.countDown();
                }
            }
        });

        final FlvFileMediaStream stream = new FlvFileMediaStream(source);
        controller.play(stream, -1);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        controller.release();
        stream.release();
        recorder.release();
        // awaitTermination returns true only once the executor has shut down, so this expects the
        // recorder's release to have shut it down.
        assertTrue(writer.awaitTermination(5, TimeUnit.SECONDS));

        // the file's onMetaData reaches the controller's listener
        assertEquals(1, notes.size());
        // The notification arrives as an InvokeMessage whose target is the metadata map written by
        // FlvSamples.
        final InvokeMessage meta = (InvokeMessage) notes.get(0);
        assertEquals("onMetaData", meta.methodName);
        assertEquals("FlvSamples", ((Map<?, ?>) meta.target).get("encoder"));

        // every tag arrives once, in timestamp order, paced in real time (2 s of media)
        assertEquals(tags.size() - 1, seen.size());
        for (int i = 1; i < seen.size(); i++) {
            // A timestamp may fall up to 20 ms below the one before it and still count as in
            // order.
            assertTrue(seen.get(i)[1] >= seen.get(i - 1)[1] - 20, "out of order at " + i);
        }
        final long took = seen.get(seen.size() - 1)[2] - seen.get(0)[2];
        // The first and last deliveries must be more than 1800 ms and less than 5000 ms apart,
        // around the 2 s of media.
        assertTrue(took > 1800 && took < 5000, "paced over " + took + " ms");

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        assertEquals(ofType(tags, VIDEO), ofType(back, VIDEO));
        assertEquals(ofType(tags, AUDIO), ofType(back, AUDIO));
    }

    @Test
    void playingTheSameStreamAgainStopsOnce() throws Exception {
        final File source = new File(dir, "in.flv");
        FlvSamples.write(source, false, 200);
        final MediaStreamController controller = new MediaStreamController(300, 0, 0);
        final AtomicInteger stops = new AtomicInteger();
        final CountDownLatch stopped = new CountDownLatch(1);
        controller.addListener(new IMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(final long duration, final IMediaStream stream) {
                if (stream != null) {
                    stops.incrementAndGet();
                    stopped.countDown();
                }
            }
        });
        final FlvFileMediaStream stream = new FlvFileMediaStream(source);
        controller.play(stream, -1);
        // again, as to change the position limit
        controller.play(stream, 60000);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The extra 300 ms give any second stop time to arrive before the count is checked.
        Thread.sleep(300);
        controller.release();
        stream.release();
        assertEquals(1, stops.get());
    }

    @Test
    void framesSharingATimestampKeepTheirOrder() throws Exception {
        final File source = new File(dir, "same.flv");
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(source))) {
            // FLV signature, version 1, flags 1, header size 9, then a zero previous-tag-size
            // field.
            out.write(new byte[] { 'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0 });
            for (int i = 0; i < 250; i++) {
                // video tag, 2-byte body, timestamp 0, then the previous tag size
                out.write(new byte[] { VIDEO, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0x22, (byte) i });
                // 13 = 11 bytes of header plus 2 bytes of body.
                out.writeInt(13);
            }
        }
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        final MediaStreamController controller = new MediaStreamController();
        final CountDownLatch all = new CountDownLatch(250);
        new MediaStreamCamera(controller).addListener(new ICamera.ListenerAdapter() {
            @Override
            public void onVideoData(final MediaData md) {
                try (java.io.InputStream in = md.read()) {
                    // The & 0xFF makes a signed byte unsigned, so indexes 128 to 249 read back as
                    // themselves.
                    seen.add(in.readAllBytes()[1] & 0xFF);
                } catch (java.io.IOException e) {
                    seen.add(-1);
                }
                all.countDown();
            }
        });
        final FlvFileMediaStream stream = new FlvFileMediaStream(source);
        controller.play(stream, -1);
        assertTrue(all.await(10, TimeUnit.SECONDS));
        controller.release();
        stream.release();
        for (int i = 0; i < 250; i++) {
            // Frames with the same timestamp must arrive in file order, 0 to 249.
            assertEquals(i, seen.get(i), "frame at " + i);
        }
    }
}
