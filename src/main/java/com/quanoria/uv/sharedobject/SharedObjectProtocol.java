/*
 * Runs one RTMP session over a connection: the send methods build a message header (type byte,
 * chunk channel, message stream id, timestamp), wrap the payload in a Chunk and queue it, and
 * bytes reach the wire only when the connection calls the adapter's onInput. Each onInput reads
 * the available bytes through InputReader, which decodes chunk headers, reassembles messages
 * through chunkStreams and dispatches them to the listener, and then hands the queued batches to
 * the PacketWriter that connect chose. Video (type 9) and aggregate (type 22) messages form a
 * separate timed batch that the bandwidth-limited writers pass through per-channel queues with a
 * per-round byte budget. chunkStreams is shared by reading, writing and timestamp calculation.
 * connect must come before connectWithParams and before any send, and close swaps in the null
 * reader and writer.
 */
package com.quanoria.uv.sharedobject;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.rtmp.RtmpConnection.ConfigKeys;
import com.quanoria.uv.rtmp.RtmpSession;
import com.quanoria.uv.rtmp.chunk.ProtocolStrings;
import com.quanoria.uv.rtmp.chunk.RtmpPacket;
import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.handshake.HandshakeSelector;
import com.quanoria.uv.chunk.IntChunk;
import com.quanoria.uv.chunk.MediaDataChunk;
import com.quanoria.uv.chunk.ByteArrayChunk;
import com.quanoria.uv.chunk.MessageChunk;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.traffic.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one connection. Send methods return once the packet is queued; encoding of
 * AMF bodies happens later, when a writer first asks the packet for its size.
 */
public final class SharedObjectProtocol implements RtmpSession {
    /**
     * Slot indexes into channelIds for message stream 0; for other streams channelFor derives the
     * channel from the stream id and the slot instead.
     */
    private static final int CONTROL_SLOT = 0;

    private static final int COMMAND_SLOT = 1;

    private static final int VIDEO_SLOT = 2;

    private static final int AUDIO_SLOT = 3;

    /**
     * Default chunk channels: control 2, command 3, video 4, audio 5, in slot order.
     */
    private static final int[] DEFAULT_CHANNEL_IDS = {2, 3, 4, 5};

    /**
     * Shared, stateless placeholder used before configure and again after close; it skips any
     * bytes it is offered.
     */
    private static final PacketReader NULL_READER = new NullPacketReader();

    /**
     * Shared placeholder writer: reports zeros and writes nothing, so packets queued while it is
     * active are dropped when their batch is taken.
     */
    private static final PacketWriter NULL_WRITER = new NullPacketWriter();

    /**
     * Kept by reference and indexed by slots 0 to 3, so it needs at least four entries.
     */
    private final int[] channelIds;

    /**
     * Set by connect. Of the methods that read it, only getSessionId and close check it for null,
     * so the others need connect to have run.
     */
    private RtmpConnection transportLayer = null;

    /**
     * Set to null by close; every send and every buffer or window getter goes through it, so none
     * of them may be called after close.
     */
    private TransportAdapter transportAdapter = null;

    /**
     * Shared by the reader, the writers and mediaTimestamp: per-channel last and current headers,
     * in and out chunk sizes, and packet counters.
     */
    private ChunkStreamContext chunkStreams = null;

    /**
     * Not null after construction: the constructor, setListener and close all substitute
     * DEFAULT_LISTENER for null.
     */
    private RtmpListener listener = null;

    /**
     * Handed to the transport inside connect only; setting it after connect does not reach the
     * current transport.
     */
    private Transport.TrafficListener transportListener = null;

    private IObjectCreator objectCreator = null;

    /**
     * Passed to every encode and decode call; the constructor builds it in AMF3 mode only when the
     * encoding given is AMF3.
     */
    private ReferenceTable referenceTable = null;

    /**
     * Passed to the handshake negotiation; setHandshakeTimeout ignores zero and negative values
     * and keeps the previous one.
     */
    private int handshakeTimeout = 30;

    /**
     * onInput compares idle milliseconds against 1000 times this value; zero or a negative value
     * turns the inactivity check off.
     */
    private int inactivityTimeout = 30;

    /**
     * Default equals 16 KiB times 128 = 2097152 bytes. InputReader stops decoding and warns once a
     * pending message body is larger than this.
     */
    private int maxPacketSize = 2097152;

    /**
     * When true, media after the first on a channel takes the caller's absolute data.timestamp, if
     * it is not negative, instead of rtime.
     */
    private boolean absoluteTimestamps = false;

    /**
     * Only on the client side, for the first media message on a channel: true sends 0, false sends
     * milliseconds elapsed since the handshake's timestamp1.
     */
    private boolean zeroTimestamps = true;

    private boolean clientSide = false;

    /**
     * Set by connectWithParams; supplies the encryption headers and the timestamp1 base used by
     * mediaTimestamp, which reads it for the first client-side media on a channel.
     */
    private RtmpPacket handshakeResult = null;

    /**
     * Base for command timestamp deltas; connectWithParams resets it so the first command counts
     * from the end of the handshake.
     */
    private long lastWriteTime = 0L;

    /**
     * Starting buffer for every AMF encode. Growth in encode replaces only a local variable, so
     * each oversized message grows again from 16 KiB.
     */
    private ByteArray encodeBuffer = new ByteArray(DEFAULT_BUFFER_SIZE);

    /**
     * Both byte arrays are kept and reused for all reads and writes of the session; their lengths
     * set the normal read and write batch sizes.
     */
    public SharedObjectProtocol(final ObjectEncoding objectEncoding, final int[] channelIds, final byte[] inputBuffer,
                                final byte[] outputBuffer) {
        this.channelIds = channelIds;
        this.chunkStreams = new ChunkStreamManager();
        this.transportAdapter = new TransportAdapter(inputBuffer, outputBuffer);
        this.listener = DEFAULT_LISTENER;

        this.referenceTable = new AmfContext(objectEncoding == ObjectEncoding.AMF3);
    }

    /**
     * Sizes under 2048 fall back to 16 KiB: 1000 gives 16384, while 2048 and 4096 are kept as
     * given.
     */
    public SharedObjectProtocol(final ObjectEncoding objectEncoding, final int[] channelIds, final int bufSize,
                                final int sndBufSize) {
        this(
                objectEncoding, channelIds, new byte[bufSize < 2048 ? DEFAULT_BUFFER_SIZE : bufSize],
                new byte[sndBufSize < 2048 ? DEFAULT_BUFFER_SIZE : sndBufSize]);
    }

    public SharedObjectProtocol(final byte[] inputBuffer, final byte[] outputBuffer) {
        this(ObjectEncoding.AMF3, DEFAULT_CHANNEL_IDS, inputBuffer, outputBuffer);
    }

    public SharedObjectProtocol(final int bufSize, final int sndBufSize) {
        this(ObjectEncoding.AMF3, DEFAULT_CHANNEL_IDS, bufSize, sndBufSize);
    }

    /**
     * Both sizes 0, so both buffers become 16 KiB, with AMF3 and the default channels.
     */
    public SharedObjectProtocol() {
        this(0, 0);
    }

    public void setHandshakeTimeout(final int seconds) {
        this.handshakeTimeout = seconds > 0 ? seconds : this.handshakeTimeout;
    }

    public void setInactivityTimeout(final int seconds) {
        this.inactivityTimeout = seconds;
    }

    /**
     * Values under 16384 give 16384 * 128 = 2097152; for example 1000 gives 2097152, while 20000
     * is kept.
     */
    public void setMaxPacketSize(final int bytes) {
        this.maxPacketSize = bytes < DEFAULT_BUFFER_SIZE ? DEFAULT_BUFFER_SIZE * 128 : bytes;
    }

    public void setAbsoluteTimestamps(final boolean absolute) {
        this.absoluteTimestamps = absolute;
    }

    public void setZeroTimestamps(final boolean zero) {
        this.zeroTimestamps = zero;
    }

    // ---------------------------------------------------------------------------------------------
    // TransportLayer
    // ---------------------------------------------------------------------------------------------

    public void setTransportListener(final Transport.TrafficListener listener) {
        this.transportListener = listener;
    }

    // ---------------------------------------------------------------------------------------------
    // AMF
    // ---------------------------------------------------------------------------------------------

    public void setObjectCreator(final IObjectCreator objectCreator) {
        this.objectCreator = objectCreator;
    }

    public void setListener(final RtmpListener listener) {
        this.listener = listener == null ? DEFAULT_LISTENER : listener;
    }

    /**
     * Must run before connectWithParams and before any send, since both paths dereference
     * transportLayer and the adapter's reader and writer are chosen here.
     */
    public void connect(final RtmpConnection transportLayer) throws IOException {
        if (transportLayer == null) throw new IllegalArgumentException("Parameter 'transportLayer' is null");

        // Configure before registering the adapter, so the first onInput already finds a real
        // reader and writer instead of the null ones.
        this.transportAdapter.configure(
                transportLayer.getParameters().get(ConfigKeys.USE_TUNNELING), transportLayer.getParameters().get(ConfigKeys.MAX_UPLOAD_BANDWIDTH),
                transportLayer.getParameters().get(ConfigKeys.IO_TIMEOUT));

        this.transportLayer = transportLayer;
        // The traffic listener must be set beforehand with setTransportListener to take effect
        // here.
        this.transportLayer.getTransport().setListener(this.transportListener);
        this.transportLayer.addListener(this.transportAdapter);
    }

    /**
     * Runs the handshake directly on the connection's streams, then records encryption headers and
     * resets the command clock. The adapter reads byte counters from a transport that its onClosed
     * callback captures, so that callback has to run before onInput needs it.
     */
    public void connectWithParams(final boolean clientSide, final Map<String, Object> params) throws IOException {
        // Encryption counts as requested whenever USE_ENCRYPTION is present in the parameters,
        // even if its value is Boolean.FALSE.
        this.handshakeResult =
                HandshakeSelector.negotiate(
                        clientSide, this.transportLayer.getParameters().get(ConfigKeys.USE_ENCRYPTION) != null,
                        this.transportLayer.getInputStream(), this.transportLayer.getOutputStream(), this.handshakeTimeout, params);

        this.clientSide = clientSide;

        // Either header being non-null turns encryption on; both are stored, so one direction may
        // be stored as null.
        if (this.handshakeResult.firstHeader != null || this.handshakeResult.secondHeader != null) {
            this.transportLayer.getParameters().put(ConfigKeys.USE_ENCRYPTION, Boolean.TRUE);
            this.transportLayer.getParameters().put(ConfigKeys.ENCRYPTION_IN, this.handshakeResult.firstHeader);
            this.transportLayer.getParameters().put(ConfigKeys.ENCRYPTION_OUT, this.handshakeResult.secondHeader);
        }

        this.transportLayer.close();

        this.lastWriteTime = System.currentTimeMillis();
    }

    public String getSessionId() {
        return this.transportLayer == null ? null : this.transportLayer.getHost();
    }

    public Transport getTransport() {
        return this.transportLayer.getTransport();
    }

    /**
     * When no bytes have come in yet, the shorter constructor is used and byte totals are left
     * out.
     */
    public ProtocolLayerInfo getLayerInfo() {
        final Transport transport = this.getTransport();
        if (transport.getBytesIn() == 0) return new ProtocolLayerInfo(
                transport.getCountIn(), transport.getCountOut(), this.chunkStreams.getPacketsIn(),
                this.chunkStreams.getPacketsOut());
        return new ProtocolLayerInfo(
                transport.getCountIn(), transport.getCountOut(), this.chunkStreams.getPacketsIn(),
                this.chunkStreams.getPacketsOut(), transport.getBytesIn(), transport.getBytesOut());
    }

    /**
     * With a timed writer this drains the stream's queue (see ChunkQueue.consume) and returns the
     * summed timestamps of what was dropped; other writers return 0.
     */
    public int getBufferLength(final int streamId) {
        return this.transportAdapter.getBufferLength(streamId);
    }

    /**
     * With a timed writer this is the summed timestamps of the stream's queued packets that have
     * not started writing; other writers return 0.
     */
    public int getStreamPosition(final int streamId) {
        return this.transportAdapter.getStreamPosition(streamId);
    }

    /**
     * With a timed writer this returns the bytes still queued for the stream, not a type code;
     * other writers return 0.
     */
    public int getStreamType(final int streamId) {
        return this.transportAdapter.getStreamType(streamId);
    }

    /**
     * With a timed writer this is the total of queued timed bytes across all channels; other
     * writers return 0.
     */
    public int getWindowSize() {
        return this.transportAdapter.getWindowSize();
    }

    /**
     * Only announces the size to the peer as a type 1 control message; the chunk size used for
     * writing is changed by sendStreamDry.
     */
    public void setChunkSize(final int size) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 1, this.channelIds[CONTROL_SLOT]);
        this.sendPacket(new IntChunk(header, size));
    }

    public void sendAcknowledgement(final long size) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 3, this.channelIds[CONTROL_SLOT]);
        // The (int) cast keeps the low 32 bits, so 4294967301 is sent as 5.
        this.sendPacket(new IntChunk(header, (int)size));
    }

    public void sendControl(final UserControlMessage userControl) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 4, this.channelIds[CONTROL_SLOT]);
        this.sendPacket(new MessageChunk(header, userControl));
    }

    public void setAckWindowSize(final long size) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 5, this.channelIds[CONTROL_SLOT]);
        this.sendPacket(new IntChunk(header, (int)size));
    }

    /**
     * Type 6 control message whose integer body is streamId.
     */
    public void closeStream(final int streamId) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 6, this.channelIds[CONTROL_SLOT]);
        this.sendPacket(new IntChunk(header, streamId));
    }

    /**
     * Audio (type 8) goes into the untimed batch. Header creation and storing it as the channel's
     * last header share one lock, so two media sends on a channel cannot both see "no last
     * header".
     */
    public void sendAudio(final int streamId, final int messageStreamId, final MediaData data) throws IOException {
        final int channelId = this.channelFor(streamId, AUDIO_SLOT);
        BandwidthInfo header = null;

        synchronized (this) {
            header = this.createHeader((byte) 8, channelId, messageStreamId, this.mediaTimestamp(channelId, data));
            this.chunkStreams.setLastHeader(header);
        }

        this.sendPacket(new MediaDataChunk(header, data));
    }

    /**
     * Same as sendAudio on the video slot; type 9 puts it in the timed batch, which
     * bandwidth-limited writers meter.
     */
    public void sendVideo(final int streamId, final int messageStreamId, final MediaData data) throws IOException {
        final int channelId = this.channelFor(streamId, VIDEO_SLOT);
        BandwidthInfo header = null;

        synchronized (this) {
            header = this.createHeader((byte) 9, channelId, messageStreamId, this.mediaTimestamp(channelId, data));
            this.chunkStreams.setLastHeader(header);
        }

        this.sendPacket(new MediaDataChunk(header, data));
    }

    /**
     * Uses data.rtime as is and does not store a last header, so it never affects mediaTimestamp;
     * type 22 also goes to the timed batch.
     */
    public void sendData(final int streamId, final int messageStreamId, final MediaData data) throws IOException {
        final int channelId = this.channelFor(streamId, VIDEO_SLOT);

        final BandwidthInfo header = this.createHeader((byte) 22, channelId, messageStreamId, data.rtime);
        this.sendPacket(new MediaDataChunk(header, data));
    }

    /**
     * Type 15 selects the AMF3 encoder in MethodInvocationMessage.encode whatever encoding
     * argument is passed; the timestamp is 0.
     */
    public void sendNotify(final int streamId, final int messageStreamId, final InvokeMessage notify) throws IOException {
        final int channelId = this.channelFor(streamId, COMMAND_SLOT);
        final BandwidthInfo header = this.createHeader((byte) 15, channelId, messageStreamId);

        this.sendPacket(new MethodInvocationMessage(header, notify, ObjectEncoding.AMF3));
    }

    /**
     * Type 17 falls to the default encoder branch, which uses the AMF3 encoding given here.
     */
    public void sendInvoke(final int streamId, final int messageStreamId, final InvokeMessage invoke) throws IOException {
        final int channelId = this.channelFor(streamId, COMMAND_SLOT);
        final BandwidthInfo header =
                this.createHeader((byte) 17, channelId, messageStreamId, this.commandTimestamp(messageStreamId, invoke));

        this.sendPacket(new MethodInvocationMessage(header, invoke, ObjectEncoding.AMF3));
    }

    /**
     * Shared object messages use the stream-0 command channel and timestamp 0.
     */
    public void sendSharedObject(final SharedObjectMessage object) throws IOException {
        final BandwidthInfo header = this.createHeader((byte) 16, this.channelIds[COMMAND_SLOT]);

        this.sendPacket(new SharedObjectPacket(header, object, ObjectEncoding.AMF3));
    }

    /**
     * Type follows encoding and stream: AMF0 gives 20 on stream 0 and 18 otherwise; AMF3 gives 17
     * on stream 0 and 15 otherwise. For example AMF3 on stream 1 gives 15, encoded by the AMF3
     * branch.
     */
    public void sendCommand(final int streamId, final int messageStreamId, final InvokeMessage command,
                            final ObjectEncoding objectEncoding) throws IOException {
        final BandwidthInfo header =
                this.createHeader(
                        objectEncoding == ObjectEncoding.AMF0 ? messageStreamId == 0 ? (byte) 20
                                                                              : (byte) 18 : messageStreamId == 0 ? (byte) 17
                                                    : (byte) 15, this.channelFor(streamId, COMMAND_SLOT),
                        messageStreamId, this.commandTimestamp(messageStreamId, command));

        this.sendPacket(new MethodInvocationMessage(header, command, objectEncoding));
    }

    public void sendSharedObjectEncoded(final SharedObjectMessage message, final ObjectEncoding objectEncoding)
            throws IOException {
        final BandwidthInfo header =
                this.createHeader(
                        objectEncoding == ObjectEncoding.AMF0 ? (byte) 19
                                                             : (byte) 16, this.channelIds[COMMAND_SLOT]);

        this.sendPacket(new SharedObjectPacket(header, message, objectEncoding));
    }

    public void sendInvokeEncoded(final int streamId, final int messageStreamId, final InvokeMessage invoke,
                                  final ObjectEncoding objectEncoding) throws IOException {
        final BandwidthInfo header =
                this.createHeader(
                        objectEncoding == ObjectEncoding.AMF0 ? (byte) 20 : (byte) 17,
                        this.channelFor(streamId, COMMAND_SLOT), messageStreamId, this.commandTimestamp(messageStreamId, invoke));

        this.sendPacket(new MethodInvocationMessage(header, invoke, objectEncoding));
    }

    /**
     * Any type byte is accepted; 9 or 22 still land in the timed batch. The body is sent as given
     * with timestamp 0.
     */
    public void sendRaw(final int streamId, final int messageStreamId, final byte type, final ByteArray byteArray)
            throws IOException {
        final BandwidthInfo header = this.createHeader(type, this.channelFor(streamId, COMMAND_SLOT), messageStreamId);

        this.sendBuffer(header, byteArray);
    }

    /**
     * Sends nothing: asks chunkStreams to remove the command, audio and video channels derived for
     * streamId.
     */
    public void sendBufferLength(final int streamId) {
        this.chunkStreams.removeChannel(this.channelFor(streamId, COMMAND_SLOT));

        this.chunkStreams.removeChannel(this.channelFor(streamId, AUDIO_SLOT));
        this.chunkStreams.removeChannel(this.channelFor(streamId, VIDEO_SLOT));
    }

    /**
     * Waits up to 500 ms for the untimed batch to be taken by onInput, swaps in the null reader
     * and writer, flushes the connection, and resets the listener and AMF state. transportLayer
     * itself is kept.
     */
    public void close() {
        if (this.transportAdapter != null) this.transportAdapter.close();
        if (this.transportLayer != null) this.transportLayer.flush();
        this.transportAdapter = null;

        this.listener = DEFAULT_LISTENER;
        this.objectCreator = null;
        this.referenceTable = null;
    }

    /**
     * Only the timed writers act on it, recomputing their per-round byte budget.
     */
    public void sendStreamBegin(final int bytes) {
        this.transportAdapter.setUploadBandwidth(bytes);
    }

    /**
     * Sets the inbound chunk size chunkStreams uses to split incoming chunks; nothing is sent.
     */
    public void sendStreamEof(final int chunkSize) {
        this.chunkStreams.setInChunkSize(chunkSize);
    }

    /**
     * Sets the outbound chunk size that writeBatches hands to the writer; nothing is sent.
     */
    public void sendStreamDry(final int chunkSize) {
        this.chunkStreams.setOutChunkSize(chunkSize);
    }

    /**
     * Passes the array to the reader as its play buffer, which wraps it in a MediaDataRecycler for
     * decoding; null removes it.
     */
    public void sendBytes(final byte[] bytes) {
        this.transportAdapter.sendBytes(bytes);
    }

    public RtmpPacket getHandshakeResult() {
        return this.handshakeResult;
    }

    private final BandwidthInfo createHeader(final byte type, final int channelId) {
        return new BandwidthInfo(channelId, 0, 0, type, 0);
    }

    private BandwidthInfo createHeader(final byte type, final int channelId, final int streamId) {
        return new BandwidthInfo(channelId, 0, 0, type, streamId);
    }

    /**
     * The long timestamp is truncated to int by the cast.
     */
    private BandwidthInfo createHeader(final byte type, final int channelId, final int streamId, final long timestamp) {
        return new BandwidthInfo(channelId, (int)timestamp, 0, type, streamId);
    }

    /**
     * Only queues the packet; it reaches the socket during the next onInput callback.
     */
    private void sendPacket(final Chunk packet) throws IOException {
        this.transportAdapter.enqueue(packet);
    }

    /**
     * The header takes the raw array's length as its body length, since no encoding step fills it
     * in.
     */
    private void sendBuffer(final BandwidthInfo header, final ByteArray byteArray) throws IOException {
        header.bodyLength = byteArray.length;

        this.sendPacket(new ByteArrayChunk(header, byteArray));
    }

    /**
     * Stream s above 0 gets 3s+5+slot; with the slots 1 to 3 used here that is 3s+6 to 3s+8, so
     * streams never share channels: stream 1 uses 9 (command), 10 (video) and 11 (audio), stream 2
     * uses 12, 13 and 14.
     */
    private int channelFor(final int streamId, final int slot) {
        switch (streamId) {
        case 0:
            return this.channelIds[slot];

        default:
            return 3 * streamId + (5 + slot);
        }
    }

    /**
     * Only stream 0 or below, and not _result or _error replies, get a delta: last write at 1000
     * ms and now 1250 ms gives 250 and moves lastWriteTime to 1250. All other commands get 0.
     */
    private long commandTimestamp(final int streamId, final InvokeMessage command) {
        long ts = 0;

        if (streamId <= 0) {
            // The method name is compared by reference with the shared protocol strings.
            if (command.methodName != ProtocolStrings.RESULT_NAME && command.methodName != ProtocolStrings.ERROR_NAME) {
                // calculate delta to previous
                final long now = System.currentTimeMillis();
                ts = now - this.lastWriteTime;
                this.lastWriteTime = now;
            }
        }

        return ts;
    }

    /**
     * First message on a channel: 0 or time since the handshake on the client side, rtime on the
     * server side. Later messages: rtime, unless absolute timestamps are on and data.timestamp is
     * not negative.
     */
    private long mediaTimestamp(final int channelId, final MediaData data) {
        long timestamp = data.rtime;
        final BandwidthInfo lastHeader = this.chunkStreams.getLastHeader(channelId);

        if (lastHeader == null) {
            if (this.clientSide) timestamp = this.zeroTimestamps ? 0 : (System.currentTimeMillis() - this.handshakeResult.timestamp1);
        } else {
            if (this.absoluteTimestamps && data.timestamp >= 0) {
                timestamp = data.timestamp; // absolute

                // invalidate the stored header so the next one is not compressed against it
                final BandwidthInfo header = this.chunkStreams.getCurrentHeader(channelId);
                if (header != null) header.streamId = -1;
            }
        }

        return timestamp;
    }

    /**
     * Packs packets into the caller's buffer and writes it when full; a packet whose chunked size
     * reaches the buffer length is written straight to the stream. Each estimate adds 12 bytes per
     * chunk: 300 bytes at chunk size 128 is 1 + 2 = 3 chunks, 300 + 36 = 336 bytes.
     */
    private void writeChunks(final OutputStream out, final Iterable<Chunk> packets, final int chunkSize, final byte[] buffer)
            throws Exception {
        if (packets == null) return;

        ByteArrayOutputStream buffered = new ByteArrayOutputStream(buffer);

        for (final Chunk packet : packets) {
            final int bufferedBytes = buffered.getWritten();
            // size() runs before any byte is written; for the AMF packet types this call does the
            // encoding and fills header.bodyLength.
            final int packetSize = packet.size();
            final int chunkCount = 1 + packetSize / chunkSize;
            final int chunkedSize = packetSize + 12 * chunkCount;

            // Records the header as current on chunkStreams before its bytes are produced.
            this.chunkStreams.setCurrentHeader(packet.header);

            // The >= counts an exact fit as overflow: with a 16384-byte buffer holding 16000
            // bytes, a 384-byte packet flushes first.
            if (bufferedBytes + chunkedSize >= buffer.length) {
                if (bufferedBytes > 0) {
                    this.flushBuffer(out, buffered);
                    buffered = new ByteArrayOutputStream(buffer);
                }

                // packets larger than the buffer are written straight to the stream
                if (chunkedSize >= buffer.length) SharedObjectCodec.writeChunksBuffered(out, packet, chunkSize, buffer);
                else SharedObjectCodec.writeChunks(buffered, packet, chunkSize);
            } else {
                // append to buffer
                SharedObjectCodec.writeChunks(buffered, packet, chunkSize);

                // loop
                continue;
            }
        }

        // Writes whatever is still buffered; flushBuffer does nothing when it is empty.
        this.flushBuffer(out, buffered);
    }

    /**
     * Never writes to a stream: grows the buffer instead, so callers must continue with the
     * returned stream, which may wrap a new array.
     */
    private ByteArrayOutputStream writeChunks(ByteArrayOutputStream buf, final Iterable<Chunk> packets, final int chunkSize)
            throws Exception {
        if (packets == null) return buf;

        byte[] buffer = buf.getArray().array;

        for (final Chunk packet : packets) {
            int bufferedBytes = buf.getWritten();
            int packetSize = packet.size();

            int chunkCount = 1 + packetSize / chunkSize;
            int chunkedSize = packetSize + 12 * chunkCount;

            this.chunkStreams.setCurrentHeader(packet.header);

            if (bufferedBytes + chunkedSize >= buffer.length) {
                // grow buffer
                final byte[] grown = new byte[bufferedBytes + chunkedSize + buffer.length];
                ByteArrayOutputStream bufExt = new ByteArrayOutputStream(grown);
                bufExt.write(buffer, 0, bufferedBytes);
                this.listener.onLogFormat("'sndBufSize' is temporarily increased (from,to)", Integer.valueOf(buffer.length),
                        Integer.valueOf(grown.length));
                buffer = grown;
                buf = bufExt;
            }

            // append buffer
            SharedObjectCodec.writeChunks(buf, packet, chunkSize);
        }

        return buf;
    }

    /**
     * Writes and flushes only the filled part of the array; an empty buffer produces no write or
     * flush.
     */
    private void flushBuffer(final OutputStream out, final ByteArrayOutputStream buffered) throws IOException {
        final int count = buffered.getWritten();
        if (count == 0) return;
        out.write(buffered.getArray().array, 0, count);
        out.flush();
    }

    /**
     * Holds the unread bytes in current[offset, offset+count) across calls. pendingHeader keeps a
     * decoded chunk header while its body is incomplete, so the header is not decoded twice.
     */
    private final class InputReader implements PacketReader {
        private final byte[] inputBuffer;

        private byte[] current = null;

        private byte[] spare = null;

        private int offset = 0;

        private int count = 0;

        private BandwidthInfo pendingHeader = null;

        private MediaDataRecycler mediaRecycler = null;

        /**
         * Both references start on the same array, so the first compaction moves bytes within it;
         * System.arraycopy handles that overlap.
         */
        public InputReader(final byte[] inputBuffer) {
            this.current = this.inputBuffer = inputBuffer;
            this.spare = inputBuffer;
        }

        public void setPlayBuffer(final byte[] bytes) {
            this.mediaRecycler = bytes == null ? null : new MediaDataRecycler(bytes);
        }

        // ---------------------------------------------------------------------------------------------
        // iterate over available bytes and convert to packets
        //
        public boolean read(final InputStream inputStream, int available) {
            while (available > 0) {
                try {
                    // buffer exhausted?
                    if (this.offset + this.count + available >= this.current.length) {
                        // copy to alternative buffer (without growing); bytes that do not fit it
                        // move down within the current one
                        if (this.spare.length < this.count) this.spare = this.current;
                        System.arraycopy(this.current, this.offset, this.spare, 0, this.count);

                        // rotate buffers, reset offset
                        this.offset = 0;
                        // After a grown spare array has taken the data, spare goes back to the
                        // original buffer, so the large array stays in use only as current.
                        this.current = this.spare;
                        this.spare = this.inputBuffer;
                    }

                    final int read =
                            inputStream.read(this.current, this.offset + this.count, Math.min(this.current.length
                                    - (this.offset + this.count), available));

                    // no room left (a chunk over 'maxPacketSize' fills the buffer) or end of stream
                    if (read <= 0) return false;

                    this.count += read;
                    available -= read;
                } catch (final Exception e) {
                    // A read failure ends this call with false, which stops readInput's loop.
                    listener.onFailure("Failed to read bytes from the transport input stream", e);
                    return false;
                }

                // decode packets from the buffered bytes
                while (this.count > 0) {
                    // header decoded?
                    if (this.pendingHeader == null) {
                        // Returns null while too few bytes are buffered for a whole header; the
                        // loop then waits for more input.
                        this.pendingHeader = SharedObjectCodec.readChunkHeader(this.current, this.offset, this.count, chunkStreams);

                        if (this.pendingHeader == null) {
                            // read more bytes
                            break;
                        }

                        // The header bytes are consumed only once, when pendingHeader is first
                        // set.
                        final int headerSize = SharedObjectCodec.getEncodedSize(this.pendingHeader);

                        this.offset += headerSize;
                        this.count -= headerSize;
                    }

                    // The body bytes this one chunk carries, as chunkStreams computes it from the
                    // header and the inbound chunk size.
                    final int packetLength = chunkStreams.computeChunkSize(this.pendingHeader);

                    // check if packet is complete
                    if (this.count < packetLength) {
                        // An oversize body is not decoded: its bytes stay buffered and decoding
                        // stops here.
                        if (this.pendingHeader.bodyLength > maxPacketSize) {
                            listener.onWarning(3, "Packet size exceeds 'maxPacketSize'. Please review.", null);
                            break;
                        }

                        // Example: a 40000-byte body needs 60000 bytes; if both buffers are
                        // smaller, spare becomes 60000 + current.length bytes and the next
                        // compaction moves the data into it.
                        final int required = 3 * this.pendingHeader.bodyLength / 2;

                        if (required > this.current.length && required > this.spare.length) {
                            this.spare = new byte[required + this.current.length];
                            listener.onLogFormat("'rcvBufSize' is temporarily increased (from,to)",
                                    Integer.valueOf(this.current.length), Integer.valueOf(this.spare.length));
                        }

                        // read more bytes
                        break;
                    }

                    // a part of a longer message is kept until the message is complete, while the
                    // buffer is compacted under it: it gets its own copy
                    final Chunk packet = packetLength == this.pendingHeader.bodyLength
                            ? new ByteArrayChunk(this.pendingHeader, this.current, this.offset, packetLength)
                            : new ByteArrayChunk(this.pendingHeader, Arrays.copyOfRange(this.current, this.offset, this.offset + packetLength));

                    // Clearing the header makes the next loop pass decode a new chunk header.
                    this.pendingHeader = null;
                    this.offset += packetLength;
                    this.count -= packetLength;

                    if (listener != null)
                            listener.onBandwidthResult(packet.header);

                    // Returns null until every chunk of the message on that channel has arrived,
                    // then the whole message.
                    final Chunk result = chunkStreams.assembleChunk(packet);

                    if (result != null) {
                        try {
                            // A null result from dispatch is treated as an unknown message type
                            // and goes down the raw-error path below.
                            if (SharedObjectCodec.readAndDispatch(result, listener, referenceTable, objectCreator, this.mediaRecycler) == null) throw new Exception(
                                    "Unknown event");
                        } catch (final Exception e) {
                            final BandwidthInfo header = result.header;

                            // The raw copy is the message type byte followed by the body: a
                            // 100-byte body gives a 101-byte array.
                            final byte[] bytes = new byte[1 + result.size()];

                            bytes[0] = (byte)header.messageType;

                            try {
                                // A copy failure is ignored; the listener still gets the array
                                // with whatever was copied.
                                result.write(new ByteArrayOutputStream(bytes, 1), 0, bytes.length - 1);
                            } catch (final Exception ignored) {
                            }

                            listener.onRawError(header.timestamp, header.messageType, header.streamId, bytes, e);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Placeholder reader for the time before configure and after close.
     */
    private static class NullPacketReader implements PacketReader {
        public boolean read(final InputStream inputStream, final int avail) {
            // Bytes arriving after close are dropped; left unread, readInput would loop on them.
            try {
                inputStream.skip(avail);
            } catch (final IOException ignored) {
                return false;
            }

            return true;
        }

        public void setPlayBuffer(final byte[] bytes) {
        }
    }

    /**
     * Listens on the connection and runs all session I/O inside onInput: inactivity check,
     * reading, then writing the batches taken since the previous call. Packets from the send
     * methods collect in two batches under lock, untimed and timed.
     */
    private final class TransportAdapter extends RtmpConnection.ConnectionListenerAdapter
            implements RtmpConnection.ConnectionListener {
        private final byte[] inputBuffer;

        private final byte[] outputBuffer;

        /**
         * Replaced by configure and again by close.
         */
        private PacketReader reader = NULL_READER;

        private PacketWriter writer = NULL_WRITER;

        private final Object lock = new Object();

        /**
         * Round-robin counter over the four batch lists; each new batch takes the next list and
         * clears it.
         */
        private int nextBatch = 0;

        /**
         * A list handed to the writer is reused, after being cleared, when the fourth following
         * batch starts.
         */
        private ChunkList[] batches = null;

        /**
         * Null means nothing is pending; close polls this field while waiting for onInput to take
         * it.
         */
        private volatile List<Chunk> untimedBatch = null;

        private volatile List<Chunk> timedBatch = null;

        /**
         * Captured in onClosed; onInput reads its byte counters for bandwidth reporting.
         */
        private Transport transport = null;

        private long lastReceived = 0;

        private long lastSent = 0;

        /**
         * Time of the last onInput that had bytes to read.
         */
        private long lastInput = 0;

        /**
         * Time of the last onInput that sent at least one byte; together with lastInput it drives
         * the inactivity check.
         */
        private long lastActivity = 0;

        public TransportAdapter(final byte[] inputBuffer, final byte[] outputBuffer) {
            this.inputBuffer = inputBuffer;
            this.outputBuffer = outputBuffer;

            this.batches = new ChunkList[4];

            for (int i = 0; i < this.batches.length; i++)
                this.batches[i] = new ChunkList();
        }

        public int getBufferLength(final int streamId) {
            return writer.getBufferLength(streamId);
        }

        public int getStreamPosition(final int streamId) {
            return writer.getStreamPosition(streamId);
        }

        public int getStreamType(final int streamId) {
            return writer.getStreamType(streamId);
        }

        public int getWindowSize() {
            return writer.getWindowSize();
        }

        public void sendBytes(final byte[] bytes) {
            this.reader.setPlayBuffer(bytes);
        }

        public void setUploadBandwidth(final int bytes) {
            writer.setUploadBandwidth(bytes);
        }

        /**
         * Writer choice: tunneling with a positive bandwidth gives TimedBatchWriter, tunneling
         * alone BatchWriter, a positive bandwidth alone TimedChunkedWriter, otherwise
         * ChunkedWriter. The values are cast to Integer, and the I/O timeout defaults to 50.
         */
        public void configure(final Object useTunneling, final Object maxUploadBandwidth, final Object ioTimeout) {
            reader = new InputReader(this.inputBuffer);

            final int bytes = maxUploadBandwidth == null ? -1 : ((Integer)maxUploadBandwidth).intValue();
            final int timeout = ioTimeout == null ? 50 : ((Integer)ioTimeout).intValue();

            if (Boolean.TRUE.equals(useTunneling)) writer = bytes > 0 ? new TimedBatchWriter(this.outputBuffer, bytes, timeout)
                                                                     : new BatchWriter(this.outputBuffer);
            else writer = bytes > 0 ? new TimedChunkedWriter(this.outputBuffer, bytes, timeout) : new ChunkedWriter(this.outputBuffer);
        }

        /**
         * Types 9 and 22 go to the timed batch, all others to the untimed one; the first packet
         * after a take starts a fresh list.
         */
        public void enqueue(final Chunk packet) {
            synchronized (this.lock) {
                switch (packet.header.messageType) {
                case 9:
                case 22:
                    if (this.timedBatch == null) {
                        this.timedBatch = this.batches[this.nextBatch++ % this.batches.length];
                        this.timedBatch.clear();
                    }

                    this.timedBatch.add(packet);
                    break;

                default:
                    if (this.untimedBatch == null) {
                        this.untimedBatch = this.batches[this.nextBatch++ % this.batches.length];
                        this.untimedBatch.clear();
                    }

                    this.untimedBatch.add(packet);
                    break;
                }
            }
        }

        @Override
        public void onClosed() {
            // This is the only place the transport used by onInput's byte counters is set.
            this.transport = transportLayer.getTransport();
        }

        /**
         * Called repeatedly, including with available 0 when idle. Reads first, then writes what
         * was queued, and reports bytes in and out to the listener for each call.
         */
        @Override
        public void onInput(final InputStream inputStream, final int available) {
            final long now = System.currentTimeMillis();

            if (available == 0) {
                if (inactivityTimeout > 0) {
                    final long mtime = Math.max(lastInput, lastActivity);

                    if (mtime > 0) {
                        // Example: with a 30 s timeout the message fires on every idle call more
                        // than 30000 ms after the last input or sent byte; nothing stops it from
                        // repeating.
                        if (now - mtime > 1000 * inactivityTimeout) listener.onMessage("Inactivity timeout is expired");
                    }
                }
            } else {
                listener.onServerBandwidth(now);

                this.readInput(inputStream, available);

                final long received = this.transport.getBytesIn();
                listener.onBandwidthLimit(now, received - this.lastReceived);
                this.lastReceived = received;

                this.lastInput = now;
            }

            listener.onAcknowledgement(now);

            try {
                // Both batches are detached under lock before writing, so sends made during the
                // write start new lists; the untimed batch is passed first.
                this.writeBatches(this.takeBatch(), this.takeTimedBatch());
            } catch (final Exception e) {
                listener.onFailure("Failed to write bytes to the transport output stream", e);
            } finally {
                // Runs even when writing failed, so bytes-out reporting and lastActivity stay
                // current.
                final long sent = this.transport.getBytesOut();
                final long delta = sent - this.lastSent;

                listener.onBandwidthReport(now, delta);

                this.lastSent = sent;

                if (delta > 0) this.lastActivity = now;
            }
        }

        @Override
        public void onMessage(final String message) {
            // A null message is reported as a disconnect.
            listener.onLog(message == null ? "Disconnected from the transport layer" : message);
        }

        /**
         * Sleeps in 50 ms steps, up to about 500 ms, for another thread's onInput to take the
         * untimed batch; the timed batch is not waited for.
         */
        public void close() {
            final long start = System.currentTimeMillis();

            // give pending packets up to 500 ms to be written
            while (this.untimedBatch != null) {
                if (System.currentTimeMillis() - start < 500) {
                    try {
                        Thread.sleep(50);
                    } catch (final Exception e) {
                    }

                    continue;
                }

                break;
            }

            this.reader = NULL_READER;
            this.writer = NULL_WRITER;

            this.untimedBatch = null;
        }

        private List<Chunk> takeBatch() {
            synchronized (this.lock) {
                if (this.untimedBatch == null) return null;

                final List<Chunk> batch = this.untimedBatch;
                this.untimedBatch = null;
                return batch;
            }
        }

        private List<Chunk> takeTimedBatch() {
            synchronized (this.lock) {
                if (this.timedBatch == null) return null;

                final List<Chunk> batch = this.timedBatch;
                this.timedBatch = null;
                return batch;
            }
        }

        /**
         * Keeps reading while the reader succeeds and the stream reports more bytes; an
         * IOException from available() ends the loop.
         */
        private final void readInput(final InputStream inputStream, int available) {
            while (available > 0) {
                if (!this.reader.read(inputStream, available)) break;

                try {
                    available = inputStream.available();
                } catch (final IOException e) {
                    available = 0;
                }
            }
        }

        /**
         * The out chunk size is read from chunkStreams at every write, so sendStreamDry takes
         * effect on the next call.
         */
        private void writeBatches(final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch) throws Exception {
            final OutputStream outputStream = transportLayer.getOutputStream();

            this.writer.write(outputStream, basicBatch, timedBatch, chunkStreams.getOutChunkSize());

            outputStream.flush();
        }
    }

    /**
     * Also the base of the four real writers, so BatchWriter and ChunkedWriter report zeros for
     * every query and ignore bandwidth changes.
     */
    private static class NullPacketWriter implements PacketWriter {
        public int getBufferLength(final int streamId) {
            return 0;
        }

        public int getWindowSize() {
            return 0;
        }

        public int getStreamPosition(final int streamId) {
            return 0;
        }

        public int getStreamType(final int streamId) {
            return 0;
        }

        public void setUploadBandwidth(final int bytes) {
        }

        public void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch,
                          final Iterable<Chunk> timedBatch, final int chunkSize) throws Exception {
        }
    }

    /**
     * Per-channel queues for the timed packets of the bandwidth-limited writers. totalBytes is the
     * sum of bytes still queued across all channels, raised by writeQueues and lowered by writes
     * and by consume.
     */
    private class ChunkQueues {
        private ChunkQueue[] queues = new ChunkQueue[0];

        private volatile int totalBytes = 0;

        public ChunkQueues() {
        }

        /**
         * Drains the queue rather than measuring it; see ChunkQueue.consume.
         */
        public synchronized int getBufferLength(final int streamId) {
            final ChunkQueue queue = this.findQueue(streamId);

            return queue == null ? 0 : queue.consume();
        }

        public int getStreamPosition(final int streamId) {
            final ChunkQueue queue = this.findQueue(streamId);

            return queue == null ? 0 : queue.getStreamPosition();
        }

        public int getWindowSize() {
            return this.totalBytes;
        }

        public int getStreamType(final int streamId) {
            final ChunkQueue queue = this.findQueue(streamId);

            return queue == null ? 0 : queue.getRemaining();
        }

        /**
         * Adds the new timed packets to their channel's queue, then writes in rounds until nothing
         * is queued or at most one chunk of budget is left. Example: budget 6000, chunk size 128
         * and two non-empty queues give 1 + 46 / 2 = 24 chunks per queue in the first round.
         */
        public synchronized void writeQueues(final OutputStream out, final Iterable<Chunk> timedBatch, final int budget,
                                final int chunkSize) throws Exception {
            if (timedBatch != null) {
                int batchSize = 0;

                for (final Chunk packet : timedBatch) {
                    this.queueFor(packet.header.channelId).add(packet);

                    batchSize += packet.size();
                }

                this.totalBytes += batchSize;
            }

            // share the budget between the non-empty queues
            for (int bytesRemaining = budget; this.totalBytes > 0 && bytesRemaining > chunkSize;) {
                final int chunksPerQueue = 1 + (bytesRemaining / chunkSize) / this.countNonEmpty();

                int bytesWritten = 0;

                for (final ChunkQueue queue : this.queues) {
                    bytesWritten += queue.writeTo(out, chunksPerQueue, chunkSize);
                }

                this.totalBytes -= bytesWritten;
                bytesRemaining -= bytesWritten;
            }
        }

        private int countNonEmpty() {
            int count = 0;

            for (int i = 0; i < this.queues.length; i++)
                if (this.queues[i].hasPackets()) count += 1;

            return count;
        }

        /**
         * Linear search by channel; an unknown channel gets a new queue appended by copying the
         * array. Queues are never removed.
         */
        private ChunkQueue queueFor(final int channelId) {
            for (int i = 0; i < this.queues.length; i++) {
                if (channelId == this.queues[i].channelId) return this.queues[i];
            }

            final ChunkQueue[] newQueues = new ChunkQueue[this.queues.length + 1];

            System.arraycopy(this.queues, 0, newQueues, 0, this.queues.length);

            newQueues[this.queues.length] = new ChunkQueue(channelId);
            this.queues = newQueues;

            return this.queues[this.queues.length - 1];
        }

        /**
         * Matches the stream id of the last packet added to each queue; the first match in
         * creation order wins.
         */
        private ChunkQueue findQueue(final int streamId) {
            for (final ChunkQueue queue : this.queues) {
                if (queue.getStreamId() == streamId) return queue;
            }

            return null;
        }

        /**
         * offset counts bytes already written from the head packet, pendingTime sums the
         * timestamps of packets not yet started, and remaining counts bytes not yet written.
         */
        private class ChunkQueue {
            public final int channelId;

            private int offset = 0;

            private LinkedList<Chunk> packets = null;

            private volatile boolean flushing = false;

            private int streamId = 0;

            private volatile int pendingTime = 0;

            private volatile int remaining = 0;

            public ChunkQueue(final int channelId) {
                this.channelId = channelId;

                this.offset = 0;
                this.packets = new LinkedList<Chunk>();
            }

            // ---------------------------------------------------------------------------------------------
            // queue related
            //
            public synchronized void add(final Chunk packet) {
                // Each add overwrites the queue's stream id with that of the newest packet.
                this.streamId = packet.header.streamId;

                pendingTime += packet.header.timestamp;
                remaining += packet.size();

                this.packets.add(packet);
            }

            /**
             * Drops every queued packet except a partly written head and returns the sum of their
             * header timestamps. If pendingTime is 0, for example when all timestamps are 0,
             * nothing is dropped.
             */
            public synchronized int consume() {
                if (this.flushing) return 0;
                if (this.pendingTime == 0) return 0;

                // While set, writeTo, which is not synchronized, sleeps in 1 ms steps instead of
                // touching the list.
                this.flushing = true;

                int consumed = 0;
                final int queued = this.remaining;

                try {
                    for (final Chunk packet : this.packets)
                        consumed += packet.header.timestamp;

                    if (this.offset == 0) {
                        this.packets.clear();

                        this.pendingTime = 0;
                        this.remaining = 0;
                    } else {
                        // keep the partially written packet
                        final Chunk first = this.packets.getFirst();
                        final LinkedList<Chunk> list = new LinkedList<Chunk>();
                        list.add(first);
                        this.packets = list;

                        this.pendingTime = first.header.timestamp;
                        // Example: three 1000-byte packets with 400 bytes of the first written:
                        // remaining goes from 2600 to 600, so totalBytes drops by 2000, the two
                        // unstarted packets.
                        this.remaining = first.header.bodyLength - this.offset;

                        consumed -= this.pendingTime;
                    }
                    totalBytes -= queued - this.remaining;

                    return consumed;
                } finally {
                    this.flushing = false;
                }
            }

            public int getStreamId() {
                return this.streamId;
            }

            public int getRemaining() {
                return this.remaining;
            }

            public int getStreamPosition() {
                return this.pendingTime;
            }

            public boolean hasPackets() {
                return this.packets.size() > 0;
            }

            /**
             * Writes chunks from the head of the queue until maxChunks runs out or the queue is
             * empty. It returns the bytes written, which the caller subtracts from totalBytes and
             * from the budget.
             */
            public int writeTo(final OutputStream out, int maxChunks, final int chunkSize) throws Exception {
                int bytesWritten = 0;

                // wait for end of flush
                while (this.flushing)
                    Thread.sleep(1);

                while (this.hasPackets()) {
                    // with the budget spent no chunk would go out: the packet waits for the next round
                    if (maxChunks <= 0) break;

                    final Chunk packet = this.packets.getFirst();

                    chunkStreams.setCurrentHeader(packet.header);

                    if (this.offset == 0) {
                        // A packet's timestamp leaves pendingTime as soon as its first chunk is
                        // written.
                        pendingTime -= packet.header.timestamp;
                    }

                    // Returns 0 once the packet is complete, otherwise the offset to resume from
                    // next round.
                    final int nextOffset = SharedObjectCodec.writeChunkRange(out, packet, this.offset, maxChunks, chunkSize);

                    // packet written partially: remember the offset
                    if (nextOffset > 0) {
                        // Example: if a 1000-byte packet stops at offset 384, 384 bytes are
                        // counted and the queue waits for the next round.
                        bytesWritten += nextOffset - this.offset;

                        this.remaining -= nextOffset - this.offset;
                        this.offset = nextOffset;

                        break;
                    }

                    bytesWritten += packet.header.bodyLength - this.offset;
                    // Integer division: finishing 300 bytes at chunk size 128 subtracts 2.
                    maxChunks -= (packet.header.bodyLength - this.offset) / chunkSize;
                    this.remaining -= (packet.header.bodyLength - this.offset);
                    this.offset = 0;

                    packets.removeFirst();
                }

                return bytesWritten;
            }
        }
    }

    /**
     * Writes the untimed batch right away through the buffered writeChunks, then writes timed
     * packets through the queues, limited to the per-round budget.
     */
    private final class TimedChunkedWriter extends NullPacketWriter {
        private final byte[] buffer;

        private final ChunkQueues queues;

        private int budget = 0;

        private int limit = 128 * 1024;

        private int ioTimeout = 50;

        public TimedChunkedWriter(final byte[] buffer, final int bytes, final int ioTimeout) {
            this.queues = new ChunkQueues();

            this.buffer = buffer;
            this.ioTimeout = ioTimeout;

            this.setUploadBandwidth(bytes);
        }

        @Override
        public int getBufferLength(final int streamId) {
            return this.queues.getBufferLength(streamId);
        }

        @Override
        public int getWindowSize() {
            return this.queues.getWindowSize();
        }

        @Override
        public int getStreamPosition(final int streamId) {
            return this.queues.getStreamPosition(streamId);
        }

        @Override
        public int getStreamType(final int streamId) {
            return this.queues.getStreamType(streamId);
        }

        @Override
        public void setUploadBandwidth(final int bytes) {
            // Budget is bytes per second times ioTimeout milliseconds: 128000 and 50 give 6400
            // bytes per round.
            this.budget = (this.limit = bytes) * this.ioTimeout / 1000;
        }

        @Override
        public void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch,
                          final int chunkSize) throws Exception {
            final long sentBefore = transportLayer.getTransport().getBytesOut();

            writeChunks(outputStream, basicBatch, chunkSize, this.buffer);

            final ByteArrayOutputStream buffered = new ByteArrayOutputStream(this.buffer);

            // bytes already sent in this round count against the budget
            final int transportOverhead = (int)(transportLayer.getTransport().getBytesOut() - sentBefore);

            // Example: a 16384-byte buffer, a 6400 budget and 1000 bytes already sent give
            // min(15360, 5400) = 5400.
            queues.writeQueues(buffered, timedBatch, Math.min(this.buffer.length - 1024, this.budget - transportOverhead), chunkSize);

            flushBuffer(outputStream, buffered);
        }
    }

    /**
     * Puts the untimed batch and the budgeted timed bytes into one buffer and sends it with one
     * write; the untimed bytes count against the budget.
     */
    private final class TimedBatchWriter extends NullPacketWriter {
        private final byte[] buffer;

        private final ChunkQueues queues;

        private int budget = 0;

        private int limit = 128 * 1024;

        private int ioTimeout = 50;

        public TimedBatchWriter(final byte[] buffer, final int bytes, final int ioTimeout) {
            this.queues = new ChunkQueues();

            this.buffer = buffer;
            this.ioTimeout = ioTimeout;

            this.setUploadBandwidth(bytes);
        }

        @Override
        public int getBufferLength(final int streamId) {
            return this.queues.getBufferLength(streamId);
        }

        @Override
        public int getWindowSize() {
            return this.queues.getWindowSize();
        }

        @Override
        public int getStreamPosition(final int streamId) {
            return this.queues.getStreamPosition(streamId);
        }

        @Override
        public int getStreamType(final int streamId) {
            return this.queues.getStreamType(streamId);
        }

        @Override
        public void setUploadBandwidth(final int bytes) {
            this.budget = (this.limit = bytes) * this.ioTimeout / 1000;
        }

        @Override
        public void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch,
                          final int chunkSize) throws Exception {
            final ByteArrayOutputStream buffered = new ByteArrayOutputStream(this.buffer);
            ByteArrayOutputStream withBasic = writeChunks(buffered, basicBatch, chunkSize);

            queues.writeQueues(withBasic, timedBatch, Math.min(this.buffer.length - 1024, this.budget) - withBasic.getWritten(),
                               chunkSize);

            flushBuffer(outputStream, withBasic);
        }
    }

    /**
     * Both batches go into one buffer, grown if needed, and out in one write, with no bandwidth
     * limit.
     */
    private final class BatchWriter extends NullPacketWriter {
        private final byte[] buffer;

        public BatchWriter(final byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch,
                          final int chunkSize) throws Exception {
            final ByteArrayOutputStream buffered = new ByteArrayOutputStream(this.buffer);
            ByteArrayOutputStream withBasic = writeChunks(buffered, basicBatch, chunkSize);
            ByteArrayOutputStream withTimed = writeChunks(withBasic, timedBatch, chunkSize);

            flushBuffer(outputStream, withTimed);
        }
    }

    /**
     * Each batch is packed and flushed separately, so the untimed batch reaches the stream before
     * the timed one.
     */
    private final class ChunkedWriter extends NullPacketWriter {
        private final byte[] buffer;

        public ChunkedWriter(final byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch,
                          final int chunkSize) throws Exception {
            writeChunks(outputStream, basicBatch, chunkSize, this.buffer);
            writeChunks(outputStream, timedBatch, chunkSize, this.buffer);
        }
    }

    /**
     * The four getters and setUploadBandwidth serve the timed writers' queues; write receives both
     * batches, either of which may be null.
     */
    private interface PacketWriter {
        int getBufferLength(final int streamId);

        int getWindowSize();

        int getStreamPosition(final int streamId);

        int getStreamType(final int streamId);

        void setUploadBandwidth(final int bytes);

        void write(final OutputStream outputStream, final Iterable<Chunk> basicBatch, final Iterable<Chunk> timedBatch,
                   final int chunkSize) throws Exception;
    }

    /**
     * read returns false to stop readInput's loop for the current onInput call.
     */
    private interface PacketReader {
        void setPlayBuffer(final byte[] bytes);

        boolean read(final InputStream inputStream, final int available);
    }

    /**
     * Holds a command or data message and encodes it on the first size() call. write relies on
     * size() having run first, which writeChunks and ChunkQueue.add both do.
     */
    private final class MethodInvocationMessage extends Chunk {
        private final int type;

        private final InvokeMessage message;

        private final ObjectEncoding encoding;

        private ByteArray encoded = null;

        public MethodInvocationMessage(final BandwidthInfo bandwidthInfo, final InvokeMessage message,
                                       final ObjectEncoding encoding) {
            super(bandwidthInfo);

            this.type = bandwidthInfo.messageType;
            this.message = message;
            this.encoding = encoding;
        }

        @Override
        public int size() {
            if (this.encoded == null) {
                this.encoded = this.encode();
                this.header.bodyLength = this.encoded.length;
            }

            return this.encoded.length;
        }

        @Override
        public int write(final OutputStream out, final int offset, final int count) throws IOException {
            final int n = Math.min(this.encoded.array.length - offset, count);

            out.write(this.encoded.array, this.encoded.offset + offset, n);

            return n;
        }

        /**
         * Type 15 uses the AMF3 encoder and type 18 the AMF0 one; others use the stored encoding.
         * Running out of room retries with four times the buffer (16 KiB, 64 KiB, 256 KiB); any
         * other failure is reported and yields an empty body, which is still sent.
         */
        private ByteArray encode() {
            ByteArray buffer = encodeBuffer;
            ByteArray encoded = null;

            // retry with a larger buffer until the message fits
            while (encoded == null) {
                try {
                    switch (this.type) {
                    case 15:
                        encoded = SharedObjectCodec.encodeAmf3Object(buffer, this.message, referenceTable, objectCreator);
                        break;

                    case 18:
                        encoded = SharedObjectCodec.encodeAmf0Object(buffer, this.message, referenceTable, objectCreator);
                        break;

                    default:
                        encoded = SharedObjectCodec.encodeObject(buffer, this.message, this.encoding, referenceTable, objectCreator);
                    }
                } catch (final IndexOutOfBoundsException e) {
                    buffer = new ByteArray(buffer.length * 4);
                } catch (final Exception e) {
                    listener.onWarning(0, "Method invocation (" + this.message.methodName + ") encoding failure",
                                       e);

                    encoded = new ByteArray(0);
                }
            }

            return encoded;
        }
    }

    /**
     * Same lazy encoding and write contract as MethodInvocationMessage, with one encoder for all
     * types.
     */
    private final class SharedObjectPacket extends Chunk {
        private final SharedObjectMessage message;

        private final ObjectEncoding encoding;

        private ByteArray encoded = null;

        public SharedObjectPacket(final BandwidthInfo bandwidthInfo,
                                  final SharedObjectMessage message, final ObjectEncoding encoding) {
            super(bandwidthInfo);

            this.message = message;
            this.encoding = encoding;
        }

        @Override
        public int size() {
            if (this.encoded == null) {
                this.encoded = this.encode();
                this.header.bodyLength = this.encoded.length;
            }

            return this.encoded.length;
        }

        @Override
        public int write(final OutputStream out, final int offset, final int count) throws IOException {
            final int n = Math.min(this.encoded.array.length - offset, count);

            out.write(this.encoded.array, this.encoded.offset + offset, n);

            return n;
        }

        /**
         * Growth and failure handling match MethodInvocationMessage.encode: four times larger on
         * each overflow, an empty body after any other failure.
         */
        private ByteArray encode() {
            ByteArray buffer = encodeBuffer;
            ByteArray encoded = null;

            // retry with a larger buffer until the message fits
            while (encoded == null) {
                try {
                    encoded = SharedObjectCodec.encodeSharedObject(buffer, this.message, this.encoding, referenceTable, objectCreator);
                } catch (final IndexOutOfBoundsException e) {
                    buffer = new ByteArray(buffer.length * 4);
                } catch (final Exception e) {
                    listener.onWarning(0, "SharedObject (" + this.message.name + ") message encoding failure",
                                       e);

                    encoded = new ByteArray(0);
                }
            }

            return encoded;
        }
    }

    /**
     * 16 KiB: default buffer size, the starting encode buffer, and the base for maxPacketSize's
     * fallback.
     */
    private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

    /**
     * No-op listener put in place of null and after close, so listener calls need no null checks.
     */
    private static final RtmpListener DEFAULT_LISTENER = NoOpProtocolListener.NULL_LISTENER;
}
