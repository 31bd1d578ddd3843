/*
 * Mutable per-channel counters: a wall-clock start timestamp, a duration, a frame count and a byte
 * size, advanced by MediaStreamInfo.processMediaData. Copies, equality and the text form cover all
 * four fields.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class StreamInfo
    implements
        Serializable,
        Cloneable
{
    private static final long serialVersionUID = 1;

    public long timestamp;
    public long duration;
    public long frames;
    public long size;

    public StreamInfo() {
        super();
    }

    public StreamInfo(
        final long timestamp,
        final long duration,
        final long frames,
        final long size
    )
    {
        super();

        this.timestamp = timestamp;
        this.duration = duration;
        this.frames = frames;
        this.size = size;
    }

    /**
     * Copies the counters of si but takes a new timestamp, so the copy equals si only if the two
     * timestamps match.
     */
    public StreamInfo(final long timestamp, final StreamInfo si) {
        super();

        this.timestamp = timestamp;
        this.duration = si.duration;
        this.frames = si.frames;
        this.size = si.size;
    }

    /**
     * Builds the copy through the constructor rather than super.clone, so no
     * CloneNotSupportedException can arise; because every field is primitive, the copy is fully
     * independent.
     */
    @Override
    public Object clone() {
        return new StreamInfo(this.timestamp, this.duration, this.frames, this.size);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == null) {
            return false;
        }
        if (that == this) {
            return true;
        }
        if (that instanceof StreamInfo == false) {
            return false;
        }
        final StreamInfo thatStreamInfo = (StreamInfo)that;

        if (this.timestamp != thatStreamInfo.timestamp) {
            return false;
        }
        if (this.duration != thatStreamInfo.duration) {
            return false;
        }
        if (this.frames != thatStreamInfo.frames) {
            return false;
        }
        if (this.size != thatStreamInfo.size) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the truncated timestamp, which agrees with equals; records that differ only
        // in their counters get the same hash.
        return (int)this.timestamp;
    }

    @Override
    public String toString() {
        return
            "StreamInfo [" +
                this.timestamp + ", " +
                this.duration + ", " +
                this.frames + ", " +
                this.size +
            ']'
        ;
    }
}
