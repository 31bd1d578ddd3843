package com.quanoria.uv.sharedobject;

import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;
import com.quanoria.uv.chunk.CompositeStream;

import java.util.HashMap;
import java.util.Map;

/**
 * RTMP chunk stream management.
 */
public final class ChunkStreamManager implements ChunkStreamContext {

    // /////////
    // FIELDS
    // /////////

    /**
     * Maximum size of incoming chunk.
     */
    private int inChunkSize = 128;

    /**
     * Maximum size of outgoing chunk.
     */
    private int outChunkSize = 128;

    /**
     * States of the first channels.
     */
    private ChannelState[] channels = null;

    /**
     * States of the other channels, created on demand.
     */
    private Map<Integer, ChannelState> overflowChannels = null;

    /**
     * Number of incoming packets.
     */
    private int packetsIn = 0;

    /**
     * Number of outgoing packets.
     */
    private int packetsOut = 0;

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * Constructor.
     */
    public ChunkStreamManager() {
        super();
        // Channel IDs 0 to 5 get preallocated states here. Higher IDs go to overflowChannels on
        // first use.
        this.channels = new ChannelState[6];
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i] = new ChannelState(i);
        }

        return;
    }

    // ////////////
    // STATISTICS
    // ////////////

    /**
     * Gets number of incoming packets.
     * 
     * @return number of incoming packets
     */
    @Override
	public int getPacketsIn() {
        return this.packetsIn;
    }

    /**
     * Gets number of outgoing packets.
     * 
     * @return number of outgoing packets
     */
    @Override
	public int getPacketsOut() {
        return this.packetsOut;
    }

    // ////////////
    // CHUNK SIZE
    // ////////////

    /**
     * Gets maximum incoming chunk size.
     * 
     * @return maximum incoming chunk size
     */
    @Override
	public int getInChunkSize() {
        return this.inChunkSize;
    }

    /**
     * Sets maximum incoming chunk size.
     * 
     * @param size
     *            maximum incoming chunk size
     */
    @Override
	public void setInChunkSize(final int size) {
        // Used by computeChunkSize on the very next chunk. An assembler already started keeps the
        // capacity hint it was created with.
        this.inChunkSize = size;

        return;
    }

    /**
     * Gets maximum outgoing chunk size.
     * 
     * @return maximum outgoing chunk size
     */
    @Override
	public int getOutChunkSize() {
        return this.outChunkSize;
    }

    /**
     * Sets maximum outgoing chunk size.
     * 
     * @param size
     *            maximum outgoing chunk size
     */
    @Override
	public void setOutChunkSize(final int size) {
        this.outChunkSize = size;

        return;
    }

    /**
     * Computes size of the next incoming chunk.
     * 
     * @param header
     *            chunk header
     * @return chunk size
     */
    @Override
	public int computeChunkSize(final BandwidthInfo header) {
        // Creates the channel state as a side effect if the ID has none yet.
        final ChannelState channel = this.getChannel(header.channelId);
        // Outside a message, the size comes from SharedObjectCodec.clampToLimit. Inside one, it is
        // the bytes still missing, capped at inChunkSize. Example: length 300 with 256 assembled
        // and a limit of 128 gives min(44, 128) = 44.
        return (channel.assembler == null) ? SharedObjectCodec.clampToLimit(
            header, this.inChunkSize) : Math.min(header.bodyLength
            - channel.assembler.size(), this.inChunkSize);
    }

    // ////////////////
    // HEADERS
    // ////////////////

    /**
     * Gets last header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return last header
     */
    @Override
	public BandwidthInfo getLastHeader(final int channelId) {
        // Each header getter returns null until the matching setter, or assembleChunk for the
        // previous header, stores one for the channel.
        return this.getChannel(channelId).lastHeader;
    }

    /**
     * Gets previous header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return previous header
     */
    @Override
	public BandwidthInfo getPreviousHeader(final int channelId) {
        return this.getChannel(channelId).previousHeader;
    }

    /**
     * Gets current header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return current header
     */
    @Override
	public BandwidthInfo getCurrentHeader(final int channelId) {
        return this.getChannel(channelId).currentHeader;
    }

    /**
     * Sets last header of a channel.
     * 
     * @param header
     *            last header
     */
    @Override
	public void setLastHeader(final BandwidthInfo header) {
        this.getChannel(header.channelId).lastHeader = header;

        return;
    }

    /**
     * Sets previous header of a channel.
     * 
     * @param header
     *            previous header
     */
    @Override
	public void setPreviousHeader(final BandwidthInfo header) {
        // assembleChunk also overwrites this field with every incoming chunk's header.
        this.getChannel(header.channelId).previousHeader = header;

        return;
    }

    /**
     * Sets current header of a channel.
     * 
     * @param header
     *            current header
     */
    @Override
	public void setCurrentHeader(final BandwidthInfo header) {
        final ChannelState channel = this.getChannel(header.channelId);
        // Locks per channel, so two writers on one channel compare against the same current header
        // while other channels are not blocked.
        synchronized (channel) {
            // The caller's header object has its format rewritten in place, so it must not be
            // shared with code that expects the original format.
            final BandwidthInfo currentHeader = channel.currentHeader;
            // Compression needs the same stream ID. Otherwise, or when there is no current header
            // yet, the format the header was built with is kept.
            if (currentHeader != null && currentHeader.streamId == header.streamId) {
                // With the same length and type, an equal timestamp allows type 3 and a different
                // one type 2. Anything else falls back to type 1.
                if (currentHeader.bodyLength == header.bodyLength
                    && currentHeader.messageType == header.messageType) {
                    if (currentHeader.timestamp == header.timestamp) {
                        header.format = BandwidthInfo.TYPE_CONTINUATION;
                    } else {
                        header.format = BandwidthInfo.TYPE_TIMESTAMP_ONLY;
                    }
                } else {
                    header.format = BandwidthInfo.TYPE_NO_STREAM_ID;
                }
            }
            // The header becomes the reference for the next call, whatever format it got.
            channel.currentHeader = header;
            // Counts every header set, one per call.
            this.packetsOut++;
        }
        return;
    }

    // //////////////
    // ASSEMBLING
    // //////////////

    /**
     * Adds chunk to the channel and returns composite chunk if assembled.
     * 
     * @param chunk
     *            chunk received
     * @return composite or <code>null</code>, if not assembled
     */
    @Override
	public Chunk assembleChunk(final Chunk chunk) {
        // Counts chunks, not whole messages.
        this.packetsIn++;

        final ChannelState chunkStream = this.getChannel(chunk.header.channelId);
        // Every chunk's header is recorded, whatever its format, before deciding whether the
        // message is complete.
        chunkStream.previousHeader = chunk.header;

        // A chunk holding the whole body is returned as is and never touches the assembler.
        if (chunk.size() == chunk.header.bodyLength) {
            return chunk;
        }

        if (chunkStream.assembler == null) {
            // The first chunk's header defines the length for the whole message. The second
            // argument is a chunk-count hint: 300 bytes at 128 per chunk gives 300 / 128 + 1 = 3.
            chunkStream.assembler = new CompositeStream(chunk.header, chunk.header.bodyLength
                / this.inChunkSize + 1);
        }
        chunkStream.assembler.addChunk(chunk);

        // Compares against the first chunk's body length, not the current chunk's header.
        if (chunkStream.assembler.size() == chunkStream.assembler.header.bodyLength) {
            final CompositeStream complete = chunkStream.assembler;
            chunkStream.assembler = null; // the next message starts a new assembler
            return complete;
        }

        // Null means more chunks are needed on this channel.
        return null;
    }

    /**
     * Removes channel state.
     * 
     * @param channelId
     *            channel ID
     */
    @Override
	public void removeChannel(final int channelId) {
        if (channelId < this.channels.length) {
            // Array slots are replaced with fresh states rather than set to null, because
            // getChannel returns array entries without a null check.
            this.channels[channelId] = new ChannelState(channelId);
        } else if (this.overflowChannels != null) {
            // Removing an ID never seen is harmless; getChannel creates a fresh state on next use.
            this.overflowChannels.remove(Integer.valueOf(channelId));
        }

        return;
    }

    // ////////////
    // INTERNALS
    // ////////////

    /**
     * Gets channel state by ID.
     * @param channelId
     *            channel ID
     * @return channel state
     */
    private ChannelState getChannel(final int channelId) {
        // IDs below 6 index the array directly.
        if (channelId < this.channels.length) {
            return this.channels[channelId];
        }

        if (this.overflowChannels == null) {
            // The map is created only when an ID of 6 or more first appears.
            this.overflowChannels = new HashMap<Integer, ChannelState>(32);
        }

        // The ID is autoboxed here. The put below uses an Integer with the same value, so lookups
        // match.
        ChannelState state = this.overflowChannels.get(channelId);
        if (state != null) {
            return state;
        }

        state = new ChannelState(channelId);
        this.overflowChannels.put(Integer.valueOf(channelId), state);

        return state;
    }

    // /////////
    // NESTED
    // /////////

    /**
     * State of a channel.
     */
    public static class ChannelState {

        // /////////
        // FIELDS
        // /////////

        /**
         * The channel ID.
         */
        public final int id;

        /**
         * Lazy assembler.
         */
        public CompositeStream assembler = null;

        /**
         * Last header.
         */
        public BandwidthInfo lastHeader = null;

        /**
         * Previous header received.
         */
        public BandwidthInfo previousHeader = null;

        /**
         * Current header.
         */
        public BandwidthInfo currentHeader = null;

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * Constructor.
         * 
         * @param id
         *            channel ID
         */
        public ChannelState(final int id) {
            super();

            this.id = id;

            return;
        }

        // ////////////
        // OVERRIDES
        // ////////////

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // The hash is the channel ID, while equals stays object identity.
            return this.id;
        }
    }
}
