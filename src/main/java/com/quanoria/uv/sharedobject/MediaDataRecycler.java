package com.quanoria.uv.sharedobject;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;

/**
 * Class for recycling media data.
 */
public final class MediaDataRecycler {

    // /////////
    // FIELDS
    // /////////

    /**
     * Backing buffer.
     */
    private byte[] buffer = null;

    /**
     * Writer into the buffer.
     */
    private ByteArrayOutputStream writer = null;

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * Constructor.
     * 
     * @param buffer
     *            buffer
     */
    public MediaDataRecycler(final byte[] buffer) {
        super();

        this.buffer = buffer;
        // A null buffer leaves no writer, so such an instance cannot wrap media.
        this.writer = (buffer == null) ? null : new ByteArrayOutputStream(buffer);

        return;
    }

    // ///////////////
    // RECYCLING
    // ///////////////

    /**
     * Copies media data into the buffer, starting over at the beginning when it does not fit.
     * 
     * @param mediaData
     *            media data to copy
     * @return media data backed by the buffer
     */
    public MediaData wrapMedia(final MediaData mediaData)
        throws IOException {
        final int size = mediaData.size();
        // These are the bytes already used since the last restart; new data goes right after them.
        final int offset = this.writer.getWritten();
        MediaData recycledMedia = null;
        // When the data does not fit, copying starts over at 0 with a fresh writer. Example:
        // buffer 1000, 900 used, size 200 gives 1100 > 1000, so bytes 0 to 199 are used. Earlier
        // results covering that range then see the new bytes.
        if (offset + size > this.buffer.length) {
            this.writer = new ByteArrayOutputStream(this.buffer);
            mediaData.write(this.writer, 0, size);
            final ByteArray byteArray = new ByteArray(this.buffer, 0, size);
            // Keeps rtime and timestamp of the source media.
            recycledMedia = new MediaDataByteArray(mediaData.rtime, mediaData.timestamp, byteArray);
        } else {
            // When it fits, the data is appended after the previous copy and exactly that range is
            // wrapped.
            mediaData.write(this.writer, 0, size);
            final ByteArray byteArray = new ByteArray(this.buffer, offset, size);
            recycledMedia = new MediaDataByteArray(mediaData.rtime, mediaData.timestamp, byteArray);
        }

        return recycledMedia;
    }
}
