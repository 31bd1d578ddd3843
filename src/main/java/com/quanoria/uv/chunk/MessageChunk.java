/*
 * Sizes and writes a user control message as a chunk. The size depends on the event type and on
 * which data fields are in use, and SharedObjectCodec writes the body itself.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.sharedobject.SharedObjectCodec;

import java.io.IOException;
import java.io.OutputStream;

public
final class MessageChunk extends Chunk {
    public final UserControlMessage message;

    public
    MessageChunk(final BandwidthInfo bandwidthInfo, final UserControlMessage message) {
        super(bandwidthInfo);

        this.message   = message;
        // Message must be assigned before this call, since size() reads its event type.
        this.header.bodyLength = size();
    }

    @Override
    public
    int size() {
        switch (this.message.eventType) {
            case UserControlMessage.SWF_VERIFICATION_REQUEST:
            {
                return 3;
            }

            case UserControlMessage.SWF_VERIFICATION_RESPONSE:
            {
                final Object extra = this.message.extraData;

                // ExtraData must be null or a byte array; 5 extra bytes give a size of 7.
                return 2 + ((extra == null)
                        ? 0
                        : ((byte[])extra).length);
            }

            default:
            {
                // A field set to -1 is unused: if data3 is in use the size is 14, else if data2 is
                // in use it is 10, else 6.
                if (this.message.data3 != -1) {
                    return 14;
                }

                if (this.message.data2 != -1) {
                    return 10;
                }

                return 6;
            }
        }
    }

    @Override
    public
    int write(final OutputStream out,
              final int position, final int length) throws IOException {
        SharedObjectCodec.writeTypedValue(out, this.message);

        return size();
    }
}
