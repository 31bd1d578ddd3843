package com.quanoria.uv.rtmp.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * This abstract class is a chunk.
 */
public abstract class Chunk {

    /**
     * Gets stream.
     * 
     * @return stream
     */
    public InputStream openStream() throws IOException {
        // This is the default for chunks without a readable body. It returns null, so callers such
        // as ChunkMediaData.tag must expect null here.
        return null;
    }

    /**
     * Gets size.
     * 
     * @return size
     */
    public abstract int size();

    /**
     * Writes
     * 
     * @param ostream
     *            stream to write to
     * @param off
     *            start position
     * @param len
     *            length to write
     * @return number of written bytes
     * @throws IOException
     *             on I/O error
     */
    public abstract int write(final OutputStream ostream, final int off, final int len)
        throws IOException;

    /**
     * Header.
     */
    public final BandwidthInfo header;

    /**
     * Creates chunk.
     * 
     * @param header
     *            header
     */
    public Chunk(final BandwidthInfo header) {
        // The header reference is fixed for the chunk's life, but its fields stay public and
        // mutable. ChunkStreamManager.setCurrentHeader rewrites the format in place.
        this.header = header;
    }

    // /////////
    // NESTED
    // /////////

    /**
     * Chunk header.
     */
    public static final class BandwidthInfo implements Serializable {

        // ////////////
        // CONSTANTS
        // ////////////

        /**
         * Unique version identifier for serialization.
         */
        private final static long serialVersionUID = 1L;

        /**
         * Type flag constant.
         */
        public static final byte TYPE_FULL = 0x00;

        /**
         * Type flag constant.
         */
        public static final byte TYPE_NO_STREAM_ID = 0x01;

        /**
         * Type flag constant.
         */
        public static final byte TYPE_TIMESTAMP_ONLY = 0x02;

        /**
         * Type flag constant.
         */
        public static final byte TYPE_CONTINUATION = 0x03;

        // //////////
        // FIELDS
        // //////////

        /**
         * Format.
         */
        public int format;

        /**
         * Channel ID.
         */
        public int channelId;

        /**
         * Timestamp.
         */
        public int timestamp;

        /**
         * Body length.
         */
        public int bodyLength;

        /**
         * Message type.
         */
        public int messageType;

        /**
         * Message stream ID.
         */
        public int streamId;

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * Creates struct.
         * 
         * @param format
         *            chunk format
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         * @param bodyLength
         *            body length
         * @param messageType
         *            type
         * @param streamId
         *            stream ID
         */
        private BandwidthInfo(final int format, final int channelId, final int timestamp,
            final int bodyLength, final int messageType, final int streamId) {
            // All public constructors funnel here. Format is one of the TYPE_ constants and
            // decides which fields the header carries in full.
            this.format = format;
            this.channelId = channelId;
            this.timestamp = timestamp;
            this.bodyLength = bodyLength;
            this.messageType = messageType;
            this.streamId = streamId;
        }

        /**
         * Creates type 0 header.
         * 
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         * @param bodyLength
         *            body length
         * @param messageType
         *            type
         * @param streamId
         *            stream ID
         */
        public BandwidthInfo(final int channelId, final int timestamp, final int bodyLength,
            final int messageType, final int streamId) {
            // Type 0 carries every field, so no previous header is needed to interpret it.
            this(TYPE_FULL, channelId, timestamp, bodyLength, messageType, streamId);
        }

        /**
         * Creates type 1 header.
         * 
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         * @param bodyLength
         *            body length
         * @param messageType
         *            type
         */
        public BandwidthInfo(final int channelId, final int timestamp, final int bodyLength,
            final byte messageType) {
            // The stream ID is set to 0, not inherited. Use the previousHeader overload to keep a
            // channel's stream ID.
            this(TYPE_NO_STREAM_ID, channelId, timestamp, bodyLength, messageType, 0);
        }

        /**
         * Creates type 1 header.
         * 
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         * @param bodyLength
         *            body length
         * @param messageType
         *            type
         * @param previousHeader
         *            previous header
         */
        public BandwidthInfo(final int channelId, final int timestamp, final int bodyLength,
            final int messageType, final BandwidthInfo previousHeader) {
            // Only the stream ID is inherited. previousHeader must be non-null, or this throws
            // NullPointerException.
            this(TYPE_NO_STREAM_ID, channelId, timestamp, bodyLength, messageType,
                previousHeader.streamId);
        }

        /**
         * Creates type 2 header.
         * 
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         */
        public BandwidthInfo(final int channelId, final int timestamp) {
            // Length, type and stream ID are left at 0, so a reader must fill them from the
            // channel's earlier header.
            this(TYPE_TIMESTAMP_ONLY, channelId, timestamp, 0, 0, 0);
        }

        /**
         * Creates type 2 header.
         * 
         * @param channelId
         *            ID
         * @param timestamp
         *            timestamp
         * @param previousHeader
         *            previous header
         */
        public BandwidthInfo(final int channelId, final int timestamp,
            final BandwidthInfo previousHeader) {
            // Copies length, type and stream ID from previousHeader; only the timestamp is new.
            // previousHeader must be non-null.
            this(TYPE_TIMESTAMP_ONLY, channelId, timestamp, previousHeader.bodyLength,
                previousHeader.messageType, previousHeader.streamId);
        }

        /**
         * Creates type 3 header.
         * 
         * @param channelId
         *            ID
         */
        public BandwidthInfo(final int channelId) {
            // Timestamp, length, type and stream ID are all 0, because type 3 carries nothing but
            // the channel ID.
            this(TYPE_CONTINUATION, channelId, 0, 0, 0, 0);
        }

        /**
         * Creates type 3 header.
         * 
         * @param channelId
         *            ID
         * @param previousHeader
         *            previous header
         */
        public BandwidthInfo(final int channelId, final BandwidthInfo previousHeader) {
            // Keeps the previous length, type and stream ID, but sets the timestamp to 0 instead
            // of copying it.
            this(TYPE_CONTINUATION, channelId, 0, previousHeader.bodyLength,
                previousHeader.messageType, previousHeader.streamId);
        }

        /**
         * Creates new struct.
         */
        public BandwidthInfo() {
            // Every field is left at 0, which makes the format TYPE_FULL and the channel 0.
            super();

            return;
        }

        // ////////////
        // OVERRIDES
        // ////////////

        /**
         * {@inheritDoc}.
         */
        @Override
        public boolean equals(final Object object) {
            // Compares all six fields, including format and timestamp. The same message described
            // by a type 0 and a type 1 header is therefore unequal. EqualityUtils.sameHeader
            // ignores format and timestamp.
            if (object == null) {
                return false;
            }

            if (object == this) {
                return true;
            }

            if (!(object instanceof BandwidthInfo)) {
                return false;
            }

            final BandwidthInfo header = (BandwidthInfo) object;
            if (this.format != header.format) {
                return false;
            }

            if (this.channelId != header.channelId) {
                return false;
            }

            if (this.timestamp != header.timestamp) {
                return false;
            }

            if (this.bodyLength != header.bodyLength) {
                return false;
            }

            if (this.messageType != header.messageType) {
                return false;
            }

            if (this.streamId != header.streamId) {
                return false;
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Uses a subset of the fields compared in equals, so equal headers always get equal
            // hashes. Example: format 0, type 20 and length 100 give 120. Since the fields are
            // mutable, changing one while the header sits in a hash set loses the entry.
            return this.format + this.messageType + this.bodyLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Prints format, channel, timestamp, length, type and stream ID in that order, e.g.
            // Header [0,3,0,100,20,1].
            final StringBuilder buffer = new StringBuilder();
            buffer.append("Header [");
            buffer.append(this.format);
            buffer.append(',');
            buffer.append(this.channelId);
            buffer.append(',');
            buffer.append(this.timestamp);
            buffer.append(',');
            buffer.append(this.bodyLength);
            buffer.append(',');
            buffer.append(this.messageType);
            buffer.append(',');
            buffer.append(this.streamId);
            buffer.append(']');

            return buffer.toString();
        }
    }

}
