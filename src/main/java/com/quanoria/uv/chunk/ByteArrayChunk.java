/*
 * Presents a slice of a byte array as a chunk: size is the slice length, openStream reads just
 * that slice, and write copies part of it to an output stream. The array is held by reference, so
 * later changes to it show in every read and write.
 */
package com.quanoria.uv.chunk;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.rtmp.chunk.Chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
final class ByteArrayChunk extends Chunk {
    public final byte[] bytes;
    public final int    offset;
    public final int    length;

    /**
     * Uses the ByteArray's array, offset and length directly, sharing its backing array.
     */
    public
    ByteArrayChunk(final BandwidthInfo bandwidthInfo, final ByteArray ba) {
        this(bandwidthInfo, ba.array, ba.offset, ba.length);
    }

    public
    ByteArrayChunk(final BandwidthInfo bandwidthInfo, final byte[] bytes) {
        this(bandwidthInfo, bytes, 0, bytes.length);
    }

    /**
     * Offset and length are not checked against the array here.
     */
    public
    ByteArrayChunk(final BandwidthInfo bandwidthInfo,
                   final byte[] bytes, final int offset, final int length) {
        super(bandwidthInfo);

        this.bytes  = bytes;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public
    int size() {
        return this.length;
    }

    @Override
    public
    InputStream openStream() throws IOException {
        return new ByteArrayInputStream(this.bytes, this.offset, this.length);
    }

    @Override
    public
    int write(final OutputStream out,
              final int position, final int length) throws IOException {
        // Position counts from the start of the slice, not the array; with offset 2 and position 2
        // the copy starts at array index 4.
        final int  offset = this.offset + position;
        // Clipped at the end of the slice. For example, a slice of 4 bytes at offset 2 of an 8-byte
        // array, position 2 and length 10 writes 2 bytes.
        final int  count  = Math.min(this.length - position, length);

        out.write(this.bytes, offset, count);

        return count;
    }
}
