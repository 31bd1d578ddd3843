/*
 * Runs an end-to-end RTMP check from the command line: one connection plays a named live stream
 * into an FLV file while a second connection publishes another FLV file under that name, and every
 * status code either side sees is printed. The player is connected and started before the
 * publisher, so it receives the stream from its first frame. A MediaStreamController reads the
 * input file and pushes its video and audio out through a camera and a microphone adapter attached
 * to the publishing stream; a latch released by the controller's stop event tells main when the
 * file is done. Each Printer owns one connection and its stream, and its await consumes status
 * codes in arrival order, so each wait must follow the call that triggers the awaited code.
 */
package com.quanoria.example;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.camera.MediaStreamCamera;
import com.quanoria.uv.client.connection.NetConnection;
import com.quanoria.uv.client.connection.RtmpClientStream;
import com.quanoria.uv.client.microphone.MediaStreamMicrophone;
import com.quanoria.uv.client.video.FlvVideo;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamController;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes an FLV file to an RTMP server's live application and plays it back into another FLV file,
 * printing the status events:
 * <pre>java com.quanoria.example.PublishAndPlay rtmp://127.0.0.1:1935/live in.flv out.flv [streamName]</pre>
 */
public final class PublishAndPlay {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PublishAndPlay <rtmp://host[:port]/app> <in.flv> <out.flv> [streamName]");
            // Exit status 2 marks a usage error; fewer than three arguments never reach the
            // streaming code.
            System.exit(2);
        }
        // The stream name is optional: with three arguments both sides use "example", so publisher
        // and player always agree on one name.
        String url = args[0], name = args.length > 3 ? args[3] : "example";
        FlvFileMediaStream file = new FlvFileMediaStream(args[1]);

        // the player first, so it gets the stream from its start
        Printer player = new Printer("player");
        NetConnection playerConnection = player.connect(url);
        RtmpClientStream playing = player.stream(playerConnection);
        playing.client(new StreamClient());
        FlvVideo video = new FlvVideo(args[2]);
        // The name is passed as the play argument; the played media and data go to the FlvVideo,
        // which writes the output file.
        playing.play(video, name);
        // Blocks until the server reports the play start; any stream codes that arrive before it
        // are printed and then discarded by await.
        player.await(INetStream.PLAY_START);

        Printer publisher = new Printer("publisher");
        NetConnection publisherConnection = publisher.connect(url);
        RtmpClientStream publishing = publisher.stream(publisherConnection);
        // the controller reads the file in its own time; camera and microphone hand its video and audio to the stream
        MediaStreamController controller = new MediaStreamController();
        publishing.attachCamera(new MediaStreamCamera(controller), -1);
        publishing.attachAudio(new MediaStreamMicrophone(controller));
        // Released once, by the controller's stop event, when the whole input file has been handed
        // to the stream.
        CountDownLatch done = new CountDownLatch(1);
        controller.addListener(new IMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(long duration, IMediaStream stream) {
                done.countDown();
            }
        });
        // Media only flows after the start code, so controller.play is held back until
        // PUBLISH_START has been awaited below.
        publishing.publish(name, INetStream.LIVE);
        publisher.await(INetStream.PUBLISH_START);
        controller.play(file, -1);
        // There is no timeout: if the controller never stops, main waits forever.
        done.await();
        // let the last media leave and reach the player
        while (publishing.bufferSize() > 0) {
            Thread.sleep(50);
        }
        Thread.sleep(2000);

        // Teardown runs source first: the controller and the input file are released before the
        // publishing stream and its connection close, and the player stream closes before its
        // connection, with the output file released last.
        controller.release();
        file.release();
        publishing.close();
        publisherConnection.close();
        playing.close();
        playerConnection.close();
        video.release();
        System.out.println("wrote " + args[2]);
    }

    /** Methods the server calls on the played stream: nginx calls |RtmpSampleAccess ('|' maps to '_'). */
    public static final class StreamClient {
        /**
         * Called by name from the server's command on the played stream, because main sets this
         * object as that stream's client; it only prints the two flags.
         */
        public void _RtmpSampleAccess(boolean audio, boolean video) {
            System.out.println("player stream |RtmpSampleAccess audio=" + audio + " video=" + video);
        }
    }

    /** Prints the status events of a connection and its stream, and waits for a status code. */
    private static final class Printer {
        private final String who;
        /**
         * Holds status codes from both the connection listener and the stream listener, in arrival
         * order; codes not awaited stay queued until a later await drains them.
         */
        private final BlockingQueue<Object> codes = new LinkedBlockingQueue<Object>();

        Printer(String who) {
            this.who = who;
        }

        NetConnection connect(String url) throws InterruptedException {
            NetConnection nc = new NetConnection();
            // nginx-rtmp reads the commands of streams as AMF0 only
            nc.objectEncoding(ObjectEncoding.AMF0);
            nc.addEventListener(new INetConnection.ListenerAdapter() {
                @Override
                public void onNetStatus(INetConnection source, Map<String, Object> info) {
                    // Only the code of each status is printed and queued; the other info entries
                    // are dropped.
                    print("", info.get("code"));
                }

                @Override
                public void onIOError(INetConnection source, String info) {
                    // The I/O error text also goes into the queue, where await skips it like any
                    // non-matching code.
                    print("I/O error ", info);
                }
            });
            nc.connect(url);
            // Returns only after the connect succeeded; on rejection or silence, await throws once
            // the queue stays empty for 10 seconds.
            await(INetConnection.CONNECT_SUCCESS);
            return nc;
        }

        RtmpClientStream stream(NetConnection nc) {
            RtmpClientStream ns = new RtmpClientStream(nc);
            ns.addEventListener(new INetStream.ListenerAdapter() {
                @Override
                public void onNetStatus(INetStream source, Map<String, Object> info) {
                    print("stream ", info.get("code"));
                }

                @Override
                public void onMetaData(INetStream source, Map<String, Object> info) {
                    // Metadata is printed but not queued, so it never satisfies an await.
                    System.out.println(who + " stream onMetaData " + info);
                }
            });
            return ns;
        }

        void print(String what, Object code) {
            System.out.println(who + " " + what + code);
            codes.add(code);
        }

        void await(String code) throws InterruptedException {
            // Each poll waits up to 10 seconds and the timeout restarts on every code, so a run of
            // unrelated codes keeps await going longer; non-matching codes are consumed and lost.
            for (Object seen; (seen = codes.poll(10, TimeUnit.SECONDS)) != null;) {
                if (code.equals(seen)) {
                    return;
                }
            }
            // Reached when 10 seconds pass with no new code; the message names the Printer and the
            // missing code.
            throw new IllegalStateException(who + ": no " + code);
        }
    }
}
