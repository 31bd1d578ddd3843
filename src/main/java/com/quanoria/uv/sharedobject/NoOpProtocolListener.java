/*
 * Implements RtmpSession with methods that return at once and do nothing. Setters and senders
 * ignore their arguments, and queries return null or 0. None of the methods throws, despite the
 * IOException declarations. Because nothing is kept, an instance holds no state and its methods
 * can be called in any order. The class is not final, so a subclass can override only the methods
 * it needs.
 */
package com.quanoria.uv.sharedobject;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.rtmp.RtmpSession;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.traffic.Transport;

import java.io.IOException;
import java.util.Map;

/**
 * <code>RtmpSession</code> that does nothing.
 */
public class NoOpProtocolListener
    implements
        RtmpSession {

    // ////////////
    // CONSTANTS
    // ////////////

    /**
     * Null listener implementation.
     */
    public static final RtmpSession.RtmpListener NULL_LISTENER = new RtmpSession.RtmpListenerAdapter();

    // ///////////////
    // CONNECTION
    // ///////////////

    /**
     * @param listener
     *            listener
     */
    @Override
	public void setListener(final RtmpSession.RtmpListener listener) {
        // The listener is not stored, so no events are ever delivered to it. NULL_LISTENER is a
        // separate adapter that this method does not use.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void connect(final RtmpConnection connection)
        throws IOException {
        // Returns without touching the connection, so no I/O happens and the declared IOException
        // never occurs.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void connectWithParams(final boolean clientSide, final Map<String, Object> parameters)
        throws IOException {
        // Both the side flag and the parameter map are ignored. A null map is accepted because it
        // is never read.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public String getSessionId() {
        // Always returns null, so callers that use the session ID as a key or print it must handle
        // null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public Transport getTransport() {
        // No transport exists, so callers get null rather than a Transport instance.
        return null;
    }

    // ///////////////
    // LAYER INFO
    // ///////////////

    /**
     * {@inheritDoc}
     */
    @Override
	public ProtocolLayerInfo getLayerInfo() {
        // Returns null. Passing this to EqualityUtils.sameLayerInfo would throw
        // NullPointerException, because that method reads fields of both arguments without a null
        // check.
        return null;
    }

    // //////////////
    // CHUNK STREAM
    // //////////////

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public int getBufferLength(final int streamId) {
        // Reports 0 for any stream ID, including IDs that were never opened.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public int getStreamPosition(final int streamId) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public int getStreamType(final int streamId) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public int getWindowSize() {
        // Returns 0 whatever was passed to setAckWindowSize, since that value is not kept.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void setChunkSize(final int chunkSize)
        throws IOException {
        // Nothing is stored, so a later query sees no change.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void setAckWindowSize(final long size)
        throws IOException {
        return;
    }

    // ////////////////
    // CONTROL PROTOCOL
    // ////////////////

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendControl(final UserControlMessage control)
        throws IOException {
        // The control message is dropped without being read.
        return;
    }

    // //////////////
    // NET STREAM
    // //////////////

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendAcknowledgement(final long bytes)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void closeStream(final int streamId)
        throws IOException {
        // No stream state exists, so closing any ID, known or not, has no effect.
        return;
    }

    // ////////////
    // MEDIA
    // ////////////

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendAudio(final int streamId, final int messageStreamId, final MediaData mediaData)
        throws IOException {
        // The media data is not read, so its size, read and write methods are never called.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendVideo(final int streamId, final int messageStreamId, final MediaData mediaData)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendData(final int streamId, final int messageStreamId, final MediaData mediaData)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendNotify(final int streamId, final int messageStreamId, final InvokeMessage message)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendInvoke(final int streamId, final int messageStreamId, final InvokeMessage message)
        throws IOException {
        // The invoke message is dropped unread, and no invoke ID is assigned or tracked here.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendSharedObject(final SharedObjectMessage soMessage)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendCommand(final int streamId, final int messageStreamId, final InvokeMessage command,
                            final ObjectEncoding encoding)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendSharedObjectEncoded(final SharedObjectMessage soMessage, final ObjectEncoding encoding)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendInvokeEncoded(final int streamId, final int messageStreamId, final InvokeMessage message,
                                  final ObjectEncoding encoding)
        throws IOException {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendRaw(final int streamId, final int messageStreamId, final byte dataType, final ByteArray data)
        throws IOException {
        // The byte array and the data type are ignored, so a null data argument causes no error.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendBufferLength(final int streamId) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void close() {
        // Has no effect and can be called repeatedly, before or after connect.
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendStreamBegin(final int bytes) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendStreamEof(final int chunkSize) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
	public void sendStreamDry(final int chunkSize) {
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void sendBytes(final byte[] buffer) {
        // The buffer is never read, so any contents and a null value are both accepted.
        return;
    }
}
