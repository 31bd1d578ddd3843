/*
 * Snapshot of one stream's counters: a stimestamp plus StreamInfo records for audio, video and
 * data. Static helpers advance a StreamInfo as packets arrive and turn two readings into a
 * bitrate. The constructor that takes StreamInfo values clones them, so later updates to the live
 * counters do not change a snapshot.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class MediaStreamInfo implements Serializable, Cloneable {
    /** Serial version UID for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Bytes per second over an elapsed interval in milliseconds. For example, 50,000 new bytes
     * over 2000 ms gives 25,000. Returns 0 when elapsed is 0.
     */
    public static int calculateBitrate(final long elapsed, final StreamInfo current, final StreamInfo previous) {
        // Multiplying before dividing keeps precision: 999 bytes over 1000 ms gives 999, not 0.
        return elapsed == 0 ? 0 : (int) ((current.size - previous.size) * 1000 / elapsed);
    }

    /**
     * Returns the time step of a packet and mutates info, and on the first packet also data.rtime.
     * Empty packets only increment frames and return rtime unchanged; because frames is then
     * nonzero, a later packet is not treated as the first. The checks run in order, so an rtime
     * equal to timestamp is taken as absolute even when it is negative.
     */
    public static int processMediaData(final StreamInfo info, final MediaData data) {
        final int timestamp;

        if (data.size() == 0) {
            ++info.frames;

            return data.rtime;
        }

        if (info.frames == 0L) { // first data
            timestamp = 0;

            info.timestamp = System.currentTimeMillis();
            info.duration = 0L;

            data.rtime = 0;
        } else if (data.hasAbsoluteTimestamp()) { // absolute timestamp
            // For example, duration 4000 and timestamp 4040 return 40 and set duration to 4040.
            timestamp = (int) (data.timestamp - info.duration);

            info.duration = data.timestamp;
        } else if (data.rtime < 0) { // zero timestamp: duration stays as it is
            timestamp = 0;
        } else if (data.rtime > 5000) { // large relative time is treated as absolute
            // For example, duration 10000 and rtime 10033 return 33 and set duration to 10033. An
            // rtime of 40 instead goes to the last branch, which returns 40 and adds it to the
            // duration.
            timestamp = (int) (data.rtime - info.duration);

            info.duration = data.rtime;
        } else { // relative timestamp
            timestamp = data.rtime;

            info.duration += data.rtime;
        }

        ++info.frames;
        info.size += data.size();

        return timestamp;
    }

    /**
     * For callers that hold absolute timestamps: the first call starts the wall clock and ignores
     * timestamp, and later calls set duration to it.
     */
    public static void processMediaData(final StreamInfo info, final long timestamp, final int size) {
        if (info.frames == 0L) { // first data
            info.timestamp = System.currentTimeMillis();
            info.duration = 0L;
        } else { // absolute timestamp
            info.duration = timestamp;
        }
        ++info.frames;
        info.size += size;
    }

    public final long stimestamp;
    public final StreamInfo audio;
    public final StreamInfo video;
    public final StreamInfo data;

    public MediaStreamInfo(final long stimestamp, final StreamInfo audio, final StreamInfo video, final StreamInfo data) {
        super();

        this.stimestamp = stimestamp;
        this.audio = (StreamInfo) audio.clone();
        this.video = (StreamInfo) video.clone();
        this.data = (StreamInfo) data.clone();
    }

    public MediaStreamInfo(final long stimestamp) {
        super();

        this.stimestamp = stimestamp;

        this.audio = new StreamInfo();
        this.video = new StreamInfo();
        this.data = new StreamInfo();
    }

    public MediaStreamInfo() {
        this(0L);
    }

    /**
     * Going through the constructor clones each StreamInfo, so the copy shares no counters with
     * this object.
     */
    @Override
    public Object clone() {
        return new MediaStreamInfo(this.stimestamp, this.audio, this.video, this.data);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that == this) {
            return true;
        }
        if (that instanceof MediaStreamInfo == false) {
            return false;
        }
        final MediaStreamInfo thatMediaStreamInfo = (MediaStreamInfo) that;

        if (this.stimestamp != thatMediaStreamInfo.stimestamp) {
            return false;
        }
        if (this.audio.equals(thatMediaStreamInfo.audio) == false) {
            return false;
        }
        if (this.video.equals(thatMediaStreamInfo.video) == false) {
            return false;
        }
        if (this.data.equals(thatMediaStreamInfo.data) == false) {
            return false;
        }

        return true;
    }

    /**
     * Equal objects share stimestamp, so hashing it alone agrees with equals; the cast keeps its
     * low 32 bits.
     */
    @Override
    public int hashCode() {
        return (int) this.stimestamp;
    }

    @Override
    public String toString() {
        return "MediaStreamInfo [" + this.stimestamp + ", " + this.audio + ", " + this.video + ", " + this.data + ']';
    }
}
