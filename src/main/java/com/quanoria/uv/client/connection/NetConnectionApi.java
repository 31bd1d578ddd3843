/*
 * Declares the operations a client implementation carries out for connections, streams and shared
 * objects, plus queries for its name, exclusivity and state. Each operation takes the
 * INetConnection, INetStream or ISharedObject it acts on. Events come back through the
 * ConnectionListener handed to connect, createStream or connectSharedObject. NullStreamHandler
 * implements every callback with an empty body. The STATE constants are byte values from 0 to 5
 * that getState results can be compared against.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.Map;

/**
 * Operations on net connections, net streams and shared objects.
 * 
 */
public interface NetConnectionApi
{

    // -----------------------------------------------------------------------
    //
    // Public class variables
    //
    // -----------------------------------------------------------------------

    byte STATE_IDLE = 0;
    /**
     * The constants are bytes, so comparing one with the int from getState widens it without
     * changing its value.
     */
    byte STATE_PLAYING = 1;
    byte STATE_PAUSED = 2;
    byte STATE_BUFFERING = 3;
    byte STATE_STOPPED = 4;
    byte STATE_SEEKING = 5;
        
    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    int getState();

    /**
     * BaseClient returns the name and flag fixed at construction, and its no-argument constructor
     * gives an empty name and false.
     */
    String getName();

    boolean isExclusive();

    /**
     * BaseClient implements this and disconnect with empty bodies, so its subclasses need to
     * override only the ones they handle.
     */
    void handleCommand(String streamName, boolean stateChanged, Object object);

    ProtocolLayerInfo getLayerInfo();

    int getReceivedBytes();

    void setChunkSize(int maxUploadBandwidth);

    /**
     * Takes both the INetConnection and an RtmpConnection, such as one made by
     * ConnectionFactory.createConnection, together with the app name, tcUrl, the listener for
     * connection events and any extra command arguments as varargs.
     */
    void connect(INetConnection connection, RtmpConnection rtmpConnection, String app, String tcUrl, ConnectionListener handler, Object... commandArgs);

    void invoke(String procedureName, Responder responseClient, Object... arguments);

    void disconnect(Map<String, Object> info);

    /**
     * The handler given here receives the events of this stream; StreamState keeps such a handler
     * next to the channel id and the server's stream id.
     */
    void createStream(INetConnection connection, INetStream stream, ConnectionListener handler);

    /**
     * The audio, video and FLV byte counts are kept per stream and returned as int.
     */
    int getAudioBytes(INetStream stream);

    int getVideoBytes(INetStream stream);

    int getFlvBytes(INetStream stream);

    void publish(INetStream stream, String name, String type);

    void sendAudio(INetStream stream, MediaData data);

    void sendVideo(INetStream stream, MediaData data);

    void sendFlv(INetStream stream, MediaData data);

    void invokeStream(INetStream stream, String commandName, Object... commandArgs);

    void play(INetStream ns, IVideo video, Object... arguments);

    void pause(INetStream ns);

    void resume(INetStream ns);

    void receiveAudio(INetStream stream, boolean enabled);

    void receiveVideo(INetStream stream, boolean enabled);

    void seek(INetStream ns, double milliseconds);

    void closeStream(INetStream stream);

    /**
     * Events for the shared object reach the handler; its onSync receives lists of
     * ISharedObject.Change, such as the list that SharedObjectManager.applyChanges builds and
     * passes on.
     */
    void connectSharedObject(INetConnection connection, ISharedObject sharedObject, String localPath, ConnectionListener handler);

    void setSharedObjectProperty(ISharedObject sharedObject, String key, Object value);

    Map<String, Object> getSharedObjectData(ISharedObject sharedObject);

    int getSharedObjectVersion(ISharedObject sharedObject);

    void sendToSharedObject(ISharedObject sharedObject, String message, Object... arguments);

    void closeSharedObject(ISharedObject sharedObject);

    // -----------------------------------------------------------------------
    //
    // Inner classes
    //
    // -----------------------------------------------------------------------

    /**
     * NetConnection handler.
     * 
     */
    public interface ConnectionListener
    {

        // ------------------------------------------------------------------------
        //
        // Public instance methods
        //
        // ------------------------------------------------------------------------

        void onAsyncError(String message, Exception error);

        /**
         * onAsyncError carries an Exception with its message, while onError carries only the
         * message.
         */
        void onError(String message);

        void onCuePoint(Map<String, Object> info);

        void onMetaData(Map<String, Object> info);

        void onStatus(Map<String, Object> info);

        void onPlayStatus(Map<String, Object> info);

        void onInvoke(String name, Map<String, Object> info);

        void onSync(List<ISharedObject.Change> changes);

        void onAcknowledgement(long acknowledged, long uploadBufferSize);

        void onPeerBandwidth(int peerBandwidth);

        void onWindowAckSize(int windowSize);

    }

    /**
     * <code>NullStreamHandler</code> does nothing.
     * 
     */
    public static class NullStreamHandler implements ConnectionListener
    {

        // -----------------------------------------------------------------------
        //
        // Public instance methods
        //
        // -----------------------------------------------------------------------

        public void onAsyncError(String message, Exception error)
        {
        }

        /**
         * Every callback in this class, including onSync at the end, has an empty body and ignores
         * its arguments, so an instance can be passed wherever a ConnectionListener is required
         * and the events are not wanted.
         */
        public void onError(String message)
        {
        }

        public void onCuePoint(Map<String, Object> info)
        {
        }

        public void onMetaData(Map<String, Object> info)
        {
        }

        public void onStatus(Map<String, Object> info)
        {
        }

        public void onPlayStatus(Map<String, Object> info)
        {
        }

        public void onInvoke(String name, Map<String, Object> info)
        {
        }

        public void onAcknowledgement(long acknowledged, long uploadBufferSize)
        {
        }

        public void onPeerBandwidth(int peerBandwidth)
        {
        }

        public void onWindowAckSize(int windowSize)
        {
        }

        public void onSync(List<ISharedObject.Change> changes)
        {
        }
    }

}
