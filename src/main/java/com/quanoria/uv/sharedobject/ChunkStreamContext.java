package com.quanoria.uv.sharedobject;

import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;

/**
 * RTMP chunk stream context.
 */
public interface ChunkStreamContext {

    /**
     * Gets number of incoming packets.
     * 
     * @return number of incoming packets
     */
    int getPacketsIn();

    /**
     * Gets number of outgoing packets.
     * 
     * @return number of outgoing packets
     */
    int getPacketsOut();

    /**
     * Gets maximum incoming chunk size.
     * 
     * @return maximum incoming chunk size
     */
    int getInChunkSize();

    /**
     * Sets maximum incoming chunk size.
     * 
     * @param size
     *            maximum incoming chunk size
     */
    void setInChunkSize(final int size);

    /**
     * Gets maximum outgoing chunk size.
     * 
     * @return maximum outgoing chunk size
     */
    int getOutChunkSize();

    /**
     * Sets maximum outgoing chunk size.
     * 
     * @param size
     *            maximum outgoing chunk size
     */
    void setOutChunkSize(final int size);

    /**
     * Computes size of the next incoming chunk.
     * 
     * @param header
     *            chunk header
     * @return chunk size
     */
    int computeChunkSize(final BandwidthInfo header);

    /**
     * Gets last header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return last header
     */
    BandwidthInfo getLastHeader(final int channelId);

    /**
     * Gets previous header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return previous header
     */
    BandwidthInfo getPreviousHeader(final int channelId);

    /**
     * Gets current header of a channel.
     * 
     * @param channelId
     *            channel ID
     * @return current header
     */
    BandwidthInfo getCurrentHeader(final int channelId);

    /**
     * Sets last header of a channel.
     * 
     * @param header
     *            last header
     */
    void setLastHeader(final BandwidthInfo header);

    /**
     * Sets previous header of a channel.
     * 
     * @param header
     *            previous header
     */
    void setPreviousHeader(final BandwidthInfo header);

    /**
     * Sets current header of a channel and picks its format from the header it replaces.
     * 
     * @param header
     *            current header
     */
    void setCurrentHeader(final BandwidthInfo header);

    /**
     * Adds chunk to the channel and returns composite chunk if assembled.
     * 
     * @param chunk
     *            chunk received
     * @return composite or <code>null</code>, if not assembled
     */
    Chunk assembleChunk(final Chunk chunk);

    /**
     * Removes channel state.
     * 
     * @param channelId
     *            channel ID
     */
    void removeChannel(final int channelId);
}
