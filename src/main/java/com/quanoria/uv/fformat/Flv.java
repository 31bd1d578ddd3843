package com.quanoria.uv.fformat;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.IoUtils;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.uv.amf.Amf0DataReader;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FLV file format.
 */
public final class Flv {
    public static interface ITagProcessor {
        void onTag(final int type, final int bodySize, final long timestamp, final InputStream tagBody) throws IOException;

        void onTagSize(final int size);
    }

    /**
     * Throws <code>IllegalArgumentException</code> if specified header is not FLV.
     * 
     * @param header
     *            header
     */
    public static void checkHeader(final byte[] header) {
        // Only the first three bytes are checked; an array shorter than 3 raises
        // ArrayIndexOutOfBoundsException.
        if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    /**
     * Reads FLV file header input stream.
     * 
     * @param in
     *            input stream to read flv from
     * @return result
     * @throws IOException
     *             if I/O exception occurs
     */
    public static Header readHeader(final InputStream in) throws IOException {
        final byte[] header = new byte[9];
        // Reads until all 9 bytes are in or the stream ends; a short stream leaves zeros for the check.
        in.readNBytes(header, 0, header.length);

        Flv.checkHeader(header);

        final int     version    = header[3] & 0xFF;
        final boolean audio      = (header[4] & 0x04) != 0;
        final boolean video      = (header[4] & 0x01) != 0;

        // Big-endian 32-bit offset; the first byte goes through long so values of 2^31 and above
        // stay positive.
        final long    dataOffset = ((long) (header[5] & 0xFF) << 24) + ((header[6] & 0xFF) << 16) + ((header[7] & 0xFF) << 8) + ((header[8] & 0xFF) << 0);

        // Skips any extra header bytes plus the 4-byte first previous tag size. Example: offset 9
        // gives 9 - 9 + 4 = 4 bytes.
        final long n = dataOffset - header.length + 4; // do not forget about "previous tag size" field
        if (n > 0) {
            in.skip(n);
        }

        return new Header(version, audio, video, dataOffset);
    }

    /**
     * Writes FLV file header output stream.
     * 
     * @param out
     *            output stream to write header to
     * @param header
     *            header content
     * @throws IOException
     *             if I/O exception occurs
     */
    public static void writeHeader(final OutputStream out, final Header header) throws IOException {
        // Only the low byte of dataOffset is written, in the last of the four offset bytes; the
        // first three are zero.
        out.write(new byte[] { 'F', 'L', 'V', (byte) header.version, (byte) ((header.audio ? 0x04 : 0) + (header.video ? 0x01
                                                                                                                        : 0)), 0, 0, 0,
                (byte) header.dataOffset });

        // The first previous tag size is always 0.
        IoUtils.writeInt(out, 0);
    }

    /**
     * Reads Flv tag.
     * 
     * @param in
     *            input stream to read from
     * @param processor
     *            processor of the tag
     * @return tag type
     * @throws IOException
     *             if I/O exception occurs
     */
    public static int readTag(final InputStream in, final ITagProcessor processor) throws IOException {
        // Returns -1 only at the end of the stream; a stream whose next tag has not arrived yet
        // blocks here, as for the rest of the tag.
        final int  type      = in.read();
        if (type < 0) {
            return -1;
        }

        // data size
        final int  dataSize  = IoUtils.readUnsignedMedium(in);

        // timestamp
        final long timestamp = IoUtils.readUnsignedMedium(in) + ((long) (in.read()) << 24);


        IoUtils.readUnsignedMedium(in); // reserved

        final LimitedInputStream body = new LimitedInputStream(in, dataSize);
        processor.onTag(type, dataSize, timestamp, body);
        // Skips any body bytes the processor did not read, so the next read lands on the previous
        // tag size.
        body.skip(body.available()); // ensure all body data is consumed

        processor.onTagSize(IoUtils.readInt(in));

        return type;
    }

    /**
     * Writes Flv tag.
     * 
     * @param out
     *            output stream to write tag to
     * @param type
     *            tag type
     * @param timestamp
     *            timestamp
     * @param body
     *            tag body
     * @param offset
     *            offset within tag body
     * @param length
     *            length of tag body
     * @throws IOException
     *             if I/O exception occurs
     */
    public static void writeTag(final OutputStream out, final int type, final long timestamp, final byte[] body, final int offset,
            final int length) throws IOException {
        Flv.writeTagHeader(out, type, timestamp, length);
        out.write(body, offset, length);
        Flv.writeTagTrailer(out, length);
    }

    /**
     * Writes FLV tag header.
     * 
     * @param out
     *            output stream to write to
     * @param type
     *            type
     * @param timestamp
     *            timestamp
     * @param dataSize
     *            size of tag data is about to follow
     * @throws IOException
     *             if I/O exception occurs
     */
    public static void writeTagHeader(final OutputStream out, final int type, final long timestamp, final int dataSize)
            throws IOException {
        out.write(type);
        IoUtils.writeMedium(out, dataSize);
        // Splits the timestamp into its low 24 bits and the high byte, the reverse of readTag.
        IoUtils.writeMedium(out, (int) (timestamp & 0xFFFFFF));
        out.write((int) ((timestamp >> 24) & 0xFF));

        out.write(0x00); // streamId
        out.write(0x00);
        out.write(0x00);
    }

    /**
     * Writes trailer of tag data for FLV (tag size).
     * 
     * @param out
     *            output stream
     * @param dataSize
     *            size of just written tag body
     * @throws IOException
     *             if I/O exception occurs
     */
    public static void writeTagTrailer(final OutputStream out, final int dataSize) throws IOException {
        // Previous tag size counts the 11-byte header plus the body, for example 11 + 100 = 111.
        IoUtils.writeInt(out, 11 + dataSize);
    }

    /**
     * Reads FLV script data.
     * 
     * @param in
     *            input stream to read from
     * @param tagSize
     *            size of a tag
     * @return script data
     * @throws IOException
     *             if I/O exception occurs
     */
    public static ScriptData[] readScriptData(final InputStream in, final int tagSize) throws IOException {
        // Reads until the buffer is full or the stream ends; only an ended stream leaves trailing
        // zeros for the AMF reader.
        final ByteArray data = new ByteArray(tagSize);
        in.readNBytes(data.array, 0, tagSize);

        final List<ScriptData> scriptData = new ArrayList<ScriptData>(4);

        final ByteArrayInputStream bin = new ByteArrayInputStream(data);
        AmfContext         context = null;
        while (bin.available() > 0) {
            // A new AMF context for each entry, so references do not carry over between entries.
            context = new AmfContext();
            String key = ((String) Amf0DataReader.readValue(bin, context, null));
            // An empty key marks the end, matching the end marker that writeScriptData writes.
            if (key.length() == 0) {
                break;
            }
            Object val = Amf0DataReader.readValue(bin, context, null);
            // Maps are copied into LinkedHashMap to keep a predictable iteration order.
            if (val instanceof Map<?, ?>) {
                val = new LinkedHashMap<Object, Object>((Map<?, ?>) val);
            }
            scriptData.add(new ScriptData(key, val));
        }

        return scriptData.toArray(new ScriptData[scriptData.size()]);
    }

    /**
     * Writes FLV script data.
     * 
     * @param out
     *            output stream to write script data into
     * @param scriptData
     *            script data
     * @throws IOException
     *             if I/O exception occurs
     */
    public static void writeScriptData(final OutputStream out, final ScriptData[] scriptData) throws IOException {
        final AmfContext     context = new AmfContext();
        final DataOutputStream dout    = new DataOutputStream(out);

        for (final ScriptData sd : scriptData) {
            AmfWriter.writeValue(dout, sd.name, context, null);
            AmfWriter.writeValue(dout, sd.value, context, null);
        }

        // end: an empty name, which readScriptData stops at
        out.write(0x02);
        out.write(0x00);
        out.write(0x00);
    }




    private Flv() {
    }




    public static class TagProcessorAdapter implements ITagProcessor {
        public TagProcessorAdapter() {
        }




        @Override
        public void onTag(final int type, final int bodySize, final long timestamp, final InputStream tagBody) throws IOException {
        }

        @Override
        public void onTagSize(final int size) {
        }
    }

    public static class ScriptData {
        public final String name;
        public final Object value;




        public ScriptData(final String name, final Object value) {
            super();
            this.name = name;
            this.value = value;
        }




        @Override
        public String toString() {
            return "ScriptData [" + this.name + " : " + this.value + "]";
        }
    }

    /**
     * Tag type codes used in the FLV tag header: 8 audio, 9 video, 18 script data.
     */
    public static final class Tag {
        public static final byte TYPE_AUDIO = 8;
        public static final byte TYPE_VIDEO = 9;
        public static final byte TYPE_DATA  = 18;

        public final byte  type;
        public final int   dataSize;
        public final long  timestamp;




        public Tag(final byte type, final int dataSize, final long timestamp) {
            super();
            this.type = type;
            this.dataSize = dataSize;
            this.timestamp = timestamp;
        }




        @Override
        public String toString() {
            return "Tag [" + this.type + ", " + this.dataSize + ", " + this.timestamp + "]";
        }
    }

    public static final class Header {
        public final int     version;
        public final boolean audio;
        public final boolean video;

        /**
         * Data offset.
         */
        public final long    dataOffset;




        public Header(final int version, final boolean audio, final boolean video, final long dataOffset) {
            super();
            this.version = version;
            this.audio = audio;
            this.video = video;
            this.dataOffset = dataOffset;
        }

        /**
         * Version 1 with a 9-byte data offset, which is the header alone.
         */
        public Header(final boolean audio, final boolean video) {
            this(1, audio, video, 9);
        }




        /**
         * Returns size of the header in bytes.
         * 
         * @return size of the header in bytes
         */
        public final int getSize() {
            // Always 9, whatever dataOffset holds.
            return 9;
        }




        @Override
        public String toString() {
            return "Header [" + this.version + ", " + this.audio + ", " + this.video + ", " + this.dataOffset + "]";
        }
    }
}
