/*
 * Declares a media stream over a connection. It plays into an IVideo, publishes under a name and
 * type, attaches a camera and microphone, and controls playback by pause, resume, toggle and seek.
 * Buffer and timing values are exposed through getters, with bufferTime also settable. Events go
 * to IListener objects as strings or info maps. Info is an immutable snapshot of audio and video
 * counters. String constants give publish type values and status codes.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.ObjectEncoding;

import java.util.Map;

public interface INetStream {

    /**
     * Publish type strings; publish(name, type) takes its type as a plain String, so these values
     * are not enforced by the compiler.
     */
    public static final String LIVE = "live";

    public static final String RECORD = "record";

    public static final String APPEND = "append";

    /**
     * Status code strings prefixed "NetStream.", grouped by a second part such as Play, Publish,
     * Record, Seek or Clear.
     */
    public static final String INVALID_ARGUMENT = "NetStream.InvalidArg";

    public static final String CLEAR_SUCCESS = "NetStream.Clear.Success";

    public static final String CLEAR_FAILED = "NetStream.Clear.Failed";

    // The publishing of the local peer is started.
    public static final String PUBLISH_START = "NetStream.Publish.Start";

    public static final String PUBLISH_BADNAME = "NetStream.Publish.BadName";

    public static final String FAILED = "NetStream.Failed";

    public static final String UNPUBLISH_SUCCESS = "NetStream.Unpublish.Success";

    //
    // Recording the stream is started.
    //
    public static final String RECORD_START = "NetStream.Record.Start";

    public static final String RECORD_NOACCESS = "NetStream.Record.NoAccess";

    // Recording the stream is stopped.
    public static final String RECORD_STOP = "NetStream.Record.Stop";

    public static final String RECORD_FAILED = "NetStream.Record.Failed";

    public static final String PLAY_INSUFFICIENT_BW = "NetStream.Play.InsufficientBW";

    public static final String PLAY_START = "NetStream.Play.Start";

    public static final String PLAY_STREAM_NOT_FOUND = "NetStream.Play.StreamNotFound";

    public static final String PLAY_STOP = "NetStream.Play.Stop";

    public static final String PLAY_FAILED = "NetStream.Play.Failed";

    public static final String PLAY_RESET = "NetStream.Play.Reset";

    public static final String PLAY_PUBLISH_NOTIFY = "NetStream.Play.PublishNotify";

    public static final String PLAY_UNPUBLISH_NOTIFY = "NetStream.Play.UnpublishNotify";

    public static final String PLAY_SWITCH = "NetStream.Play.Switch";

    public static final String PLAY_COMPLETE = "NetStream.Play.Complete";

    public static final String SEEK_NOTIFY = "NetStream.Seek.Notify";

    public static final String SEEK_FAILED = "NetStream.Seek.Failed";

    public static final String PAUSE_NOTIFY = "NetStream.Pause.Notify";

    public static final String UNPAUSE_NOTIFY = "NetStream.Unpause.Notify";

    public static final String DATA_START = "NetStream.Data.Start";

    public static final String PLAY_FILE_STRUCTURE_INVALID = "NetStream.Play.FileStructureInvalid";

    public static final String PLAY_NO_SUPPORTED_TRACK_FOUND = "NetStream.Play.NoSupportedTrackFound";

    public double bufferLength();
    
    public int bufferSize();

    /**
     * bufferTime() reads and bufferTime(double) writes, the same pairing used by client.
     */
    public double bufferTime();

    public void bufferTime(final double bufferTime);

    public long bytesLoaded();

    public long bytesTotal();

    public int clearBuffer();

    public void client(final Object client);

    public Object client();

    public ObjectEncoding objectEncoding();

    //
    // Get the frames per second.
    //
    public double currentFPS();

    public double liveDelay();

    public double time();

    public void attachAudio(final IMicrophone microphone);

    /**
     * Unlike attachAudio, attaching a camera also takes a snapshot interval in milliseconds as an
     * int.
     */
    public void attachCamera(final ICamera camera, final int snapshotMilliseconds);

    public void close();

    public void pause();

    /**
     * Playback goes into the given IVideo; the remaining arguments are varargs and may be empty.
     */
    public void play(final IVideo video, final Object... arguments);
    
    public void publish(final String name, final String type);

    public void receiveAudio(final boolean flag);

    public void receiveVideo(final boolean flag);

    public void resume();

    public void seek(final double offset);

    public void send(final String handler, final Object... arguments);

    /**
     * Sits beside separate pause and resume methods, so a caller can switch state without knowing
     * the current one.
     */
    public void togglePause();

    public void addEventListener(final IListener listener);

    public void removeEventListener(final IListener listener);

    /**
     * Immutable value holder: all six counters are final longs, set once in a constructor.
     */
    public static final class Info {

        public final long audioDuration;

        public final long audioFrames;

        public final long audioSize;
        
        public final long videoDuration;

        public final long videoFrames;

        public final long videoSize;

        /**
         * Arguments are ordered audio duration, frames and size, then video duration, frames and
         * size; swapping two of them compiles silently because all are long.
         */
        public Info(final long audioDuration, final long audioFrames, final long audioSize, final long videoDuration, final long videoFrames, final long videoSize) {
            this.audioDuration = audioDuration;
            this.audioFrames = audioFrames;
            this.audioSize = audioSize;

            this.videoDuration = videoDuration;
            this.videoFrames = videoFrames;
            this.videoSize = videoSize;
        }

        /**
         * Chains to the six-argument constructor with zeros, giving an all-zero snapshot.
         */
        public Info() {
            this(0, 0, 0, 0, 0, 0);
        }

        @Override
        public String toString() {
            // For example, new Info(1, 2, 3, 4, 5, 6) prints "INetStream.Info [audio
            // (duration/frames/size): 1/2/3, video (duration/frames/size): 4/5/6]".
            return new StringBuilder()
                .append("INetStream.Info [audio (duration/frames/size): ").append(audioDuration).append("/").append(audioFrames).append("/").append(audioSize).append(", ")
                .append("video (duration/frames/size): ").append(videoDuration).append("/").append(videoFrames).append("/").append(videoSize).append("]")
                .toString();
        }
        
    }

    /**
     * Returns an Info snapshot; its fields are final, so a caller cannot alter it through those
     * fields.
     */
    public Info getInfo();

    public ICamera getCamera();

    public IMicrophone getMicrophone();

    public IVideo getVideo();

    /**
     * Six callbacks, each given the source stream: the two error callbacks get a string, and the
     * other four get an info map.
     */
    public static interface IListener {

        void onAsyncError(final INetStream source, final String info, final Exception cause);
        
        void onIOError(final INetStream source, final String info);

        void onNetStatus(final INetStream source, final Map<String, Object> info);

        void onCuePoint(final INetStream source, final Map<String, Object> info);

        void onMetaData(final INetStream source, final Map<String, Object> info);

        void onPlayStatus(final INetStream source, final Map<String, Object> info);

    }

    /**
     * Every callback is empty, so a subclass overrides only the events it handles.
     */
    public static class ListenerAdapter implements IListener {

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onAsyncError(final INetStream source, final String info, final Exception cause) {
        }
        
        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onIOError(final INetStream source, final String info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onNetStatus(final INetStream source, final Map<String, Object> info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onCuePoint(final INetStream source, final Map<String, Object> info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onMetaData(final INetStream source, final Map<String, Object> info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onPlayStatus(final INetStream source, final Map<String, Object> info) {
        }

    }

}
