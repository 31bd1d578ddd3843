/*
 * Declares an RTMP session opened over an RtmpConnection with connect, or with connectWithParams,
 * plus methods to send audio, video, data, commands, shared-object updates, control and raw
 * messages. What arrives is handed to the RtmpListener set with setListener. Send methods take a
 * stream id and a separate message stream id; sendCommand and the Encoded variants take an
 * explicit ObjectEncoding, while the others carry none. getLayerInfo exposes traffic counters as a
 * ProtocolLayerInfo, and RtmpListenerAdapter gives empty bodies for all 26 listener callbacks.
 */
package com.quanoria.uv.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.traffic.Transport;

import java.io.IOException;
import java.util.Map;

/**
 * RTMP session application interface. It is a channel for exchange of RTMP
 * packets. Each RtmpSession provides methods for sending data to remote
 * host. It also dispatches received audio, video, data etc. packets to
 * associated listeners.
 */
public interface RtmpSession
{
    /**
     * Packet listener specifies abstract interface to application for listening
     * to messages that are dispatched from RTMP driver.
     */
    public static interface RtmpListener
    {
        /**
         * Most callbacks pass the message timestamp and stream id first, while onNotify passes a
         * channelId and onResultReceived a callbackHandle in those places.
         */
        public void onInvoke(int timestamp, int streamId, InvokeMessage msg);

        public void onNotify(int channelId, int streamId, InvokeMessage msg);

        public void onVideoData(int timestamp, int streamId, MediaData mediaData);

        public void onAudioData(int timestamp, int streamId, MediaData mediaData);

        public void onMetaData(int timestamp, int streamId, MediaData metaData);

        public void onResultReceived(int callbackHandle, int streamId, InvokeMessage msg);

        public void onSharedObjectSync(int timestamp, SharedObjectMessage msg);

        public void onServerBandwidth(long time);

        public void onBandwidthLimit(long time, long bytesReceived);

        public void onAcknowledgement(long time);

        public void onBandwidthReport(long time, long bytesSent);

        public void onBandwidthResult(BandwidthInfo info);

        public void onStreamBegin(int timestamp, int chunkSize);

        public void onStreamEnd(int timestamp, int chunkStreamId);

        public void onStreamProgress(int timestamp, long bytesRead);

        public void onStreamDry(int timestamp, int windowSize);

        public void onControlMessage(int timestamp, UserControlMessage msg);

        public void onBufferLength(int timestamp, int peerBandwidth);

        public void onCommandResult(int timestamp, int streamId, InvokeMessage msg);

        public void onSharedObjectUpdate(int timestamp, SharedObjectMessage msg);

        /**
         * Carries the undecoded message bytes with their message type and stream id, plus an
         * Exception.
         */
        public void onRawError(int timestamp, int messageType, int streamId, byte[] buffer, Exception error);

        public void onMessage(final String message);

        public void onFailure(String message, Exception ex);

        public void onLog(String message);

        /**
         * Takes the message with a varargs array of arguments, so callers pass values apart from
         * the text.
         */
        public void onLogFormat(String message, Object... args);

        /**
         * Warnings carry an int event type beside the message and an Exception.
         */
        public void onWarning(int eventType, String message, Exception exception);
    }

    /**
     * Implements all 26 RtmpListener methods with empty bodies, so a subclass overrides only the
     * events it handles and the rest are ignored.
     */
    public static class RtmpListenerAdapter implements RtmpListener
    {
        public void onInvoke(int timestamp, int streamId, InvokeMessage msg)
        {
        }

        public void onNotify(int channelId, int streamId, InvokeMessage msg)
        {
        }

        public void onVideoData(int timestamp, int streamId, MediaData mediaData)
        {
        }

        public void onAudioData(int timestamp, int streamId, MediaData mediaData)
        {
        }

        public void onMetaData(int timestamp, int streamId, MediaData metaData)
        {
        }

        public void onResultReceived(int callbackHandle, int streamId, InvokeMessage msg)
        {
        }

        public void onSharedObjectSync(int timestamp, SharedObjectMessage msg)
        {
        }

        public void onServerBandwidth(long time)
        {
        }

        public void onBandwidthLimit(long time, long bytesReceived)
        {
        }

        public void onAcknowledgement(long time)
        {
        }

        public void onBandwidthReport(long time, long bytesSent)
        {
        }

        public void onBandwidthResult(BandwidthInfo info)
        {
        }

        public void onStreamBegin(int timestamp, int chunkSize)
        {
        }

        public void onStreamEnd(int timestamp, int chunkStreamId)
        {
        }

        public void onStreamProgress(int timestamp, long bytesRead)
        {
        }

        public void onStreamDry(int timestamp, int windowSize)
        {
        }

        public void onControlMessage(int timestamp, UserControlMessage msg)
        {
        }

        public void onBufferLength(int timestamp, int peerBandwidth)
        {
        }

        public void onCommandResult(int timestamp, int streamId, InvokeMessage msg)
        {
        }

        public void onSharedObjectUpdate(int timestamp, SharedObjectMessage msg)
        {
        }

        public void onRawError(int timestamp, int messageType, int streamId, byte[] buffer, Exception error)
        {
        }

        public void onMessage(String message)
        {
        }

        public void onFailure(String message, Exception ex)
        {
        }

        public void onLog(String message)
        {
        }

        public void onLogFormat(String message, Object... args)
        {
        }

        public void onWarning(int eventType, String message, Exception exception)
        {
        }
    }

    /**
     * Connects to remote host.
     */
    public void connect(RtmpConnection connection) throws IOException;

    /**
     * clientSide selects the role this session plays; params supplies the connect properties, such
     * as those from NetMaps.connectParams.
     */
    public void connectWithParams(boolean clientSide, Map<String, Object> params) throws IOException;

    public String getSessionId();

    public Transport getTransport();

    /**
     * Returns the session's traffic counters as a ProtocolLayerInfo.
     */
    public ProtocolLayerInfo getLayerInfo();

    /**
     * Declares IOException, like the send methods.
     */
    public void setChunkSize(int chunkSize) throws IOException;

    public void setAckWindowSize(long windowSize) throws IOException;

    public void setListener(RtmpListener listener);

    public void close();

    public int getWindowSize();

    public int getStreamType(int streamId);

    public int getBufferLength(int streamId);

    /**
     * Returns RTMP stream position.
     *
     * @param streamId stream identifier
     * @return RTMP stream position
     */
    public int getStreamPosition(int streamId);

    public void closeStream(int streamId) throws IOException;

    public void sendAcknowledgement(long bytes) throws IOException;

    /**
     * The send methods from here through sendControl declare IOException; sendBufferLength through
     * sendBytes below declare none.
     */
    public void sendAudio(int streamId, int messageStreamId, MediaData mediaData) throws IOException;

    public void sendData(int streamId, int messageStreamId, MediaData metaData) throws IOException;

    public void sendVideo(int streamId, int messageStreamId, MediaData mediaData) throws IOException;

    /**
     * sendNotify and sendInvokeEncoded name their first argument relativeStreamId rather than
     * streamId.
     */
    public void sendNotify(int relativeStreamId, int messageStreamId, InvokeMessage command) throws IOException;

    public void sendInvoke(int streamId, int messageStreamId, InvokeMessage msg) throws IOException;

    /**
     * sendCommand, sendSharedObjectEncoded and sendInvokeEncoded take the ObjectEncoding, AMF0 or
     * AMF3, per call, where sendInvoke and sendSharedObject take none.
     */
    public void sendCommand(int streamId, int messageStreamId, InvokeMessage command, ObjectEncoding objectEncoding) throws IOException;

    public void sendSharedObject(SharedObjectMessage message) throws IOException;

    public void sendSharedObjectEncoded(SharedObjectMessage message, ObjectEncoding objectEncoding) throws IOException;

    public void sendInvokeEncoded(int relativeStreamId, int messageStreamId, InvokeMessage msg, ObjectEncoding objectEnc) throws IOException;

    /**
     * Takes a caller-chosen message type byte and a ByteArray payload instead of a typed message
     * object.
     */
    public void sendRaw(int streamId, int messageStreamId, byte type, ByteArray byteArray) throws IOException;

    public void sendControl(UserControlMessage msg) throws IOException;

    public void sendBufferLength(int streamId);

    public void sendStreamBegin(int bytes);

    public void sendStreamEof(int chunkSize);

    public void sendStreamDry(int chunkSize);

    /**
     * Takes a plain byte array and, like the four methods above it, declares no IOException.
     */
    public void sendBytes(byte[] bytes);
}
