/*
 * Holds one snapshot of a layer's traffic counters (bytes and packets, read and written, at
 * protocol and transport level) together with the millisecond time it was taken. Constructors
 * either copy another snapshot, take every value, or stamp the current time themselves; the
 * four-counter form reuses the protocol byte counts as transport counts. All fields are public and
 * mutable and nothing here synchronizes them, so a caller sharing an instance across threads must
 * guard it, and one wanting a fixed view should copy it.
 */
package com.quanoria.uv;

import java.io.Serializable;

public final class ProtocolLayerInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long timestamp;
    public long readBytes;
    public long writtenBytes;
    public long readPackets;
    public long writtenPackets;
    public long transportReadBytes;
    public long transportWrittenBytes;

    /**
     * Copies every counter and the original timestamp, so the copy keeps its values while the
     * source goes on changing; a null argument fails with NullPointerException on the first field
     * read.
     */
    public ProtocolLayerInfo(ProtocolLayerInfo proto)
    {
        this.timestamp = proto.timestamp;
        this.readBytes = proto.readBytes;
        this.writtenBytes = proto.writtenBytes;
        this.readPackets = proto.readPackets;
        this.writtenPackets = proto.writtenPackets;
        this.transportReadBytes = proto.transportReadBytes;
        this.transportWrittenBytes = proto.transportWrittenBytes;
    }

    public ProtocolLayerInfo(long timestamp,
                             long readBytes,
                             long writtenBytes,
                             long readPackets,
                             long writtenPackets,
                             long transportReadBytes,
                             long transportWrittenBytes)
    {
        this.timestamp = timestamp;
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.transportReadBytes = transportReadBytes;
        this.transportWrittenBytes = transportWrittenBytes;
    }

    public ProtocolLayerInfo(long readBytes,
                             long writtenBytes,
                             long readPackets,
                             long writtenPackets,
                             long transportReadBytes,
                             long transportWrittenBytes)
    {
        // Stamped with System.currentTimeMillis at construction rather than taken from the caller.
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.transportReadBytes = transportReadBytes;
        this.transportWrittenBytes = transportWrittenBytes;
    }

    public ProtocolLayerInfo(long readBytes,
                             long writtenBytes,
                             long readPackets,
                             long writtenPackets)
    {
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        // No separate transport counts are given, so the transport byte counters equal the
        // protocol ones, e.g. readBytes 500 gives transportReadBytes 500.
        this.transportReadBytes = readBytes;
        this.transportWrittenBytes = writtenBytes;
    }

    public ProtocolLayerInfo()
    {
        // Delegates to the six-counter constructor, so all counters are zero but the timestamp is
        // the current time, not zero.
        this(0, 0, 0, 0, 0, 0);
    }

    @Override
    public String toString()
    {
        return "ProtocolLayerInfo [" +
                "time=" + this.timestamp +
                ", transport bytes (r/w)=" + this.transportReadBytes + "/" + this.transportWrittenBytes +
                ", protocol bytes (r/w)=" + this.readBytes + "/" + this.writtenBytes +
                ", packets (r/w)=" + this.readPackets + "/" + this.writtenPackets +
                "]";
    }
}
