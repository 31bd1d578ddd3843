/*
 * Carries one int as a four-byte chunk, with the header body length set to 4 to match size.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.rtmp.chunk.Chunk;

import java.io.IOException;
import java.io.OutputStream;

public
final class IntChunk extends Chunk {
    public final int value;

    public
    IntChunk(final BandwidthInfo bandwidthInfo, final int value) {
        super(bandwidthInfo);

        this.value    = value;
        this.header.bodyLength = 4;
    }

    @Override
    public
    int size() {
        return 4;
    }

    @Override
    public
    int write(final OutputStream out,
              final int position, final int length) throws IOException {
        // Writes all four bytes, high byte first, whatever position and length are; 0x01020304
        // goes out as 1, 2, 3, 4.
        out.write((this.value >>> 24) & 0xFF);
        out.write((this.value >>> 16) & 0xFF);
        out.write((this.value >>>  8) & 0xFF);
        out.write((this.value >>>  0) & 0xFF);

        return size();
    }
}
