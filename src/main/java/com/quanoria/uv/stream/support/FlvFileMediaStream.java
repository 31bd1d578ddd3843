package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.sharedobject.SharedObjectCodec;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads audio, video and notifications from FLV files.
 *
 * <p>Reads tags and return them to a listener.</p>
 */
public final class FlvFileMediaStream extends FileMediaStream
    implements IMediaStream {

    /**
     * Creates a stream from the file at <code>path</code>.
     *
     * @param path
     *            non-<code>null</code> pathname string
     * @throws Exception
     *             thrown if file at <code>path</code> is not readable
     */
    public FlvFileMediaStream(String path) throws Exception {
        this(new File(path));
    }

    /**
     * Creates a stream from <code>file</code>.
     *
     * @param file
     *            non-<code>null</code> file to read stream from
     * @throws Exception
     *             thrown if <code>file</code> is not readable
     */
    public FlvFileMediaStream(File file) throws Exception {
        this(file, -1);
    }

    /**
     * Creates a stream from the file at <code>path</code>.
     *
     * @param path
     *            non-<code>null</code> pathname string
     * @throws Exception
     *             thrown if file at <code>path</code> is not readable
     */
    public FlvFileMediaStream(String path, int bufferSize) throws Exception {
        this(new File(path), bufferSize);
    }

    /**
     * Creates a stream from <code>file</code>.
     *
     * @param file
     *            non-<code>null</code> file to read stream from
     * @throws Exception
     *             thrown if <code>file</code> is not readable
     */
    public FlvFileMediaStream(File file, int bufferSize) throws Exception {
        super(file);

        // Buffers under 128 KiB, including the default -1, read the file unbuffered.
        this.input =
            bufferSize < (128 * 1024) ?
                new FileInputStream(file) :
                new BufferedInputStream(new FileInputStream(file), bufferSize);
        this.tagDispatcher = new TagDispatcher();

        // Reads the FLV header at once, so a file that is not readable or not FLV fails in the
        // constructor.
        Flv.readHeader(this.input);
    }

    private InputStream input = null;

    private long lastTimestamp = 0;

    private long lastAudioTimestamp = 0;

    private long lastVideoTimestamp = 0;

    private TagDispatcher tagDispatcher = null;

    private IListener listener = null;

    /**
     * Implements {@link IMediaStream} interface method.
     */
    public boolean retrieve(IListener listener) {
        if (this.input == null) {
            return false;
        }

        this.listener = listener;

        try {
            // Zero or less from readTag means end of file, reported through onEnd.
            if (Flv.readTag(this.input, this.tagDispatcher) > 0) {
                return true;
            }

            listener.onEnd(this.lastTimestamp);
            return false;
        } catch (Exception e) {
            listener.onException(this.lastTimestamp, e);
            return false;
        }
    }

    /**
     * Implements {@link IMediaStream} interface method.
     */
    @Override
    public void release() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (IOException e) {
            // ignore
        }
        super.release();
    }

    private final class TagDispatcher extends Flv.TagProcessorAdapter {

        public TagDispatcher() {
        }

        @Override
        public void onTag(int type, int size, long timestamp, InputStream input)
                throws IOException {
            FlvFileMediaStream.this.lastTimestamp = timestamp;

            switch (type) {
                case Flv.Tag.TYPE_AUDIO:
                    final ByteArray audio = new ByteArray(size);
                    // rtime is the delta from the previous tag of the same type; the first tag's
                    // delta is its own timestamp, since the last one starts at 0.
                    MediaData md = new MediaDataByteArray(
                        (int) (timestamp -
                               FlvFileMediaStream.this.lastAudioTimestamp),
                        timestamp, audio);

                    // Reads until the payload is full, however few bytes each read returns.
                    input.readNBytes(audio.array, audio.offset, audio.length);
                    FlvFileMediaStream.this.lastAudioTimestamp = timestamp;

                    FlvFileMediaStream.this.listener.onAudioData(md);
                    break;
                case Flv.Tag.TYPE_VIDEO:
                    final ByteArray video = new ByteArray(size);
                    md = new MediaDataByteArray(
                        (int) (timestamp -
                               FlvFileMediaStream.this.lastVideoTimestamp),
                        timestamp, video);

                    input.readNBytes(video.array, video.offset, video.length);
                    FlvFileMediaStream.this.lastVideoTimestamp = timestamp;

                    FlvFileMediaStream.this.listener.onVideoData(md);
                    break;
                case Flv.Tag.TYPE_DATA:
                    final LimitedInputStream script =
                        new LimitedInputStream(input, size);

                    // Script tags that fail to decode are dropped without notice.
                    try {
                        FlvFileMediaStream.this.listener.onNotify(
                            SharedObjectCodec.readNamedValue(script, new AmfContext(), null));
                    } catch (Exception ignore) {
                    }

                    // Skips whatever the decoder left unread, so the next tag starts at the right
                    // place.
                    final int available = script.available();

                    if (available > 0) {
                        input.skip(available);
                    }
                    break;
                // Unknown tag types are skipped whole.
                default:
                    final LimitedInputStream unknown =
                        new LimitedInputStream(input, size);

                    if (unknown.available() > 0) {
                        input.skip(unknown.available());
                    }
            }
        }
    }
}
