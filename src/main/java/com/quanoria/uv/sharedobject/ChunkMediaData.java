/*
 * Presents a chunk as MediaData, taking the timestamp from the chunk header. size, read and write
 * pass straight through to the chunk. tag() reads the first byte of the chunk's stream once and
 * then keeps it.
 */
package com.quanoria.uv.sharedobject;

import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data backed by a chunk.
 */
public final class ChunkMediaData extends MediaData {

    // /////////
    // FIELDS
    // /////////

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Composite chunk.
     */
    private final Chunk chunk;

    /**
     * Cached tag.
     */
    private int cachedTag = -1;

    // ////////////
    // CONSTRUCTOR
    // ////////////

    /**
     * Constructor.
     * 
     * @param chunk
     *            chunk
     */
    public ChunkMediaData(final Chunk chunk) {
        super(chunk.header.timestamp);

        // Only a type 0 header also assigns the timestamp field here, using the same header
        // timestamp already passed to the superclass.
        if (chunk.header.format == BandwidthInfo.TYPE_FULL) {
            this.timestamp = chunk.header.timestamp;
        }

        this.chunk = chunk;

        return;
    }

    // //////////////////
    // MEDIA OVERRIDES
    // //////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return this.chunk.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int tag() {
        // -1 marks an unread tag. A byte read in the range 0 to 255 is cached for later calls.
        if (this.cachedTag < 0) {
        	try {
        		// On an empty stream, read() gives -1, so nothing is cached and the next call
        		// tries again. Any exception is dropped and -1 is returned. This includes the
        		// NullPointerException raised when openStream() returns null, as the base Chunk
        		// does.
        		return this.cachedTag = this.chunk.openStream().read();
        	} catch (final Exception exception) {
        	}
        }

        return this.cachedTag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream read()
        throws IOException {
        return this.chunk.openStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int write(final OutputStream ostream, final int offset, final int len)
        throws IOException {
        return this.chunk.write(ostream, offset, len);
    }
}
