/*
 * Converts between chunked RTMP wire bytes and message objects. The chunk writers split a Chunk's
 * body into pieces of at most chunkSize bytes. The first piece gets a full header and the rest get
 * continuation headers. They write straight to a stream, a limited number of pieces per call, or
 * through a reusable buffer. readChunkHeader does the reverse for one header in a byte buffer,
 * filling the fields a format leaves out from the previous header that a ChunkStreamContext keeps
 * per channel. readAndDispatch decodes a chunk's body by message type with the user control,
 * invoke and shared object readers, then hands the result to an RtmpListener, while the encode
 * methods run the matching writers into a caller's ByteArray. The caller's ReferenceTable is the
 * only shared state: readAndDispatch clears tables 0 to 3 first, and each encode first clears
 * table 4 for AMF0 or tables 5 to 7 for AMF3.
 */
package com.quanoria.uv.sharedobject;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.ContentWriter;
import com.quanoria.io.IoUtils;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.Amf0DataReader;
import com.quanoria.uv.amf.Amf0StreamReader;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf3.Amf3Writer;
import com.quanoria.uv.rtmp.RtmpSession;
import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless codec for chunks, user control events, invoke messages and shared
 * objects.
 * <p>
 * Every method takes the {@code ReferenceTable} of the current connection so
 * the caller - not this class - owns that mutable state. All methods are pure
 * translators: no instance state.
 */
public final class SharedObjectCodec
{
    /**
     * Returns a chunk header's size for the given format, counting one basic-header byte plus the
     * message header: full 1 + 11 = 12, without stream id 1 + 7 = 8, timestamp only 1 + 3 = 4, and
     * continuation the basic byte alone; any other format value gives 0. The sizes assume a
     * one-byte basic header, which getEncodedHeaderLength widens when the channel id needs more.
     */
    public static final int getChunkHeaderSize(final int format)
    {
        switch (format) {
            case Chunk.BandwidthInfo.TYPE_FULL:
                return 12;
            case Chunk.BandwidthInfo.TYPE_NO_STREAM_ID:
                return 8;
            case Chunk.BandwidthInfo.TYPE_TIMESTAMP_ONLY:
                return 4;
            case Chunk.BandwidthInfo.TYPE_CONTINUATION:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Accepts either the raw six-bit channel field of a basic header or a decoded channel id. In a
     * raw field, 0 and 1 flag a basic header one or two bytes longer; decoded ids 64 to 319 need
     * one extra byte and 320 upward two. Example: format 0 on channel 3 gives 12, on channel 100
     * gives 1 + 12 = 13, on channel 400 gives 2 + 12 = 14. Extended timestamp bytes are not
     * counted here.
     */
    public static final int getEncodedHeaderLength(final int format, final int channelId)
    {
        final int headerSize = getChunkHeaderSize(format);
        if (channelId < 64) {
            switch (channelId) {
                case 0:
                    return 1 + headerSize;
                case 1:
                    return 2 + headerSize;
                default:
                    return headerSize;
            }
        }
        // 64 + 256 = 320 is the first id whose value minus 64 no longer fits in one extra byte.
        if (channelId < 64 + 256) {
            return 1 + headerSize;
        }
        else {
            return 2 + headerSize;
        }
    }

    /**
     * Adds the four extended-timestamp bytes when the timestamp, read as unsigned, is at least
     * 0xFFFFFF; e.g. timestamp 0x01000000 with format 0 on channel 3 gives 12 + 4 = 16.
     * writeChunkHeader uses the same threshold to decide whether it writes the extended field, so
     * the two must stay in step.
     */
    public static final int getEncodedSize(final Chunk.BandwidthInfo header)
    {
        final int headerLength = getEncodedHeaderLength(header.format, header.channelId);
        return (header.timestamp & 0xffffffffL) >= 0x00ffffff ? headerLength + 4 : headerLength;
    }

    /**
     * The payload for one piece is the body length capped at limit; body 300 with limit 128 gives
     * 128.
     */
    public static final int clampToLimit(final Chunk.BandwidthInfo header, final int limit)
    {
        return Math.min(header.bodyLength, limit);
    }

    /**
     * Writes the basic header, then the fields the format keeps, then the optional extended
     * timestamp, and returns the byte count, which equals getEncodedSize for the same header.
     * Format 0 writes every field, 1 drops the stream id, 2 keeps only the timestamp and 3 writes
     * the basic header alone, plus the extended timestamp when one is due.
     */
    public static int writeChunkHeader(final OutputStream out, final Chunk.BandwidthInfo header) throws IOException
    {
        final int format = header.format;
        final int channelId = header.channelId;
        // Unsigned timestamps above 0xFFFFFF are capped to 0xFFFFFF in the three-byte field;
        // further down, that capped value is what signals that four extra timestamp bytes follow.
        final int timestamp = (header.timestamp & 0xffffffffL) > 0x00ffffff ? 0x00ffffff : header.timestamp;

        // The format fills the top two bits of the first byte and the channel id or its marker the
        // low six.
        if (channelId < 64) // The 1 byte header
            out.write((format << 6) + channelId);
        else if (channelId < 64 + 256) { // The 2 byte header
            // A low-six-bit value of 0 marks a two-byte basic header whose second byte is id - 64,
            // so channel 100 goes out as 0 then 36.
            out.write((format << 6) + 0);
            out.write(channelId - 64);
        }
        else {
            // The 3 byte header. The channel id is stored as a 16 bit
            // value because the number computed is larger than 256 + 64
            out.write((format << 6) + 1);
            // readChunkHeader rebuilds this value low byte first and adds the 64 back; channel 400
            // is sent as 336.
            IoUtils.writeShort(out, channelId - 64, false);
        }

        // Formats 0, 1 and 2 carry the three-byte timestamp field.
        if (format < 3)
            IoUtils.writeMedium(out, timestamp); // Note: If the timestamp is >= 0xFFFFFF (2^24 - 1) than timestamp should be clamped at 0xFFFFFF

        // Formats 0 and 1 also carry the three-byte body length and the message type byte.
        if (format < 2) {
            IoUtils.writeMedium(out, header.bodyLength);
            out.write(header.messageType);
        }

        // Only format 0 carries the stream id; readChunkHeader decodes these four bytes low byte
        // first, so the flag here must keep that order.
        if (format < 1)
            IoUtils.writeInt(out, header.streamId, false);

        final int headerLength = getEncodedHeaderLength(format, channelId);
        // Tested on the capped value, so this holds for every unsigned timestamp of 0xFFFFFF or
        // more, format 3 included; readChunkHeader likewise expects the field on a continuation
        // when the cached timestamp reached that threshold.
        if (timestamp == 0x00ffffff) {
            // The full timestamp is written with the opposite flag from the stream id, because
            // readChunkHeader reads the extended field high byte first.
            IoUtils.writeInt(out, header.timestamp, true);
            return headerLength + 4;
        }
        else {
            return headerLength;
        }
    }

    /**
     * Splits the whole body into pieces of at most chunkSize bytes, each preceded by a header. The
     * header object is changed in place: its bodyLength becomes the body size and its format
     * becomes continuation after the first piece. Example: 300 bytes with chunkSize 128 go out as
     * a full header with 128 bytes, then two continuation headers with 128 and 44 bytes. An empty
     * body writes nothing but still flushes, and chunkSize must be positive or index never
     * advances.
     */
    public static void writeChunks(final OutputStream out,
                                   final Chunk chunk,
                                   final int chunkSize) throws IOException
    {
        final int length = chunk.size();
        final Chunk.BandwidthInfo header = chunk.header;

        // Set before the first header goes out, so the length field describes the whole message
        // rather than one piece.
        chunk.header.bodyLength = length;
        // index is the body offset of the current piece; the last piece takes only length - index
        // bytes.
        for (int index = 0; index < length; index += chunkSize) {
            writeChunkHeader(out, header);
            chunk.write(out, index, Math.min(length - index, chunkSize));
            if (index == 0) { // reduce bytes written after first chunk
                header.format = Chunk.BandwidthInfo.TYPE_CONTINUATION;
            }
        }
        out.flush();
    }

    /**
     * Writes at most maxChunks pieces from body offset index and returns the offset to resume
     * from, or -1 once the body is finished. Example: 300 bytes, chunkSize 128, maxChunks 2 from 0
     * writes pieces at 0 and 128 and returns 256; a call from 256 writes the last 44 bytes and
     * returns -1. The switch to continuation happens only when index is 0, so resumed calls must
     * pass the same header object the first call already changed.
     */
    public static int writeChunkRange(final OutputStream out,
                                      final Chunk chunk,
                                      int index,
                                      final int maxChunks,
                                      final int chunkSize) throws IOException
    {
        final int length = chunk.size();
        final Chunk.BandwidthInfo header = chunk.header;

        chunk.header.bodyLength = length;
        int count = 0;
        while (index < length && count < maxChunks) {
            writeChunkHeader(out, header);
            chunk.write(out, index, Math.min(length - index, chunkSize));
            if (index == 0) { // reduce bytes written after first chunk
                header.format = Chunk.BandwidthInfo.TYPE_CONTINUATION;
            }
            index += chunkSize;
            count++;
        }
        out.flush();

        // -1 rather than an offset marks completion, since 0 is a valid starting offset.
        return index < length ? index : -1;
    }

    /**
     * Same framing as writeChunks, but pieces are gathered in buffer and passed to out in larger
     * blocks. After each piece the buffer is sent once less than 2 * chunkSize bytes of room would
     * remain. That keeps space for one more piece of chunkSize plus a header of at most 18 bytes
     * whenever chunkSize is at least 18. Example: a 4096-byte buffer with chunkSize 128 is sent
     * once more than 3840 bytes are held.
     */
    public static void writeChunksBuffered(final OutputStream out,
                                           final Chunk chunk,
                                           final int chunkSize,
                                           final byte[] buffer) throws IOException
    {
        final int length = chunk.size();
        final Chunk.BandwidthInfo header = chunk.header;

        chunk.header.bodyLength = length;
        int written;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer);
        for (int index = 0; index < length; index += chunkSize) {
            writeChunkHeader(bos, header);
            chunk.write(bos, index, Math.min(length - index, chunkSize));
            if (index == 0) { // reduce bytes written after first chunk
                header.format = Chunk.BandwidthInfo.TYPE_CONTINUATION;
            }

            written = bos.getWritten();
            // written counts bytes from the start of buffer, which is the range handed to out.
            if (written + 2 * chunkSize > buffer.length) {
                // re-use buffer
                out.write(buffer, 0, written);
                out.flush();

                // A new stream over the same array lets the next pieces overwrite the bytes just
                // sent.
                bos = new ByteArrayOutputStream(buffer);
            }
        }

        // send data that has not been sent yet
        written = bos.getWritten();
        // Holds the pieces gathered since the last send; it is zero when the body was empty or the
        // final piece triggered a send.
        if (written > 0) {
            out.write(buffer, 0, written);
        }
        out.flush();
    }

    /**
     * Expects the six-bit channel field of a basic header and reads any further id bytes from the
     * stream. 0 reads one byte and adds 64, 1 reads a 16-bit value and adds 64, and any other
     * value is the id itself; e.g. 0 followed by 36 gives channel 100. These are the three forms
     * writeChunkHeader emits.
     */
    public static int readChunkStreamId(final InputStream in, final int headerByte) throws IOException
    {
        int channelId;
        switch (headerByte) {
            case 0:
                channelId = 64 + in.read();
                break;
            case 1:
                channelId = 64 + IoUtils.readShort(in, false);
                break;
            default:
                channelId = headerByte;
                break;
        }
        return channelId;
    }

    /**
     * Chunk Basic Header field may be 1, 2, or 3 bytes, depending on the Chunk
     * Stream ID.
     * 
     * @param buffer the received bytes
     * @param index the offset of the header in {@code buffer}
     * @param available the number of bytes available from {@code index}
     * @param context the per-connection previous-header registry
     * @return the header, or {@code null} if {@code available} bytes are not
     *         enough to read the complete header
     */
    public static Chunk.BandwidthInfo readChunkHeader(final byte[] buffer,
                                                      int index,
                                                      final int available,
                                                      final ChunkStreamContext context)
    {
        // The first byte is read before any length check, so at least one byte must be available
        // from index.
        final int basicHeader = buffer[index] & 0xff;
        // The shift leaves the top two bits, so format is 0 to 3; the mask applies after the
        // shift.
        final int format = basicHeader >> 6 & 0xff;
        // The six-bit field; 0 and 1 are markers for longer basic headers and are widened below.
        int channelId = basicHeader & 0x3f;
        // Computed from the six-bit field so the extra basic-header bytes are counted before any
        // of them is read; extended timestamp bytes are checked separately further down.
        final int headerLength = getEncodedHeaderLength(format, channelId);

        // A null result tells the caller to wait for more bytes; nothing has been consumed or
        // looked up yet.
        if (available < headerLength) {
            return null;
        }
        // index is left on the last byte of the basic header
        switch (channelId) {
            case 0:
                // Two-byte form: the next byte plus 64.
                channelId = 64 + (buffer[++index] & 0xff);
                break;
            case 1:
                // Three-byte form: id - 64 stored low byte first, so bytes 0x10 and 0x01 give 64 +
                // 16 + 256 = 336.
                channelId = 64 + (buffer[++index] & 0xff);
                channelId += (buffer[++index] & 0xff) << 8;
                break;
            default:
                break;
        }

        // The last header seen on this channel supplies the fields that formats 1, 2 and 3 leave
        // out; it is null on a channel not seen before.
        final Chunk.BandwidthInfo cachedHeader = context.getPreviousHeader(channelId);
        if (format == Chunk.BandwidthInfo.TYPE_CONTINUATION) { // Type 3
            // With nothing cached, a continuation yields a header holding only the channel id.
            if (cachedHeader == null) {
                return new Chunk.BandwidthInfo(channelId);
            }
            // The extended field comes with a continuation when the cached timestamp reached
            // 0xFFFFFF, matching writeChunkHeader, which writes it on every header with such a
            // timestamp.
            final boolean exTimestamp = (cachedHeader.timestamp & 0xffffffffL) >= 0x00ffffff;
            // a copy of the previous header, so the header of a message's first chunk keeps its
            // format while the message's other chunks arrive
            final Chunk.BandwidthInfo header = new Chunk.BandwidthInfo(channelId, cachedHeader);
            header.timestamp = cachedHeader.timestamp;
            if (exTimestamp) {
                // headerLength for format 3 covers only the basic header, so the four timestamp
                // bytes need their own check.
                if (available < headerLength + 4) {
                    return null;
                }
                // Read extended timestamp
                header.timestamp = (((buffer[index + 1] & 0xff) << 24) + ((buffer[index + 2] & 0xff) << 16)
                                    + ((buffer[index + 3] & 0xff) << 8) + ((buffer[index + 4] & 0xff) << 0));
            }
            return header;
        }

        // Chunk Message Header
        int timestamp = (buffer[++index] & 0xff) << 16;
        // The timestamp field is big-endian: bytes 0x00, 0x01, 0x02 give 258.
        timestamp += (buffer[++index] & 0xff) << 8;
        timestamp += (buffer[++index] & 0xff) << 0;
        Chunk.BandwidthInfo header;
        // Format 2 takes body length, type and stream id from the cached header when there is one.
        if (format == Chunk.BandwidthInfo.TYPE_TIMESTAMP_ONLY) { // Type 2 - 3 bytes
            header = cachedHeader == null ? new Chunk.BandwidthInfo(channelId, timestamp)
                                         : new Chunk.BandwidthInfo(channelId, timestamp, cachedHeader);
        }
        else {
            // Big-endian three-byte body length, followed by the message type byte.
            int bodyLength = (buffer[++index] & 0xff) << 16;
            bodyLength += (buffer[++index] & 0xff) << 8;
            bodyLength += (buffer[++index] & 0xff) << 0;
            final byte messageType = (byte) (buffer[++index] & 0xff);
            if (format == Chunk.BandwidthInfo.TYPE_NO_STREAM_ID) { // Type 1 - 7 bytes
                header = cachedHeader == null ? new Chunk.BandwidthInfo(channelId, timestamp, bodyLength, messageType)
                                             : new Chunk.BandwidthInfo(channelId, timestamp, bodyLength, messageType, cachedHeader);
            }
            else { // Type 0 - 11 bytes
                // Unlike the other fields, the stream id is little-endian: bytes 1, 0, 0, 0 give
                // stream 1.
                int streamId = (buffer[++index] & 0xff) << 0;
                streamId += (buffer[++index] & 0xff) << 8;
                streamId += (buffer[++index] & 0xff) << 16;
                streamId += (buffer[++index] & 0xff) << 24;
                // Format 0 carries every field, so the cache is not consulted.
                header = new Chunk.BandwidthInfo(channelId, timestamp, bodyLength, messageType, streamId);
            }
        }
        // A three-byte field of exactly 0xFFFFFF means the full timestamp follows in four
        // big-endian bytes after the message header.
        if (header.timestamp == 0x00ffffff) {
            // Format 0 on channel 3 needs 12 bytes plus these 4, so 15 available bytes still give
            // null.
            if (available < headerLength + 4) {
                return null;
            }

            // Read extended timestamp
            timestamp = (buffer[++index] & 0xff) << 24;
            timestamp += (buffer[++index] & 0xff) << 16;
            timestamp += (buffer[++index] & 0xff) << 8;
            timestamp += (buffer[++index] & 0xff) << 0;
            header.timestamp = timestamp;
        }

        return header;
    }

    /**
     * Decodes one message from chunk by its message type, calls the matching listener method and
     * returns the decoded value, boxing numeric results. Types 8, 9 and 22 pass the body on as
     * media data, and types 15 to 20 go through the AMF readers. Any type not listed returns null
     * without calling the listener.
     */
    @SuppressWarnings("boxing")
    public static Object readAndDispatch(final Chunk chunk,
                                         final RtmpSession.RtmpListener handler,
                                         final ReferenceTable referenceTable,
                                         final IObjectCreator objectCreator,
                                         final MediaDataRecycler mediaDataRecycler) throws IOException
    {
        // Clears the reader reference tables first so AMF references from an earlier message
        // cannot resolve into this one; every reader below then shares the cleared table.
        clearReadReferences(referenceTable);

        final Chunk.BandwidthInfo header = chunk.header;
        final int streamId = header.streamId;
        final int bodyLen = chunk.size();
        final InputStream is = chunk.openStream();

        switch (header.messageType) {
            case 1:
                // The fixed-size control bodies each carry a single four-byte value at the start
                // of the body.
                final int chunkSize = IoUtils.readInt(is);
                handler.onStreamBegin(header.timestamp, chunkSize);
                return chunkSize;
            case 2:
                final int abortValue = IoUtils.readInt(is);
                handler.onStreamEnd(header.timestamp, abortValue);
                return abortValue;
            case 3:
                // Masked to a long so counts above 2^31 - 1 stay positive.
                final long bytesRead = IoUtils.readInt(is) & 0xffffffffL;
                handler.onStreamProgress(header.timestamp, bytesRead);
                return bytesRead;
            case 4:
                // The body length tells readTypedValue how many data values the event carries.
                final UserControlMessage control = readTypedValue(is, bodyLen);
                handler.onControlMessage(header.timestamp, control);
                return control;
            case 5:
                final int windowSize = IoUtils.readInt(is);
                handler.onStreamDry(header.timestamp, windowSize);
                return windowSize;
            case 6:
                final int bandwidth = IoUtils.readInt(is);
                handler.onBufferLength(header.timestamp, bandwidth);
                return bandwidth;
            case 8:
                final MediaData audio = createMediaData(chunk, mediaDataRecycler);
                handler.onAudioData(header.timestamp, streamId, audio);
                return audio;
            case 9:
                final MediaData video = createMediaData(chunk, mediaDataRecycler);
                handler.onVideoData(header.timestamp, streamId, video);
                return video;
            // Types 15, 16 and 17 use the readers that skip a leading marker byte before the same
            // layout as types 18, 19 and 20.
            case 15:
                final InvokeMessage amf3Data = readAmf3NamedValue(is, referenceTable, objectCreator);
                handler.onInvoke(header.timestamp, streamId, amf3Data);
                return amf3Data;
            case 16:
                final SharedObjectMessage amf3SharedObject = readAmf3SharedObject(is, referenceTable, objectCreator);
                handler.onSharedObjectUpdate(header.timestamp, amf3SharedObject);
                return amf3SharedObject;
            case 17:
                final InvokeMessage amf3Command = readAmf3Indexed(is, referenceTable, objectCreator);
                handler.onCommandResult(header.timestamp, header.streamId, amf3Command);
                return amf3Command;
            case 18:
                final InvokeMessage data = readNamedValue(is, referenceTable, objectCreator);
                handler.onInvoke(header.timestamp, streamId, data);
                return data;
            case 19:
                final SharedObjectMessage sharedObject = readSharedObject(is, referenceTable, objectCreator);
                handler.onSharedObjectSync(header.timestamp, sharedObject);
                return sharedObject;
            case 20:
                final InvokeMessage command = readIndexedValue(is, referenceTable, objectCreator);
                handler.onCommandResult(header.timestamp, streamId, command);
                return command;
            case 22:
                // Handled like audio and video: the body is passed on through createMediaData
                // without decoding.
                final MediaData aggregate = createMediaData(chunk, mediaDataRecycler);
                handler.onMetaData(header.timestamp, streamId, aggregate);
                return aggregate;
            default:
                break;
        }
        // Unhandled types end here without reading anything from the stream.
        return null;
    }

    /**
     * Reads a two-byte event type, then a body whose shape depends on that type. A verification
     * request carries one byte, and a verification response keeps everything after the type as raw
     * bytes. Every other event carries one, two or three 32-bit values chosen by availableBytes: a
     * 6-byte body is 2 + 4 and yields one value, 10 yields two, and any other size reads three.
     */
    public static UserControlMessage readTypedValue(final InputStream in, final int availableBytes) throws IOException
    {
        final int eventType = IoUtils.readUnsignedShort(in);
        switch (eventType) {
            case UserControlMessage.SWF_VERIFICATION_REQUEST:
                final int data = in.read();
                return new UserControlMessage(eventType, data);
            case UserControlMessage.SWF_VERIFICATION_RESPONSE:
                // Math.max keeps the array size at zero when the body is shorter than the two type
                // bytes.
                final byte[] extra = new byte[Math.max(0, availableBytes - 2)];
                in.read(extra);
                // data1 is set to -1; the payload lives in extraData.
                final UserControlMessage result = new UserControlMessage(eventType, -1);
                result.extraData = extra;
                return result;
            default:
                final int data1 = IoUtils.readInt(in);
                if (availableBytes == 6) {
                    return new UserControlMessage(eventType, data1);
                }

                final int data2 = IoUtils.readInt(in);
                if (availableBytes == 10) {
                    return new UserControlMessage(eventType, data1, data2);
                }

                final int data3 = IoUtils.readInt(in);
                return new UserControlMessage(eventType, data1, data2, data3);
        }
    }

    /**
     * Inverse of readTypedValue. After the two-byte type, a response writes its extra bytes
     * unchanged and a request writes data1 as one byte. Other events write data1, then data2 and
     * data3 until one of them is -1. A data2 of -1 therefore gives a 6-byte body, which
     * readTypedValue reads back as a single value.
     */
    public static void writeTypedValue(final OutputStream out, final UserControlMessage ucm) throws IOException
    {
        IoUtils.writeUnsignedShort(out, ucm.eventType);
        switch (ucm.eventType) {
            case UserControlMessage.SWF_VERIFICATION_RESPONSE:
                if (ucm.extraData != null) {
                    out.write((byte[]) ucm.extraData);
                }
                break;
            case UserControlMessage.SWF_VERIFICATION_REQUEST:
                // OutputStream.write(int) keeps only the low eight bits of data1.
                out.write(ucm.data1);
                break;
            default:
                IoUtils.writeInt(out, ucm.data1);
                if (ucm.data2 == -1) {
                    return;
                }
                IoUtils.writeInt(out, ucm.data2);
                if (ucm.data3 == -1) {
                    return;
                }
                IoUtils.writeInt(out, ucm.data3);
                break;
        }
    }

    /**
     * Reads an optional name, a value and the optional arguments.
     */
    public static InvokeMessage readNamedValue(final InputStream in, final ReferenceTable referenceTable, final IObjectCreator objectCreator)
            throws IOException
    {
        // Wraps the stream only when it is not already a DataInput; either way the end of the body
        // is found through in.available(), so in must hold exactly one message body.
        return readNamedValueFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * The first AMF0 value is the method name when it is a String; otherwise it becomes the
     * command object and the name stays empty. Remaining values are the arguments: none gives
     * null, one is returned on its own and two or more come back as an Object[]. Example:
     * "onStatus", null, a map gives name onStatus, a null command object and the map as
     * parameters.
     */
    public static InvokeMessage readNamedValueFrom(final InputStream in,
                                                   final DataInput dataInput,
                                                   final ReferenceTable refTbl,
                                                   final IObjectCreator objectCreator) throws IOException
    {
        String methodName = "";
        final Object value = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);
        Object commandObject;

        if (value instanceof String) {
            methodName = (String) value;
            // A body holding only the name gets a null command object instead of a read past its
            // end.
            commandObject = in.available() > 0 ? Amf0DataReader.readValue(dataInput, refTbl, objectCreator) : null;
        }
        else {
            // no name, the first value is the command object
            commandObject = value;
        }

        if (in.available() == 0) {
            return new InvokeMessage(methodName, commandObject, null);
        }

        Object result;
        final List<Object> optionalArgs = new ArrayList<Object>(4);
        while (in.available() > 0) {
            optionalArgs.add(Amf0DataReader.readValue(dataInput, refTbl, objectCreator));
        }
        // A single argument is returned unwrapped; the writers spread an Object[] back into
        // separate values, so both forms produce the same bytes.
        result = optionalArgs.size() == 1 ? optionalArgs.get(0) : optionalArgs.toArray();

        return new InvokeMessage(methodName, commandObject, result);
    }

    public static InvokeMessage readIndexedValue(final InputStream in,
                                                 final ReferenceTable referenceTable,
                                                 final IObjectCreator objectCreator) throws IOException
    {
        return readIndexedValueFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * Reads the method name, the transaction id and the command object in that order, then the
     * optional arguments as readNamedValueFrom does. The id passes through toInt, so an AMF0
     * number 3.0 becomes 3 and an AMF0 null becomes 0.
     */
    public static InvokeMessage readIndexedValueFrom(final InputStream in,
                                                     final DataInput dataInput,
                                                     final ReferenceTable refTbl,
                                                     final IObjectCreator objectCreator) throws IOException
    {
        Object invokeId;
        final String methodName = Amf0DataReader.readValue(dataInput, refTbl, objectCreator).toString();
        invokeId = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);
        final int transactionId = toInt(invokeId);
        final Object commandObject = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);

        if (in.available() == 0) {
            return new InvokeMessage(transactionId, methodName, commandObject, null);
        }

        Object result;

        final List<Object> optionalArgs = new ArrayList<Object>();
        while (in.available() > 0) {
            optionalArgs.add(Amf0DataReader.readValue(dataInput, refTbl, objectCreator));
        }
        result = optionalArgs.size() == 1 ? optionalArgs.get(0) : optionalArgs.toArray();

        return new InvokeMessage(transactionId, methodName, commandObject, result);
    }

    /**
     * Writes the fields in the order readIndexedValueFrom reads them: method name, invoke id as an
     * Integer, target, then the parameters. An Object[] is spread into one value per element, and
     * any other non-null value is written once. Null parameters write nothing, which the reader
     * turns back into null.
     */
    public static void writeAmf0Indexed(final DataOutput out,
                                        final InvokeMessage im,
                                        final ReferenceTable referenceTable,
                                        final IObjectCreator objectCreator) throws IOException
    {
        AmfWriter.writeValue(out, im.methodName, referenceTable, objectCreator);
        AmfWriter.writeValue(out, Integer.valueOf(im.invokeId), referenceTable, objectCreator);
        AmfWriter.writeValue(out, im.target, referenceTable, objectCreator);
        if (im.parameters != null) {
            if (im.parameters instanceof Object[]) {
                for (final Object arg : ((Object[]) im.parameters)) {
                    AmfWriter.writeValue(out, arg, referenceTable, objectCreator);
                }
            }
            else {
                AmfWriter.writeValue(out, im.parameters, referenceTable, objectCreator);
            }
        }
    }

    /**
     * Same layout as writeAmf0Indexed without the invoke id, matching readNamedValueFrom; the
     * target is written even when null.
     */
    public static void writeAmf0Named(final DataOutput out,
                                      final InvokeMessage im,
                                      final ReferenceTable referenceTable,
                                      final IObjectCreator objectCreator) throws IOException
    {
        AmfWriter.writeValue(out, im.methodName, referenceTable, objectCreator);
        AmfWriter.writeValue(out, im.target, referenceTable, objectCreator);
        if (im.parameters != null) {
            if (im.parameters instanceof Object[]) {
                for (final Object arg : ((Object[]) im.parameters)) {
                    AmfWriter.writeValue(out, arg, referenceTable, objectCreator);
                }
            }
            else {
                AmfWriter.writeValue(out, im.parameters, referenceTable, objectCreator);
            }
        }
    }

    /**
     * Starts with a zero byte that readAmf3IndexedFrom skips, writes name, id and target through
     * AmfWriter, and writes the parameters through Amf3Writer.
     */
    public static void writeAmf3Indexed(final DataOutput out,
                                        final InvokeMessage im,
                                        final ReferenceTable referenceTable,
                                        final IObjectCreator objectCreator) throws IOException
    {
        out.write(0); // AMF3 marker
        AmfWriter.writeValue(out, im.methodName, referenceTable, objectCreator);
        AmfWriter.writeValue(out, Integer.valueOf(im.invokeId), referenceTable, objectCreator);
        AmfWriter.writeValue(out, im.target, referenceTable, objectCreator);
        if (im.parameters != null) {
            if (im.parameters instanceof Object[]) {
                for (final Object arg : ((Object[]) im.parameters)) {
                    Amf3Writer.writeValue(out, arg, referenceTable, objectCreator);
                }
            }
            else {
                Amf3Writer.writeValue(out, im.parameters, referenceTable, objectCreator);
            }
        }
    }

    /**
     * After the zero byte and the name, the target is written only when it is not null, and the
     * parameters are always written. readAmf3NamedValueFrom matches this: a body with just the
     * name and one more value comes back with that value as the parameters and a null command
     * object.
     */
    public static void writeAmf3Named(final DataOutput out,
                                      final InvokeMessage invoke,
                                      final ReferenceTable referenceTable,
                                      final IObjectCreator objectCreator) throws IOException
    {
        out.write(0); // AMF3 marker
        AmfWriter.writeValue(out, invoke.methodName, referenceTable, objectCreator);

        if (invoke.target != null) {
            Amf3Writer.writeValue(out, invoke.target, referenceTable, objectCreator);
        }
        Amf3Writer.writeValue(out, invoke.parameters, referenceTable, objectCreator);
    }

    public static SharedObjectMessage readSharedObject(final InputStream in,
                                                       final ReferenceTable referenceTable,
                                                       final IObjectCreator objectCreator) throws IOException
    {
        return readSharedObjectFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * Reads the fixed header (name, version, persistence flag, four reserved bytes), then events
     * until in reports no bytes left. Each event is a type byte and a four-byte length. A length
     * of 0 adds an event with only its type; otherwise the body is read through a view limited to
     * that length. A type outside 1 to 11 drops the rest of the body and returns the events read
     * so far.
     */
    public static SharedObjectMessage readSharedObjectFrom(final InputStream in,
                                                           final DataInput dataInput,
                                                           final ReferenceTable referenceTable,
                                                           final IObjectCreator objectCreator) throws IOException
    {
        // local name: string
        final String name = Amf0DataReader.readString(dataInput);
        // local version : int32
        final int version = dataInput.readInt();
        // persistent: int32 (0: non-persistent, 2: persistent)
        final boolean persistent = dataInput.readInt() == 2;
        // reserved: int32
        dataInput.skipBytes(4);

        // Any persistence value other than 2, not only 0, gives false.
        final SharedObjectMessage message = new SharedObjectMessage(name, version, persistent);

        while (in.available() > 0) {
            // type, length
            int type = dataInput.readByte() & 0xff;
            // The skip consumes whatever in reports available, so the remaining body is treated as
            // read.
            if (type < 1 || type > 11) {
                dataInput.skipBytes(in.available());
                return message;
            }
            int remaining = dataInput.readInt();
            if (remaining == 0) {
                message.events.add(new SharedObjectEvent(type));
                continue;
            }

            // The limit keeps an event's values from reading into the next event; the readers
            // below take limited rather than in.
            LimitedInputStream limited = new LimitedInputStream(in, remaining);

            String eventName;
            Object eventData = null;

            switch (type) {
                case 3:
                case 4:
                    eventName = Amf0StreamReader.readString(limited);
                    // A non-empty name means one attribute with its value; an empty or null name
                    // means name/value pairs fill the rest of the body.
                    if (eventName != null && eventName.length() != 0) {
                        // read single attribute
                        eventData = Amf0StreamReader.readValue(limited, referenceTable, objectCreator);
                        break;
                    }
                    // read attributes
                    Map<String, Object> changes = new HashMap<String, Object>();
                    while (limited.available() > 0) {
                        // One byte before each pair is read and dropped.
                        limited.read();
                        changes.put(Amf0StreamReader.readString(limited),
                                    Amf0StreamReader.readValue(limited, referenceTable, objectCreator));
                    }
                    // A null name marks the map form, which writeSharedObject checks for when
                    // writing the event back.
                    eventName = null;
                    eventData = changes;
                    break;
                case 5:
                case 9:
                case 10:
                    // name: string
                    eventName = Amf0StreamReader.readString(limited);
                    break;
                case 6:
                    // The first value must be a String or the cast fails; the remaining values up
                    // to the limit become an Object[] of arguments.
                    eventName = (String) Amf0StreamReader.readValue(limited, referenceTable, objectCreator);
                    List<Object> parameters = new ArrayList<Object>(8);
                    while (limited.available() > 0) {
                        parameters.add(Amf0StreamReader.readValue(limited, referenceTable, objectCreator));
                    }
                    eventData = parameters.toArray();
                    break;
                case 7:
                    // name: string, data: string
                    eventName = Amf0DataReader.readString(dataInput);
                    eventData = Amf0DataReader.readString(dataInput);
                    break;
                default:
                    // read single attribute
                    eventName = Amf0StreamReader.readString(limited);
                    if (limited.available() > 0) {
                        eventData = Amf0StreamReader.readValue(limited, referenceTable, objectCreator);
                    }
                    break;
            }
            message.events.add(new SharedObjectEvent(type, eventName, eventData));
        }

        return message;
    }

    /**
     * Writes the header that readSharedObjectFrom reads, then one record per event: a type byte
     * and its body. Types 1, 2, 8 and 11 get a zero length and no body, whatever their name or
     * data. The other types pass a body writer to ByteArrayOutputStream.writeContent, and those
     * writers append through out rather than through the dataOS argument.
     */
    public static void writeSharedObject(final ByteArrayOutputStream out,
                                         final SharedObjectMessage msg,
                                         final ReferenceTable refTbl,
                                         final IObjectCreator objectCreator) throws IOException
    {
        // local name: string
        AmfWriter.writeString(out, msg.name);
        // local version : int32
        out.writeInt(msg.version);
        // persistent: int32
        out.writeInt(msg.persistent ? 2 : 0);
        // reserved: int32
        out.writeInt(0);

        if (msg.events.isEmpty()) {
            return;
        }
        for (final SharedObjectEvent event : msg.events) {
            switch (event.type) {
                case 1:
                case 2:
                case 8:
                case 11:
                    // events without a body
                    out.write(event.type);
                    // A four-byte zero length, which readSharedObjectFrom turns back into an event
                    // carrying only its type.
                    out.writeInt(0);
                    break;
                case 5:
                case 9:
                case 10:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            // Types 5, 9 and 10 carry just a name.
                            AmfWriter.writeString(out, event.name);
                        }
                    });
                    break;
                case 7:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeString(out, event.name);
                            // Type 7 data must be a String; the cast fails otherwise.
                            AmfWriter.writeString(out, (String) event.data);
                        }
                    });
                    break;
                case 6:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            // Name and arguments are written as AMF values; data must be an
                            // Object[], the form readSharedObjectFrom builds for type 6.
                            AmfWriter.writeValue(out, event.name, refTbl, objectCreator);
                            for (final Object arg : ((Object[]) event.data)) {
                                AmfWriter.writeValue(out, arg, refTbl, objectCreator);
                            }
                        }
                    });
                    break;
                case 3:
                case 4:
                    // A null name is the map form built by readSharedObjectFrom. Each entry
                    // becomes its own event with a name and a value, so an empty map writes
                    // nothing and the reader later sees single-attribute events.
                    if (event.name == null) {
                        for (final Map.Entry<String, Object> entry : ((Map<String, Object>) event.data).entrySet()) {
                            out.write(event.type);
                            ByteArrayOutputStream.writeContent(out, new ContentWriter()
                            {
                                @Override
                                public void write(OutputStream dataOS) throws IOException
                                {
                                    AmfWriter.writeString(out, entry.getKey());
                                    AmfWriter.writeValue(out, entry.getValue(), refTbl, objectCreator);
                                }
                            });

                        }
                        break;
                    }
                    // a single attribute is written like the default case
                default:
                    // Name followed by one value, which may be null.
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeString(out, event.name);
                            AmfWriter.writeValue(out, event.data, refTbl, objectCreator);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Writes the same records as writeSharedObject after a leading zero byte that
     * readAmf3SharedObjectFrom skips. Names and strings still go through AmfWriter, while
     * attribute values and call arguments go through Amf3Writer.
     */
    public static void writeSharedObjectAmf3(final ByteArrayOutputStream out,
                                             final SharedObjectMessage msg,
                                             final ReferenceTable refTbl,
                                             final IObjectCreator objectCreator) throws IOException
    {
        out.write(0); // AMF3_MARKER
        // local name: string
        AmfWriter.writeString(out, msg.name);
        // local version : int32
        out.writeInt(msg.version);
        // persistent: int32
        out.writeInt(msg.persistent ? 2 : 0);
        // reserved: int32
        out.writeInt(0);

        if (msg.events.isEmpty()) {
            return;
        }
        for (final SharedObjectEvent event : msg.events) {
            switch (event.type) {
                case 1:
                case 2:
                case 8:
                case 11:
                    // events without a body
                    out.write(event.type);
                    out.writeInt(0);
                    break;
                case 5:
                case 9:
                case 10:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeString(out, event.name);
                        }
                    });
                    break;
                case 7:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeString(out, event.name);
                            AmfWriter.writeString(out, (String) event.data);
                        }
                    });
                    break;
                case 6:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeValue(out, event.name, refTbl, objectCreator);
                            for (final Object arg : ((Object[]) event.data)) {
                                Amf3Writer.writeValue(out, arg, refTbl, objectCreator);
                            }
                        }
                    });
                    break;
                case 3:
                case 4:
                    if (event.name == null) {
                        for (final Map.Entry<String, Object> entry : ((Map<String, Object>) event.data).entrySet()) {
                            out.write(event.type);
                            ByteArrayOutputStream.writeContent(out, new ContentWriter()
                            {
                                @Override
                                public void write(OutputStream dataOS) throws IOException
                                {
                                    AmfWriter.writeString(out, entry.getKey());
                                    Amf3Writer.writeValue(out, entry.getValue(), refTbl, objectCreator);
                                }
                            });

                        }
                        break;
                    }
                    // a single attribute is written like the default case
                default:
                    out.write(event.type);
                    ByteArrayOutputStream.writeContent(out, new ContentWriter()
                    {
                        @Override
                        public void write(OutputStream dataOS) throws IOException
                        {
                            AmfWriter.writeString(out, event.name);
                            Amf3Writer.writeValue(out, event.data, refTbl, objectCreator);
                        }
                    });
                    break;
            }
        }
    }

    public static InvokeMessage readAmf3Indexed(final InputStream in,
                                                final ReferenceTable referenceTable,
                                                final IObjectCreator objectCreator) throws IOException
    {
        return readAmf3IndexedFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * Skips the one-byte marker that writeAmf3Indexed emits, then reads like readIndexedValueFrom
     * with the AMF0 reader.
     */
    public static InvokeMessage readAmf3IndexedFrom(final InputStream in,
                                                    final DataInput dataInput,
                                                    final ReferenceTable refTbl,
                                                    final IObjectCreator objectCreator) throws IOException
    {
        Object invokeId;
        dataInput.readByte(); // format marker

        final String methodName = Amf0DataReader.readValue(dataInput, refTbl, objectCreator).toString();
        invokeId = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);
        final int transactionId = toInt(invokeId);
        final Object commandObject = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);

        if (in.available() == 0) {
            return new InvokeMessage(transactionId, methodName, commandObject, null);
        }

        Object result;

        final List<Object> optionalArgs = new ArrayList<Object>(8);
        while (in.available() > 0) {
            optionalArgs.add(Amf0DataReader.readValue(dataInput, refTbl, objectCreator));
        }
        result = optionalArgs.size() == 1 ? optionalArgs.get(0) : optionalArgs.toArray();

        return new InvokeMessage(transactionId, methodName, commandObject, result);
    }

    public static SharedObjectMessage readAmf3SharedObject(final InputStream in,
                                                           final ReferenceTable referenceTable,
                                                           final IObjectCreator objectCreator) throws IOException
    {
        return readAmf3SharedObjectFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * Drops the leading marker byte and parses the rest exactly as readSharedObjectFrom does.
     */
    public static SharedObjectMessage readAmf3SharedObjectFrom(final InputStream in,
                                                               final DataInput dataInput,
                                                               final ReferenceTable refTbl,
                                                               final IObjectCreator objectCreator) throws IOException
    {
        in.read(); // format marker
        return readSharedObjectFrom(in, dataInput, refTbl, objectCreator);
    }

    public static InvokeMessage readAmf3NamedValue(final InputStream in,
                                                   final ReferenceTable referenceTable,
                                                   final IObjectCreator objectCreator) throws IOException
    {
        return readAmf3NamedValueFrom(in, in instanceof DataInput ? (DataInput) in : new DataInputStream(in), referenceTable, objectCreator);
    }

    /**
     * Skips the marker byte, then reads the name and one more value. If the body ends there, that
     * value becomes the parameters with a null command object, matching writeAmf3Named with a null
     * target. Otherwise it is the command object and the rest become arguments, one unwrapped or
     * several as an Object[].
     */
    public static InvokeMessage readAmf3NamedValueFrom(final InputStream in,
                                                       final DataInput dataInput,
                                                       final ReferenceTable refTbl,
                                                       final IObjectCreator objectCreator) throws IOException
    {
        Object result;
        dataInput.readByte();

        final String methodName = Amf0DataReader.readValue(dataInput, refTbl, objectCreator).toString();
        final Object commandObject = Amf0DataReader.readValue(dataInput, refTbl, objectCreator);

        if (in.available() == 0) {
            return new InvokeMessage(methodName, null, commandObject);
        }

        final List<Object> optionalArgs = new ArrayList<Object>(8);
        while (in.available() > 0) {
            optionalArgs.add(Amf0DataReader.readValue(dataInput, refTbl, objectCreator));
        }
        result = optionalArgs.size() == 1 ? optionalArgs.get(0) : optionalArgs.toArray();

        return new InvokeMessage(methodName, commandObject, result);
    }

    /**
     * Encodes message in the indexed layout into ba, using AMF0 for ObjectEncoding.AMF0 and the
     * AMF3 layout for any other value. The writer reference tables are cleared first so references
     * never point into an earlier message. The returned ByteArray shares ba's array and offset.
     */
    public static ByteArray encodeObject(final ByteArray ba,
                                         final InvokeMessage message,
                                         final ObjectEncoding objectEncoding,
                                         final ReferenceTable refTbl,
                                         final IObjectCreator objectCreator) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(ba);
        if (objectEncoding == ObjectEncoding.AMF0) {
            writeAmf0Indexed(bos, message, clearAmf0WriteReferences(refTbl), objectCreator);
        }
        else {
            writeAmf3Indexed(bos, message, clearAmf3WriteReferences(refTbl), objectCreator);
        }

        return new ByteArray(ba.array, ba.offset, bos.getWritten()); // limit the length to the written count
    }

    /**
     * Named AMF0 layout with the same table clearing and result view as encodeObject.
     */
    public static ByteArray encodeAmf0Object(final ByteArray ba,
                                             final InvokeMessage message,
                                             final ReferenceTable refTbl,
                                             final IObjectCreator objectCreator) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(ba);

        writeAmf0Named(bos, message, clearAmf0WriteReferences(refTbl), objectCreator);

        return new ByteArray(ba.array, ba.offset, bos.getWritten());
    }

    /**
     * Named AMF3 layout with its leading zero byte, after clearing tables 5 to 7.
     */
    public static ByteArray encodeAmf3Object(final ByteArray ba,
                                             final InvokeMessage message,
                                             final ReferenceTable refTbl,
                                             final IObjectCreator objectCreator) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(ba);
        writeAmf3Named(bos, message, clearAmf3WriteReferences(refTbl), objectCreator);
        return new ByteArray(ba.array, ba.offset, bos.getWritten());
    }

    /**
     * Shared object counterpart of encodeObject: AMF0 for ObjectEncoding.AMF0, the AMF3 record
     * layout otherwise.
     */
    public static ByteArray encodeSharedObject(final ByteArray ba,
                                               final SharedObjectMessage message,
                                               final ObjectEncoding objectEncoding,
                                               final ReferenceTable refTbl,
                                               final IObjectCreator objectCreator) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(ba);
        if (objectEncoding == ObjectEncoding.AMF0) {
            writeSharedObject(bos, message, clearAmf0WriteReferences(refTbl), objectCreator);
        }
        else {
            writeSharedObjectAmf3(bos, message, clearAmf3WriteReferences(refTbl), objectCreator);
        }

        return new ByteArray(ba.array, ba.offset, bos.getWritten()); // limit the length to the written count
    }

    /*-------------------------------------------------------------------------
     * 
     * private members
     * 
     *------------------------------------------------------------------------*/

    /**
     * Clears the tables 0 to 3 of the reference table, those of the AMF0 and AMF3 readers.
     * 
     * @param referenceTable the per-connection reference table
     * @return the table, or {@code null} if it was {@code null}
     */
    private static ReferenceTable clearReadReferences(final ReferenceTable referenceTable)
    {
        // A null table is allowed and left as it is.
        if (referenceTable != null) {
            referenceTable.clear(0);
            referenceTable.clear(1);
            referenceTable.clear(2);
            referenceTable.clear(3);
        }
        return referenceTable;
    }

    /**
     * Clears the table 4 of the reference table, that of the AMF0 writer.
     * 
     * @see #clearReadReferences(ReferenceTable)
     */
    private static ReferenceTable clearAmf0WriteReferences(final ReferenceTable referenceTable)
    {
        if (referenceTable != null) {
            referenceTable.clear(4);
        }
        return referenceTable;
    }

    /**
     * Clears tables 5, 6 and 7, the ones the AMF3 encoders reset before writing. Like the other
     * helpers it accepts null and returns its argument so the result can be passed straight to the
     * writer.
     */
    private static ReferenceTable clearAmf3WriteReferences(final ReferenceTable referenceTable)
    {
        if (referenceTable != null) {
            referenceTable.clear(5);
            referenceTable.clear(6);
            referenceTable.clear(7);
        }
        return referenceTable;
    }

    /**
     * Media bodies are handed on as a ChunkMediaData over the chunk itself; a recycler, when
     * given, wraps it, and without one the plain object is returned.
     */
    private static MediaData createMediaData(final Chunk chunk, final MediaDataRecycler mediaDataRecycler) throws IOException
    {
        final ChunkMediaData media = new ChunkMediaData(chunk);
        return mediaDataRecycler == null ? media : mediaDataRecycler.wrapMedia(media);
    }

    /**
     * Converts an AMF number to int by Number.intValue, which truncates 2.9 to 2; null gives 0 and
     * a non-Number value fails with ClassCastException.
     */
    private static int toInt(Object o)
    {
        return o == null ? 0 : ((Number) o).intValue();
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SharedObjectCodec()
    {
        super();
    }
}
