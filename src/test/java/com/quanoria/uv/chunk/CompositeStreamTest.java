/*
 * Checks a message built from two byte-array chunks. It writes a requested range across the
 * boundary between the chunks, streams its whole body once, then reports end of stream. It also
 * checks that a chunk over a slice of a larger array never writes bytes outside that slice.
 */
package com.quanoria.uv.chunk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class CompositeStreamTest {

    @Test
    void writesFromItsPositionAndEndsItsStream() throws Exception {
        final BandwidthInfo header = new BandwidthInfo(4, 0, 12, 9, 1);
        final CompositeStream message = new CompositeStream(header, 3);
        message.addChunk(new ByteArrayChunk(header, new byte[] { 0, 1, 2, 3 }));
        message.addChunk(new ByteArrayChunk(header, new byte[] { 4, 5, 6, 7, 8, 9, 10, 11 }));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 2 and length 5 cross the boundary: bytes 2 and 3 come from the four-byte first
        // chunk, and 4, 5 and 6 from the second.
        assertEquals(5, message.write(out, 2, 5));
        assertArrayEquals(new byte[] { 2, 3, 4, 5, 6 }, out.toByteArray());

        final InputStream in = message.openStream();
        // 12 is the 4 + 8 bytes of both chunks, read in one call; the next read returns -1.
        assertEquals(12, in.read(new byte[20]));
        assertEquals(-1, in.read(new byte[20]));

        // a chunk over part of a larger array writes nothing past its slice
        final ByteArrayChunk slice = new ByteArrayChunk(header, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, 2, 4);
        out.reset();
        // Offset 2 and length 4 give the slice {2, 3, 4, 5}. From position 2, only 4 and 5 remain,
        // so asking for 10 writes 2.
        assertEquals(2, slice.write(out, 2, 10));
        assertArrayEquals(new byte[] { 4, 5 }, out.toByteArray());
    }
}
