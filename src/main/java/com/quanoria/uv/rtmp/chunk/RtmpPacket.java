package com.quanoria.uv.rtmp.chunk;

import com.quanoria.filter.StreamFilter;

import java.io.Serializable;

/**
 * RTMP packet.
 */
public final class RtmpPacket implements Serializable {

    // //////////
    // CONSTANTS
    // //////////

    /**
     * Unique version identifier for serialization.
     */
    private final static long serialVersionUID = 1L;

    /**
     * Byte constant.
     */
    public static final byte MARKER_A = 0x03;

    /**
     * Byte constant.
     */
    public static final byte MARKER_B = 0x06;

    /**
     * Size of handshake.
     */
    public static final int HANDSHAKE_SIZE = 1536;

    // /////////
    // FIELDS
    // /////////

    /**
     * First timestamp.
     */
    public long timestamp1;

    /**
     * First data.
     */
    public byte[] data1;

    /**
     * Second timestamp.
     */
    public long timestamp2;

    /**
     * Second data.
     */
    public byte[] data2;

    /**
     * Third timestamp.
     */
    public long timestamp3;

    /**
     * Third data.
     */
    public byte[] data3;

    /**
     * Cached bytes.
     */
    public transient byte[] encodedCache = null;

    /**
     * First stream filter.
     */
    public transient StreamFilter firstHeader = null;

    /**
     * Second stream filter.
     */
    public transient StreamFilter secondHeader = null;

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * Creates packet.
     * 
     * @param timestamp1
     *            timestamp1
     * @param data1
     *            data1
     */
    public RtmpPacket(final long timestamp1, final byte[] data1) {
        // Leaves timestamp2 and timestamp3 at 0 and data2 and data3 null. EqualityUtils.samePacket
        // treats two nulls as equal.
        super();

        this.timestamp1 = timestamp1;
        // The array itself is stored, not a copy, so later changes by the caller show through.
        this.data1 = data1;

        return;
    }

    /**
     * Creates packet.
     * 
     * @param timestamp1
     *            timestamp1
     * @param data1
     *            data1
     * @param timestamp2
     *            timestamp2
     * @param data2
     *            data2
     * @param timestamp3
     *            timestamp3
     * @param data3
     *            data3
     */
    public RtmpPacket(final long timestamp1, final byte[] data1, final long timestamp2,
        final byte[] data2, final long timestamp3, final byte[] data3) {
        // All three timestamp/data pairs are stored by reference. encodedCache, firstHeader and
        // secondHeader are transient, so they start null and are null again after deserialization.
        super();

        this.timestamp1 = timestamp1;
        this.data1 = data1;
        this.timestamp2 = timestamp2;
        this.data2 = data2;
        this.timestamp3 = timestamp3;
        this.data3 = data3;

        return;
    }

    /**
     * Creates packet.
     */
    public RtmpPacket() {
        // Every field keeps its default: timestamps 0, arrays null.
        super();

        return;
    }
}
