/*
 * Wraps a MediaData as a chunk, passing size, stream opening and writes straight through to it.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
final class MediaDataChunk extends Chunk {
    public final MediaData data;

    public
    MediaDataChunk(final BandwidthInfo bandwidthInfo, final MediaData data) {
        super(bandwidthInfo);

        this.data     = data;
        // The header length is fixed from the data's size at construction, while size() asks the
        // data on every call.
        this.header.bodyLength = data.size();
    }

    @Override
    public
    int size() {
        return this.data.size();
    }

    @Override
    public
    InputStream openStream() throws IOException {
        return this.data.read();
    }

    @Override
    public
    int write(final OutputStream out,
              final int position, final int length) throws IOException {
        return this.data.write(out, position, length);
    }
}
