/*
 * Joins up to a fixed number of chunks into one chunk whose size is the sum of theirs. Chunks go
 * in order into a fixed-size array. Write passes over whole chunks until it reaches the requested
 * position and then writes from each chunk in turn. The inner stream opens each chunk's stream in
 * turn as the previous one runs dry. Null slots at the end of the array mark where the added
 * chunks stop.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.rtmp.chunk.Chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
final class CompositeStream extends Chunk {
    /**
     * Slots are filled in order by addChunk, and chunkIndex is the next free slot.
     */
    private Chunk[] chunks     = null;
    private int     chunkIndex = 0;

    private int totalLength = 0;

    public
    CompositeStream(final BandwidthInfo bandwidthInfo, final int chunkCount) {
        super(bandwidthInfo);

        this.chunks = new Chunk[chunkCount];

        this.totalLength = 0;
    }

    /**
     * Adding more than chunkCount chunks throws ArrayIndexOutOfBoundsException from the array
     * store. The chunk's size is read once here, so totalLength does not follow later changes to
     * it.
     */
    public void addChunk(final Chunk chunk) {
        this.chunks[this.chunkIndex++] = chunk;

        this.totalLength += chunk.size();
    }

    @Override
    public
    int size() {
        return this.totalLength;
    }

    @Override
    public
    InputStream openStream() throws IOException {
        return new CompositeInputStream(size());
    }

    @Override
    public
    int write(final OutputStream out,
              final int position, final int length) throws IOException {
        int written = 0;
        int count   = 0;
        // bytes of position still to pass over, counted from the first chunk
        int skip    = position;

        // A null slot ends the walk, since slots are filled front to back.
        for (final Chunk chunk : this.chunks) {
            if (chunk == null) {
                break;
            }

            // Whole chunks before the position are passed over; for example, position 6 over
            // chunks of 4 and 8 bytes leaves skip at 2 inside the second chunk.
            if (skip >= chunk.size()) {
                skip -= chunk.size();
                continue;
            }

            final int lengthLeft = length - written;
            // For example, position 0 and length 10 over chunks of 4 and 8 bytes writes 4 bytes
            // and then 6.
            final int slice      = Math.min(chunk.size() - skip, lengthLeft);

            // Stops once length bytes are written.
            if (slice <= 0) {
                break;
            }

            count = chunk.write(out, skip, slice);
            // Adds what the chunk reports as written, which may be less than slice; only the first
            // chunk written starts at a nonzero skip.
            written += count;
            skip = 0;
        }

        return written;
    }

    /**
     * Reads the chunks one after another, opening a chunk's stream only when the current one
     * reports nothing available. Remaining counts the bytes left in the whole composite and
     * decides end of stream.
     */
    private final class CompositeInputStream extends InputStream {
        private InputStream in         = null;
        private int         chunkIndex = 0;
        private int         remaining  = 0;

        public
        CompositeInputStream(final int totalLength) {
            this.remaining = totalLength;
        }

        @Override
        public
        int available() throws IOException {
            return this.remaining;
        }

        @Override
        public
        int read() throws IOException {
            if (this.remaining == 0) {
                return -1;
            }

            // Opens the next chunk and calls read again, so a chunk whose stream reports no bytes
            // is passed over by a further recursive call.
            if ((this.in == null) || (this.in.available() == 0)) {
                this.in = CompositeStream.this.chunks[this.chunkIndex++].openStream();

                return read();
            }

            final int result = this.in.read();

            this.remaining--;

            return result;
        }

        @Override
        public
        int read(final byte[] b, final int off, final int len) throws IOException {
            if (this.remaining == 0) {
                return -1;
            }

            int       lengthLeft = Math.min(this.remaining, len);
            int       offset     = off;
            int       result     = 0;
            int       total      = 0;

            while (lengthLeft > 0) {
                if ((this.in == null) || (this.in.available() == 0)) {
                    this.in = CompositeStream.this.chunks[this.chunkIndex++].openStream();
                }

                result = this.in.read(b, offset, lengthLeft);

                total += result;
                offset += result;
                this.remaining -= result;
                lengthLeft -= result;
                // Stops after a read from the last slot's stream, so one call may return fewer
                // than len bytes.
                if (this.chunkIndex >= CompositeStream.this.chunks.length) {
                    break;
                }
            }

            return total;
        }

        @Override
        public
        long skip(final long n) throws IOException {
            if (n <= 0) {
                return 0;
            }

            if (this.remaining == 0) {
                return 0;
            }

            int  lengthLeft = this.remaining;
            long total      = 0;
            long result     = 0;

            while (total < n) {
                if ((this.in == null) || (this.in.available() == 0)) {
                    this.in = CompositeStream.this.chunks[this.chunkIndex++].openStream();
                }

                result = this.in.skip(Math.min(lengthLeft, n - total));
                total += result;
                if (this.chunkIndex >= CompositeStream.this.chunks.length) {
                    break;
                }
            }

            this.remaining -= total;

            return total;
        }
    }
}
