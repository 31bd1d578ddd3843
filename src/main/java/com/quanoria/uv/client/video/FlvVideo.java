/*
 * Feeds audio, video, raw FLV and script data into a media stream acceptor, turning each frame's
 * time into a delta that the per-track stream info accumulates before forwarding. onAudioData and
 * onVideoData rebuild deltas from absolute or relative timestamps and adjust one track by the
 * other through pending offsets. onFlvData splits a buffer of FLV tags: the first tag of each
 * track goes through those methods, and later tags go straight to sendAudio or sendVideo. No
 * method synchronises on the shared timing fields. The path constructors send output to an FLV
 * recorder.
 */
package com.quanoria.uv.client.video;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.IoUtils;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.recorder.AsyncMediaStreamAcceptor;
import com.quanoria.uv.stream.recorder.FlvRecorder;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

public final class FlvVideo extends AbstractVideo {
    private final IMediaStreamAcceptor acceptor;

    private final MediaStreamInfo       streamInfo;

    /**
     * Cleared by the first video frame with a positive delta; at that point
     * videoTimestampsRelative is fixed for the rest of the stream.
     */
    private boolean                     awaitingFirstVideo      = true;
    /**
     * True when that first video delta is below the first audio delta. In that case each relative
     * frame adds the other track's pending offset to its own delta.
     */
    private boolean                     videoTimestampsRelative = false;

    /**
     * -1 means onFlvData has not yet seen a tag of this track; the first tag's raw timestamp is
     * stored here.
     */
    private long                        firstAudioTimestamp     = -1L;
    private long                        firstVideoTimestamp     = -1L;

    /**
     * Running track positions. onAudioData and onVideoData advance them by deltas, while onFlvData
     * overwrites them with raw tag timestamps.
     */
    private long                        lastAudioTimestamp      = 0L;
    private long                        lastVideoTimestamp      = 0L;

    /**
     * Time one track has run since the other last sent a frame. Each frame clears the opposite
     * track's offset, and onFlvData clears both when it finishes.
     */
    private int                         pendingVideoOffset      = 0;
    private int                         pendingAudioOffset      = 0;

    /**
     * Delta of the first audio frame. 0 also means "not set yet", so a first frame with delta 0
     * leaves it to be set by the next one.
     */
    private int                         firstAudioRtime         = 0;




    public FlvVideo(final IMediaStreamAcceptor acceptor) {
        this(acceptor, new MediaStreamInfo());
    }

    public FlvVideo(final IMediaStreamAcceptor acceptor, final MediaStreamInfo streamInfo) {
        super();
        this.acceptor = acceptor;
        this.streamInfo = streamInfo;
    }

    public FlvVideo(final String path) throws Exception {
        this(path, true);
    }

    public FlvVideo(final String path, final boolean synchronous) throws Exception {
        this(path, -1, synchronous);
    }

    public FlvVideo(final String path, final int bufferSize) throws Exception {
        this(path, bufferSize, true);
    }

    /**
     * synchronous chooses between a null executor and a new single-thread executor for the
     * acceptor, and its negation is passed as the acceptor's third argument. The shorter
     * constructors supply bufferSize -1.
     */
    public FlvVideo(final String path, final int bufferSize, final boolean synchronous) throws Exception {
        this(new AsyncMediaStreamAcceptor(new FlvRecorder(path, false, bufferSize), synchronous
                                                                                               ? null
                                                                                               : Executors.newSingleThreadExecutor(),
                                          !synchronous));
    }




    public void release() {
        this.acceptor.release();
    }




    @Override
    public void onAudioData(final MediaData audio) {
        if (this.firstAudioRtime == 0) {
            this.firstAudioRtime = audio.rtime;
        }

        // Absolute frame: the delta is rtime minus the last audio position; for example, a
        // position of 1000 and an rtime of 1040 give 40. The position then jumps to the frame's
        // timestamp, pendingAudioOffset becomes how far that position is ahead of the audio
        // duration already sent, and video's offset is cleared.
        if (audio.hasAbsoluteTimestamp()) {
            final int rtime = (int) (audio.rtime - this.lastAudioTimestamp);
            this.lastAudioTimestamp = audio.timestamp;
            this.pendingVideoOffset = 0;
            this.pendingAudioOffset = (int) (this.lastAudioTimestamp - this.streamInfo.audio.duration);
            audio.rtime = rtime;
        }
        else {
            // Relative frame, for example with audio delta 23 and 40 of video pending. In relative
            // mode the forwarded delta is 63, and the audio offset grows only by the original 23.
            final int rtime = audio.rtime + (this.videoTimestampsRelative ? this.pendingVideoOffset
                                                                         : 0);
            this.lastAudioTimestamp += rtime;
            this.pendingVideoOffset = 0;
            this.pendingAudioOffset += audio.rtime;
            audio.rtime = rtime;
        }

        this.sendAudio(audio);
    }

    @Override
    public void onVideoData(final MediaData video) {
        // Only a positive delta decides the mode. For example, a first audio delta of 23 with a
        // first video delta of 20 turns relative mode on, while 40 would not. If no audio has come
        // yet, firstAudioRtime is 0 and the mode stays off.
        if (this.awaitingFirstVideo && (video.rtime > 0)) {
            this.videoTimestampsRelative = video.rtime < this.firstAudioRtime;
            this.awaitingFirstVideo = false;
        }

        if (video.hasAbsoluteTimestamp()) {
            // Mirrors the audio branch with the roles swapped: audio's offset is cleared, and
            // video's is set to its lead over the video duration already sent.
            final int rtime = (int) (video.rtime - this.lastVideoTimestamp);
            this.lastVideoTimestamp = video.timestamp;
            this.pendingVideoOffset = (int) (this.lastVideoTimestamp - this.streamInfo.video.duration);
            this.pendingAudioOffset = 0;
            video.rtime = rtime;
        }
        else {
            // Relative video frames add the pending audio offset in relative mode, while the video
            // offset grows by the unadjusted delta only.
            final int rtime = video.rtime + (this.videoTimestampsRelative ? this.pendingAudioOffset
                                                                         : 0);
            this.lastVideoTimestamp += rtime;
            this.pendingVideoOffset += video.rtime;
            this.pendingAudioOffset = 0;
            video.rtime = rtime;
        }

        this.sendVideo(video);
    }

    @Override
    public void onFlvData(final MediaData flv) {
        // Parses back-to-back FLV tags (11-byte header, body, 4-byte previous tag size) and views
        // each body in place inside the buffer rather than copying it.
        try {
            InputStream        in  = flv.read();
            final int          ts  = flv.rtime;

            ByteArray          array = null;

            // A ByteArrayInputStream exposes its backing array directly. Any other stream is read
            // into a new array of flv.size() bytes and re-wrapped, so the tag slices below always
            // index one array.
            if (in instanceof ByteArrayInputStream) {
                array = ((ByteArrayInputStream) in).getArray();
            }
            else {
                array = new ByteArray(flv.size());
                in.readNBytes(array.array, 0, array.length);
                in = new ByteArrayInputStream(array);
            }

            // pos marks the current read point within array.array and must advance in step with
            // what in consumes, or the data slices would point at the wrong bytes.
            int pos = array.offset;

            while (in.available() > 0) {
                // Tag header: type byte, 24-bit body size, 24-bit timestamp with an extension byte
                // supplying bits 24 to 31, then a 24-bit stream id.
                final int  type      = in.read();

                // data size
                final int  dataSize  = IoUtils.readUnsignedMedium(in);

                // timestamp
                long       timestamp = IoUtils.readUnsignedMedium(in) + ((long) (in.read()) << 24);

                IoUtils.readUnsignedMedium(in); // reserved

                // A body longer than what remains ends parsing, leaving the partial tag
                // unprocessed.
                if ((dataSize < 0) || (dataSize > in.available())) {
                    break;
                }

                // Skips the 11 header bytes just read so pos points at the body.
                pos += 11;

                final ByteArray data = new ByteArray(array.array, pos, dataSize);

                switch (type) {
                    case Flv.Tag.TYPE_AUDIO:
                        // First audio tag: the delta is the chunk's own rtime, shifted by how far
                        // this tag lies after the first video tag when video came first. For
                        // example, rtime 100, first video at 5000 and audio at 5020 give 120. This
                        // tag goes through onAudioData so the mode and offset logic apply.
                        if (this.firstAudioTimestamp < 0L) {
                            this.onAudioData(new MediaDataByteArray(this.firstVideoTimestamp < 0L
                                                                                                  ? ts
                                                                                                  : ts + (int) (timestamp - this.firstVideoTimestamp),
                                                                    data));
                            this.firstAudioTimestamp = timestamp;
                        }
                        else {
                            // Later audio tags bypass onAudioData and use the raw gap from the
                            // previous tag; for example, 5020 then 5043 gives 23.
                            this.sendAudio(new MediaDataByteArray((int) (timestamp - this.lastAudioTimestamp), data));
                        }
                        // Overwrites whatever onAudioData stored, so the next tag's gap is
                        // measured in raw FLV time.
                        this.lastAudioTimestamp = timestamp;
                        break;

                    case Flv.Tag.TYPE_VIDEO:
                        // Same handling for video, shifted against the first audio tag when audio
                        // came first.
                        if (this.firstVideoTimestamp < 0L) {
                            this.onVideoData(new MediaDataByteArray(this.firstAudioTimestamp < 0L
                                                                                                  ? ts
                                                                                                  : ts + (int) (timestamp - this.firstAudioTimestamp),
                                                                    data));
                            this.firstVideoTimestamp = timestamp;
                        }
                        else {
                            this.sendVideo(new MediaDataByteArray((int) (timestamp - this.lastVideoTimestamp), data));
                        }
                        this.lastVideoTimestamp = timestamp;
                        break;
                }

                // Moves pos past the body and the trailing tag size, then skips the same bytes in
                // the stream to keep the two in step.
                pos += dataSize;
                pos += 4; // previous tag size

                in.skip(dataSize + 4);
            }
        }
        catch (final IOException e) {
            // An I/O error stops parsing. Tags already handled have been sent, and the offsets
            // below are still cleared.
            e.printStackTrace();
        }

        // Clearing both offsets after each FLV chunk keeps cross-track adjustment from carrying
        // into later media callbacks.
        this.pendingVideoOffset = 0;
        this.pendingAudioOffset = 0;
    }

    @Override
    public void onCuePoint(final Object data) {
        this.sendNotify(new InvokeMessage("onCuePoint", data, null));
    }

    @Override
    public void onMetaData(final Object data) {
        this.sendNotify(new InvokeMessage("onMetaData", data, null));
    }

    @Override
    public void onSetDataFrame(final String name, final Object value) {
        // Script events become notify messages; here the given name becomes the message name
        // instead of a fixed one.
        this.sendNotify(new InvokeMessage(name, value, null));
    }

    private void sendAudio(final MediaData audio) {
        // The delta returned by processMediaData replaces the frame's delta, and the track
        // duration read afterwards becomes its timestamp, so the acceptor receives both.
        audio.rtime = MediaStreamInfo.processMediaData(this.streamInfo.audio, audio);
        audio.timestamp = this.streamInfo.audio.duration;
        this.acceptor.onAudioData(audio);
    }

    private void sendVideo(final MediaData video) {
        video.rtime = MediaStreamInfo.processMediaData(this.streamInfo.video, video);
        video.timestamp = this.streamInfo.video.duration;
        this.acceptor.onVideoData(video);
    }

    private void sendNotify(final InvokeMessage data) {
        // Counts each script message in the data track's frame total before forwarding it.
        ++this.streamInfo.data.frames;
        this.acceptor.onNotify(data);
    }
}
