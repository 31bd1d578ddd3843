/*
 * Holds media data as a slice of a byte array (array, offset, length); size, the tag byte, reads
 * and writes all work on that slice.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MediaData implementation backed by a byte array.
 */
public final class MediaDataByteArray extends MediaData {

    private static final long serialVersionUID = 1L;

    public final ByteArray payload;

    public MediaDataByteArray(int rtime, ByteArray payload) {
        super(rtime);
        this.payload = payload;
    }

    public MediaDataByteArray(int rtime, byte[] bytes) {
        this(rtime, new ByteArray(bytes));
    }

    public MediaDataByteArray(int rtime, long timestamp, ByteArray payload) {
        super(rtime, timestamp);
        this.payload = payload;
    }

    /**
     * Both rtime and timestamp are 0.
     */
    public MediaDataByteArray(ByteArray payload) {
        this(0, 0L, payload);
    }

    @Override
    public int size() {
        return this.payload.length;
    }

    @Override
    public int tag() {
        // The first payload byte, made unsigned; an empty payload has no such byte.
        return this.payload.array[this.payload.offset] & 0xff;
    }

    @Override
    public InputStream read() throws IOException {
        return new ByteArrayInputStream(this.payload);
    }

    @Override
    public int write(OutputStream os, int offset, int length)
            throws IOException {
        // The length is clamped to the bytes after offset: a 10-byte payload with offset 4 and
        // length 100 writes 6 and returns 6.
        final int len = Math.min(this.payload.length - offset, length);

        os.write(this.payload.array, this.payload.offset + offset, len);

        return len;
    }
}
