/*
 * Writes audio, video and invoke notifications into an FLV file. Each incoming item gets a track
 * time, shifted by a base when appending, and waits in a per-track queue. flushQueues merges the
 * two queues in timestamp order, and writeTag serialises each tag into the stream that open
 * creates on the first write. The queues, the running track times and the output stream are shared
 * state with no synchronisation. release drains both queues, closes the file and then passes the
 * path to the error handler.
 */
package com.quanoria.uv.stream.recorder;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.FileRandomAccessInput;
import com.quanoria.io.IoUtils;
import com.quanoria.io.RandomAccessInput;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.sharedobject.SharedObjectCodec;
import com.quanoria.uv.core.media.VideoTagUtils;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public final class FlvRecorder implements IMediaStreamAcceptor {

    /**
     * Receives failures raised while writing, and receives the file path once release has
     * finished, whether or not release failed.
     */
    public interface ErrorHandler {

        void handleException(Exception e);

        void handleMessage(String path);
    }

    /**
     * Handler used when none is set; it ignores both callbacks.
     */
    public static class NoOpErrorHandler implements ErrorHandler {

        @Override
        public void handleException(Exception e) {
        }

        @Override
        public void handleMessage(String path) {
        }
    }

    /**
     * One pending tag: its FLV tag type, its timestamp in milliseconds with the track base already
     * added, and either a MediaData for audio or video or an InvokeMessage for script data.
     */
    private final class QueuedTag {

        public final int    type;
        public final long   timestamp;
        public final Object data;

        public QueuedTag(int type, long timestamp, Object data) {
            this.type      = type;
            this.timestamp = timestamp;
            this.data      = data;
        }
    }

    private static final ErrorHandler DEFAULT_HANDLER = new NoOpErrorHandler();

    private final String path;

    private final boolean append;

    private final int bufferSize;

    /**
     * Offset added to every audio timestamp. It is zero for a new file; when appending it is the
     * last tag time of the existing file plus 100, so appended tags follow what is already there.
     */
    private final long audioBase;

    private final long videoBase;

    /**
     * rtime of the first audio or video item seen by either track, or -1 until one arrives; a
     * track that starts later measures its start from this value.
     */
    private long firstRtime = -1L;

    /**
     * Running audio time in milliseconds, -1 until the first audio item; it is added to audioBase
     * to stamp tags.
     */
    private long audioTime = -1L;

    private long videoTime = -1L;

    /**
     * Null until the first tag is written, and null again after release closes it.
     */
    private OutputStream output = null;

    private ErrorHandler errorHandler = null;

    /**
     * Tags waiting to be written; each stays here until flushQueues can place it in timestamp
     * order against the other track.
     */
    private LinkedList<QueuedTag> audioQueue = null, videoQueue = null;

    public FlvRecorder(String path, int bufferSize) throws Exception {
        this(path, false, bufferSize);
    }

    public FlvRecorder(File file, int bufferSize) throws Exception {
        this(file.getAbsolutePath(), false, bufferSize);
    }

    /**
     * The existing duration is read before the file is opened, so an unreadable or empty file
     * leaves both bases at zero.
     */
    public FlvRecorder(String path, boolean append, int bufferSize)
            throws Exception {
        this.path       = path;
        this.append     = append;
        this.bufferSize = bufferSize;

        this.errorHandler = DEFAULT_HANDLER;

        if (this.append) {
            final long timestamp = readDuration(path);

            if (timestamp <= 0) {
                this.videoBase = this.audioBase = 0L;
            } else {
                // Example: a file whose last tag is stamped 60000 gives bases of 60100, so the
                // first appended tag sits 100 ms after it.
                this.videoBase = this.audioBase = timestamp + 100L;
            }
        } else {
            this.videoBase = this.audioBase = 0L;
        }

        this.audioQueue = new LinkedList<QueuedTag>();
        this.videoQueue = new LinkedList<QueuedTag>();
    }

    public FlvRecorder(File file, boolean append, int bufferSize)
            throws Exception {
        this(file.getAbsolutePath(), append, bufferSize);
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler =
            errorHandler == null ? DEFAULT_HANDLER : errorHandler;
    }

    @Override
    public void onAudioData(MediaData data) {
        // Empty payloads are dropped before they can change the running times.
        if (data.size() <= 0) {
            return;
        }

        // Seeding the time with the negated rtime makes computeTimestamp return 0 for this item,
        // for example -40 plus 40. A track that starts after the other begins from the negated
        // first rtime instead: an audio item with rtime 60 after a first video rtime of 40 lands
        // at 20.
        if (this.firstRtime < 0) {
            this.firstRtime = data.rtime;
            this.audioTime  = -data.rtime;
        } else if (this.audioTime < 0) {
            this.audioTime = -this.firstRtime;
        }

        this.audioTime = this.computeTimestamp(this.audioTime, data);

        this.audioQueue.add(
            new QueuedTag(Flv.Tag.TYPE_AUDIO,
                          this.audioBase + this.audioTime, data));
        // A mark of 1 keeps at least one tag in each queue while both have data, so a later tag of
        // the other track can still be ordered before it.
        this.flushQueues(1, 1);
    }

    @Override
    public void onVideoData(MediaData data) {
        if (data.size() <= 0) {
            return;
        }

        if (this.firstRtime < 0) {
            this.firstRtime = data.rtime;
            this.videoTime  = -data.rtime;
        } else if (this.videoTime < 0) {
            this.videoTime = -this.firstRtime;
        }

        // The first payload byte is the FLV video tag header, which is split here into codec id
        // and frame type.
        final int tag   = data.tag();
        final int codec = VideoTagUtils.getCodecId(tag);
        final int frame = VideoTagUtils.getFrameType(tag);

        if (frame >= 5) {
            return;
        }

        if (codec == /* AVC */ 7 &&
                frame == /* keyframe */ 1) {
            byte avcPacketType = 0;

            // The packet type is the second payload byte. The byte-array form is read in place;
            // any other form is read through a stream into two bytes.
            if (data instanceof MediaDataByteArray) {
                final MediaDataByteArray m = (MediaDataByteArray) data;

                avcPacketType = m.payload.array[m.payload.offset+1];
            } else {
                final byte[] b = new byte[2];

                // If the read throws, the type stays 0 and the keyframe is kept.
                try {
                    data.read().read(b);

                    avcPacketType = b[1];
                } catch (IOException e) {
                }
            }

            // AVC packet types above 1 are skipped
            if ((avcPacketType & 0xff) > 1) {
                return;
            }
        }

        // The timestamp is computed only after filtering, so skipped frames do not advance
        // videoTime.
        this.videoTime = this.computeTimestamp(this.videoTime, data);

        this.videoQueue.add(
            new QueuedTag(Flv.Tag.TYPE_VIDEO,
                          this.videoBase + this.videoTime, data));
        this.flushQueues(1, 1);
    }

    @Override
    public void onNotify(Object notification) {
        // Currently only InvokeMessages are handled
        if (!(notification instanceof InvokeMessage)) {
            return;
        }

        // The notification joins the longer queue so it is ordered with the data it follows; a tie
        // goes to video. A track with no data yet counts from its base (its time is -1 until then).
        final LinkedList<QueuedTag> queue;

        // Example: 3 audio and 3 video tags queued puts the notification in the video queue.
        if (this.audioQueue.size() > this.videoQueue.size()) {
            queue = this.audioQueue;
        } else {
            queue = this.videoQueue;
        }

        queue.add(
            new QueuedTag(Flv.Tag.TYPE_DATA,
                          Math.max(this.audioBase + Math.max(this.audioTime, 0L),
                                   this.videoBase + Math.max(this.videoTime, 0L)),
                          notification));
        this.flushQueues(1, 1);
    }

    @Override
    public void release() {
        if (this.output == null &&
                this.audioQueue.isEmpty() && this.videoQueue.isEmpty()) {
            return;
        }

        // Any failure, including one from flushing or closing, goes to the error handler, and the
        // path is reported in every case.
        try {
            // Marks of 0 drain both queues before the stream is closed: the first call writes
            // while both hold tags, the second the rest of the longer one.
            this.flushQueues(0, 0);
            this.flushQueues(0, 0);

            this.output.flush();
            this.output.close();
            this.output = null;
        } catch (Exception e) {
            this.errorHandler.handleException(e);
        } finally {
            this.errorHandler.handleMessage(this.path);
        }
    }

    /**
     * Opens the file lazily on the first written tag and writes the FLV header once (not when
     * appending to a file that has content); later calls return the same stream.
     */
    public final OutputStream open() throws IOException {
        if (this.output != null) {
            return this.output;
        }

        // The length is checked before the FileOutputStream exists. File.length returns 0 for a
        // missing file, so a new file in append mode still gets a header.
        final boolean header = !this.append || new File(this.path).length() == 0;

        this.output = new FileOutputStream(this.path, this.append);
        // A bufferSize of zero or less writes straight to the file.
        this.output = (this.bufferSize > 0) ?
                (new BufferedOutputStream(this.output, this.bufferSize)) :
                    this.output;
        if (header) {
            Flv.writeHeader(this.output, new Flv.Header(true, true));
        }

        return this.output;
    }

    /**
     * Writes queued tags in timestamp order, leaving at least the given
     * number of tags in each queue.
     */
    private void flushQueues(int audioMark, int videoMark) {
        // With marks of 1 and no audio, 9 queued video tags write 4 (9 / 2) and keep 5, while 7
        // tags keep all. Audio alone waits for 16 tags before writing half.
        final int audioCount = this.audioQueue.size();
        final int videoCount = this.videoQueue.size();

        if (audioCount == 0) {
            final int count = (videoMark == 0) ?
                    videoCount :
                        ((videoCount >= 8) ? (videoCount / 2) : 0);

            for (int i = 0; i < count; i++) {
                this.writeTag(this.pollQueue(this.videoQueue));
            }

            return;
        }

        if (videoCount == 0) {
            final int count = (audioMark == 0) ?
                    audioCount :
                        ((audioCount >= 16) ? (audioCount / 2) : 0);

            for (int i = 0; i < count; i++) {
                this.writeTag(this.pollQueue(this.audioQueue));
            }

            return;
        }

        // Ties go to video: with audio and video both first at 120, the video tag is written
        // first.
        while (this.audioQueue.size() > audioMark &&
                this.videoQueue.size() > videoMark) {
            final QueuedTag firstAudio = this.audioQueue.getFirst();
            final QueuedTag firstVideo = this.videoQueue.getFirst();
            final QueuedTag next;

            next = (firstVideo.timestamp <= firstAudio.timestamp) ?
                    this.pollQueue(this.videoQueue) :
                        this.pollQueue(this.audioQueue);

            this.writeTag(next);
        }
    }

    /**
     * The tag has already left its queue, so a failure here goes to the error handler and the tag
     * is not retried.
     */
    private void writeTag(QueuedTag tag) {
        try {
            final OutputStream os = this.open();

            switch (tag.type) {
                case Flv.Tag.TYPE_AUDIO:
                case Flv.Tag.TYPE_VIDEO:
                    final MediaData md  = (MediaData) tag.data;
                    final int       len = md.size();

                    // The header, then the raw payload, then the trailer computed from the same
                    // payload length.
                    Flv.writeTagHeader(os, tag.type, tag.timestamp, len);

                    md.write(os, 0, len);

                    Flv.writeTagTrailer(os, len);
                    break;
                case Flv.Tag.TYPE_DATA:
                    // Script data is first encoded as an AMF0 named value into a 16384-byte array,
                    // because the tag header needs the size before the body is written.
                    final byte[] bytes = new byte[16384];
                    final InvokeMessage im = (InvokeMessage) tag.data;
                    final ByteArrayOutputStream baos =
                        new ByteArrayOutputStream(bytes);

                    SharedObjectCodec.writeAmf0Named(baos, im, new AmfContext(), null);

                    final int size = baos.getWritten();

                    Flv.writeTagHeader(os, tag.type, tag.timestamp, size);

                    os.write(bytes, 0, size);

                    Flv.writeTagTrailer(os, size);
                    break;
            }

        } catch (Exception e) {
            this.errorHandler.handleException(e);
        }
    }

    private QueuedTag pollQueue(LinkedList<QueuedTag> queue) {
        // Returns null on an empty queue; the callers poll only after checking the counts.
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    /**
     * An absolute timestamp is used as is; otherwise rtime is taken as a delta, unless rtime is
     * greater than a running time that has started (not negative), in which case rtime itself
     * becomes the time.
     */
    private static long computeTimestamp(long timestamp, MediaData data) {
        // Examples: a running time of 100 and rtime 23 give 123; a running time of 20 and rtime 60
        // give 60, because 60 is past 20; a negative time plus its rtime gives the start offset.
        if (data.hasAbsoluteTimestamp()) {
            return data.timestamp;
        }

        return (timestamp >= 0 && data.rtime > timestamp) ?
                data.rtime :
                    (timestamp + data.rtime);
    }

    /**
     * Reads the timestamp of the last tag of an existing file.
     *
     * @return timestamp, or -1 if the file could not be read
     */
    private static long readDuration(String path) {
        RandomAccessInput input = null;

        try {
            input = new FileRandomAccessInput(path);

            // position starts as the byte count available, taken as the file length.
            int  position = input.available();

            // The last four bytes of an FLV file hold the size of the last tag, so seeking back by
            // that size from the end reaches its timestamp, four bytes into its header.
            input.seek(position - 4);

            position -= IoUtils.readInt(input);
            input.seek(position);

            // The timestamp is stored as three bytes followed by an extension byte that supplies
            // bits 24 to 31.
            return IoUtils.readUnsignedMedium(input) +
                   ((long) input.read() << 24);
        } catch (Exception e) {
            // Any failure, including a file too short to seek in, yields -1, which the constructor
            // treats like an empty file.
            return -1L;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
