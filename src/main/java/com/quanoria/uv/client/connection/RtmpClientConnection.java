/*
 * Implements the client side of an RTMP connection. connect() checks the injected dispatcher,
 * logger and method invoker, builds a SharedObjectProtocol session from the configuration map and
 * sends an AMF0 'connect' call, and the reply to that call advances the connection state. Outgoing
 * calls pass through invokeOnStreamEncoded, which records a PendingInvoke whenever a responder is
 * given. Incoming messages reach ProtocolEventHandler and go to dispatchInvoke on the dispatcher,
 * where '_result' and '_error' replies are matched to pending calls and other calls are routed to
 * stream handlers or the method invoker. Streams and shared objects live in copy-on-write lists,
 * and failed lookups return placeholder objects instead of null. I/O failures notify a listener
 * and then close the connection, and closeConnection tears everything down and puts a no-op
 * session in place.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.client.video.EmptyVideo;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.rtmp.NetMaps;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.rtmp.RtmpSession;
import com.quanoria.uv.rtmp.chunk.Chunk.BandwidthInfo;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.sharedobject.NoOpProtocolListener;
import com.quanoria.uv.sharedobject.PendingInvoke;
import com.quanoria.uv.sharedobject.SharedObjectProtocol;
import com.quanoria.uv.sharedobject.StreamSlotPool;
import com.quanoria.uv.sharedobject.ValueUtils;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.traffic.Transport.TrafficListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RTMP (Real Time Messaging Protocol) connection.
 */
public final class RtmpClientConnection extends BaseClient implements NetConnectionApi {

    /**
     * Session that closeConnection puts in place of the real one, so that calls made after closing
     * do not hit a closed protocol; getLayerInfo compares against it to detect the closed state.
     */
    private static final RtmpSession     nullProtocol     = new NoOpProtocolListener();

    /**
     * Placeholder that findStreamById returns for unknown stream ids; its EmptyVideo absorbs media
     * and control events aimed at streams this connection doesn't track.
     */
    private static final StreamState     defaultStream    = new StreamState( 0, 0, new NullNetStream(), new NullStreamHandler(),
                                                                            new EmptyVideo() );

    /**
     * Placeholder that sharedObjectByName returns for a null or unregistered name, so shared
     * object calls on an unknown target reach this manager instead of failing with null.
     */
    private static final SharedObjectManager nullSharedObject = new SharedObjectManager( "test",
                                                                                        false,
                                                                                        new NullStreamHandler(),
                                                                                        null );

    /**
     * A single listener instance shared by the whole connection; it is attached only after
     * protocol.connect succeeds and is detached in closeConnection.
     */
    private final ProtocolEventHandler   protocolListener = new ProtocolEventHandler();

    /**
     * Required by checkBeans before connect; runAsync quietly drops tasks once closeConnection has
     * set this back to null.
     */
    private ExecutorService              dispatcher       = null;
    private ILogger                      logger           = null;

    /**
     * Set by connect and replaced with nullProtocol by closeConnection.
     */
    private RtmpSession                  protocol         = null;
    /**
     * Holds calls that are waiting for a '_result' or '_error' reply, keyed by the invoke ids
     * handed out by allocateId.
     */
    private StreamSlotPool               pendingCalls     = null;
    /**
     * Source of channel ids for new streams, counting up from 0 in the order createStream replies
     * arrive.
     */
    private AtomicInteger                channelIdCounter = null;
    /**
     * Copy-on-write lists, so the network thread and the dispatcher threads can iterate them while
     * other threads add or remove entries, without a ConcurrentModificationException.
     */
    private List<StreamState>            streams          = null;
    private List<SharedObjectManager>    sharedObjects    = null;
    /**
     * Cached in closeConnection so getLayerInfo can still answer after the session is gone.
     */
    private ProtocolLayerInfo            layerInfo        = null;
    private INetConnection               connection       = null;
    private ConnectionListener           connectionListener = null;
    private IMethodInvoker               methodInvoker    = null;
    /**
     * The default of 0x80000 (524288 bytes) is replaced by the "streamBufSize" configuration value
     * in connect; play() uses it to size the one-time buffer sent to the peer.
     */
    private int                          streamBufSize    = 0x80000;
    /**
     * Replaced in connect by "windowAcknowledgementSize" and sent to the server only after a
     * successful connect reply.
     */
    private int                          windowAckSize    = 0x20000;
    /**
     * Stays null until the first play(); being non-null afterwards keeps the buffer from being
     * sent again for later streams.
     */
    private byte[]                       playBuffer       = null;

    public RtmpClientConnection() {
        super( "none", false );
    }

    /**
     * Must be called before connect, because checkBeans rejects a null dispatcher.
     */
    public void setDispatcher(ExecutorService dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Must be called before connect, because checkBeans rejects a null logger.
     */
    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    // NetConnectionApi implementation
    public void connect(final INetConnection connection,
                        RtmpConnection rtmpConnection,
                        String app,
                        String tcUrl,
                        final ConnectionListener listener,
                        Object... args) {
        // These configuration values are cast without null checks, so a missing "streamBufSize" or
        // "windowAcknowledgementSize" entry makes unboxing throw before any state is set up.
        methodInvoker = (IMethodInvoker) connection.configuration().get( "methodInvoker" );
        streamBufSize = ((Integer) connection.configuration().get( "streamBufSize" ));
        windowAckSize = ((Integer) connection.configuration().get( "windowAcknowledgementSize" ));

        // Throws IllegalArgumentException out of connect if setDispatcher, setLogger or the
        // "methodInvoker" configuration entry was skipped.
        checkBeans();
        pendingCalls = new StreamSlotPool( 8 );
        channelIdCounter = new AtomicInteger( 0 );
        streams = new CopyOnWriteArrayList<StreamState>();
        sharedObjects = new CopyOnWriteArrayList<SharedObjectManager>();

        this.connection = connection;
        this.connectionListener = listener;
        // The state goes 0 → 1 once the transport is up, → 2 once the connect call has been sent,
        // and → 3 when ConnectResponder sees a success code.
        setConnectionState( 0 );

        // The AcknowledgementHandler returned here sends acknowledgements back through the
        // protocol field, so it relies on this assignment being done first.
        protocol = createProtocol( connection.configuration(), new AcknowledgementHandler() );

        try {
            protocol.connect( rtmpConnection );
        }
        catch (Exception e) {
            // Schedules closeConnection on the dispatcher with the error info; the listener is not
            // attached yet, so no protocol events reach this instance.
            dispatchNetStatus( NetMaps.errorInfo( "NetConnection.Connect.Failed", e.getMessage() ), true );
            return;
        }
        // The listener is attached only after the transport connected, so events from a failed
        // attempt are never dispatched.
        protocol.setListener( protocolListener );

        try {
            setConnectionState( 1 );
            protocol.connectWithParams( true, connection.configuration() );

            // The connect command always uses AMF0 encoding, while connectParams carries the
            // connection's own objectEncoding for the server to use afterwards; its reply is
            // matched by invoke id to the ConnectResponder.
            invokeRemoteEncoded( 0, 0, "connect",
                                 NetMaps.connectParams( app, (Boolean)
                                     connection.configuration().get( "fpad" ),
                                                        (String) connection.configuration().get( "pageUrl" ),
                                                        (String) connection.configuration().get( "swfUrl" ),
                                                        tcUrl,
                                                        (String) connection.configuration().get( "flashVer" ),
                                                        (Integer) connection.configuration().get( "videoCodecs" ),
                                                        (Integer) connection.configuration().get( "audioCodecs" ),
                                                        (Integer) connection.configuration().get( "videoFunction" ),
                                                        (Integer) connection.configuration().get( "capabilities" ),
                                                        connection.objectEncoding() ),
                                 args == null ? ValueUtils.EMPTY_ARGS : args, new ConnectResponder(), ObjectEncoding.AMF0 );

            setConnectionState( 2 );
        }
        catch (Exception e) {
            dispatchNetStatus( NetMaps.errorInfo( "NetConnection.Connect.Failed", e.getMessage() ), true );
        }
    }

    /**
     * Without a responder the call goes out with invokeId 0 and no reply is tracked; with one, an
     * id is allocated so dispatchInvoke can route the '_result' or '_error' back.
     */
    public void invoke(String name, Responder responder, Object... args) {
        if (responder == null) invokeRemote( 0, 0, name, null, args );
        else invokeRemote( 0, 0, name, null, args, responder );
    }

    /**
     * Closes shared objects first, then streams, then the connection; iterating the copy-on-write
     * snapshots means removeSharedObject can change the list during the loop.
     */
    @Override
    public void disconnect(Map<String, Object> info) {
        // close shared object connections
        for (SharedObjectManager sharedObject : sharedObjects) {
            removeSharedObject( sharedObject );
        }
        // close stream connections
        for (StreamState state : streams) {
            state.stream.close();
        }
        // close NetConnection
        closeConnection( info );
    }

    /**
     * After closing, the cached value taken by closeConnection is returned; while open, a fresh
     * ProtocolLayerInfo wraps the session's current data on every call.
     */
    public ProtocolLayerInfo getLayerInfo() {
        if (protocol == nullProtocol) return layerInfo;
        layerInfo = new ProtocolLayerInfo( protocol.getLayerInfo() );
        return layerInfo;
    }

    /**
     * Reports the session's current window size.
     */
    public int getReceivedBytes() {
        return protocol.getWindowSize();
    }

    /**
     * Passes the value straight to sendStreamBegin on the session.
     */
    public void setChunkSize(int maxUploadBandwidth) {
        protocol.sendStreamBegin( maxUploadBandwidth );
    }

    // private helpers (remote)
    private void invokeRemote(int chId, int streamId, String name, Object target, Object parameters) {
        // No reply is awaited, so the call goes out with invokeId 0.
        invokeOnStream( 0, chId, streamId, name, target, parameters, null );
    }

    /**
     * Allocates a fresh invoke id so the reply can be matched in pendingCalls.removeSlot.
     */
    private void invokeRemote(int chId, int streamId, String name, Object target, Object parameters, Responder responder) {
        invokeOnStream( pendingCalls.allocateId(), chId, streamId, name, target, parameters, responder );
    }

    /**
     * Used only by connect, which needs a fixed encoding instead of the connection's current
     * objectEncoding.
     */
    private void invokeRemoteEncoded(int chId, int streamId, String name, Object target, Object parameters, Responder responder, ObjectEncoding encoding) {
        invokeOnStreamEncoded( pendingCalls.allocateId(), chId, streamId, name, target, parameters, responder, encoding );
    }

    /**
     * Sends with the connection's negotiated object encoding.
     */
    private void invokeOnStream(int invokeId, int chId, int streamId, String name, Object target, Object parameters, Responder responder) {
        invokeOnStreamEncoded( invokeId, chId, streamId, name, target, parameters, responder, connection.objectEncoding() );
    }

    private void invokeOnStreamEncoded(int invokeId, int chId, int streamId, String name, Object target, Object parameters, Responder responder,
                                       ObjectEncoding encoding) {
        try {
            InvokeMessage invoke = new InvokeMessage( invokeId, name, target, parameters );
            protocol.sendInvokeEncoded( chId, streamId, invoke, encoding );
            // The responder is recorded only after the send succeeded, so a failed send leaves no
            // entry waiting in pendingCalls.
            if (responder != null) pendingCalls.insert( new PendingInvoke( invoke, responder ) );
        }
        catch (IOException e) {
            // An I/O failure on any call is reported to the connection listener and ends up
            // closing the whole connection.
            reportIoError( connectionListener, "Failed to invoke '" + name + "' with " + target + "," + parameters + "!", e );
        }
    }

    /**
     * Builds the message without an invoke id and sends it through sendCommand, so no reply is
     * expected or tracked.
     */
    private void notifyStream(int chId, int streamId, String name, Object target, Object parameters) {
        try {
            InvokeMessage invoke = new InvokeMessage( name, target, parameters );
            protocol.sendCommand( chId, streamId, invoke, connection.objectEncoding() );
        }
        catch (IOException e) {
            reportIoError( connectionListener, "Failed to notify '" + name + "' with " + target + "," + parameters + "!", e );
        }
    }

    private void sendUserControl( UserControlMessage ucm ) {
        try {
            protocol.sendControl( ucm );
        }
        catch (IOException e) {
            reportIoError( connectionListener, "Failed to send UserControlMessage", e );
        }
    }

    /**
     * Stream commands use invokeId 0 and the stream's own channel and stream ids, so replies are
     * never tracked.
     */
    private void sendStreamCommand(StreamState stream, String name, Object params) {
        invokeOnStream( 0, stream.channelId, stream.streamId, name, null, params, null );
    }

    /**
     * The StreamState is attached later by CreateStreamResponder, so stream methods called before
     * the reply either wait (publish, play) or return early.
     */
    public void createStream(INetConnection connection, INetStream stream, ConnectionListener handler) {
        invoke( "createStream", new CreateStreamResponder( stream, handler ) );
    }

    /**
     * Returns 0 until createStream has answered; otherwise reports the session's getBufferLength
     * for this stream id.
     */
    public int getAudioBytes(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return 0;
        return protocol.getBufferLength( state.streamId );
    }

    /**
     * Returns 0 until createStream has answered; otherwise reports the session's getStreamPosition
     * for this stream id.
     */
    public int getVideoBytes(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return 0;
        return protocol.getStreamPosition( state.streamId );
    }

    /**
     * Returns 0 until createStream has answered; otherwise reports the session's getStreamType for
     * this stream id.
     */
    public int getFlvBytes(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return 0;
        return protocol.getStreamType( state.streamId );
    }

    /**
     * Blocks the caller for up to 30 seconds until createStream has assigned a state, and gives up
     * without sending anything on timeout.
     */
    public void publish(INetStream stream, String name, String type) {
        StreamState state = waitForStream( stream );
        if (state == null) return;
        state.publishing = true;
        // A publishing stream doesn't play, so it has no video sink.
        state.video = null;
        // A publisher asks for a buffer length of 0 before the publish command is sent.
        sendUserControl( new UserControlMessage( UserControlMessage.SET_BUFFER_LENGTH, state.streamId, 0 ) );
        sendStreamCommand( state, "publish", new Object[] { name, type } );
    }

    /**
     * Media for a stream with no state yet is dropped; a send failure goes to the stream's own
     * handler instead of the connection listener.
     */
    public void sendAudio(INetStream stream, MediaData audio) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        try {
            protocol.sendAudio( state.channelId, state.streamId, audio );
        }
        catch (IOException e) {
            reportIoError( state.handler, "Failed to send AudioData", e );
        }
    }

    public void sendVideo(INetStream stream, MediaData video) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        try {
            protocol.sendVideo( state.channelId, state.streamId, video );
        }
        catch (IOException e) {
            reportIoError( state.handler, "Failed to send VideoData", e );
        }
    }

    public void sendFlv(INetStream stream, MediaData flv) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        try {
            protocol.sendData( state.channelId, state.streamId, flv );
        }
        catch (IOException e) {
            reportIoError( state.handler, "Failed to send FlvData", e );
        }
    }

    /**
     * Only publishing streams may send data notifications; for playing or unassigned streams the
     * call is ignored.
     */
    public void invokeStream(INetStream stream, String name, Object... args) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (!state.publishing) return;

        Object target = null;
        Object parameters = null;
        // With one argument it becomes the parameters and the target stays null; with more, the
        // first becomes the target and the rest are shifted.
        switch (args.length) {
            case 0 :
                break;
            case 1 :
                parameters = args[0];
                break;
            default :
                target = args[0];
                parameters = shiftArgs( args );
        }
        notifyStream( state.channelId, state.streamId, name, target, parameters );
    }

    /**
     * Like publish, this waits up to 30 seconds for createStream's reply.
     */
    public void play(INetStream stream, IVideo video, Object... args) {
        StreamState state = waitForStream( stream );
        if (state == null) return;
        state.publishing = false;
        state.video = video;
        // The buffer is allocated and sent only once per connection instance, and never when
        // streamBufSize is 0 or negative.
        if (playBuffer == null && streamBufSize > 0) {
            protocol.sendBytes( playBuffer = new byte[streamBufSize] );
        }
        // wrapArgs multiplies the second and third play arguments by 1000, so play(s, v, "name",
        // 5, 10) sends ["name", 5000, 10000].
        sendStreamCommand( state, "play", wrapArgs( args ) );
        // The buffer length message goes after the play command, using the stream's current
        // getBufferLength.
        sendUserControl( new UserControlMessage( UserControlMessage.SET_BUFFER_LENGTH, state.streamId, state.getBufferLength() ) );
    }

    /**
     * Only playing streams can switch incoming audio on or off; for publishing or unassigned
     * streams the call is ignored.
     */
    public void receiveAudio(INetStream stream, boolean flag) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (state.publishing) return;

        sendStreamCommand( state, "receiveAudio", flag );
    }

    /**
     * Only playing streams can switch incoming video on or off; for publishing or unassigned
     * streams the call is ignored.
     */
    public void receiveVideo(INetStream stream, boolean flag) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (state.publishing) return;

        sendStreamCommand( state, "receiveVideo", flag );
    }

    /**
     * Pause and resume share the "pause" command: the first argument chooses pausing (true) or
     * resuming (false), and the second is the sink's current time.
     */
    public void pause(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (state.publishing) return;

        sendStreamCommand( state, "pause", new Object[] { true, state.video.time() } );
    }

    public void resume(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (state.publishing) return;

        sendStreamCommand( state, "pause", new Object[] { false, state.video.time() } );
    }

    /**
     * The ms value is sent unchanged; unlike play arguments it is not scaled.
     */
    public void seek(INetStream stream, double ms) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (state.publishing) return;

        sendStreamCommand( state, "seek", ms );
    }

    /**
     * The contains check makes a second close on the same stream a no-op, so the status below is
     * only synthesized once.
     */
    public void closeStream(INetStream stream) {
        StreamState state = streamOf( stream );
        if (state == null) return;
        if (!streams.contains( state )) return;

        notifyStream( state.channelId, state.streamId, "closeStream", null, null );
        streams.remove( state );

        if (state.publishing) {
            // deleteStream is sent with no responder, so its reply is not tracked.
            invoke( "deleteStream", null, state.streamId );
            // If the server's last onStatus for this stream already carried the final code, a
            // second copy is not synthesized.
            if (!"NetStream.Unpublish.Success".equals( state.info.get( "code" ) )) {
                state.handler.onStatus( NetMaps.statusInfo( "NetStream.Unpublish.Success", "Stream is closed." ) );
            }
        }
        else {
            if (!"NetStream.Play.Stop".equals( state.info.get( "code" ) )) {
                state.handler.onStatus( NetMaps.statusInfo( "NetStream.Play.Stop", "Stream is closed." ) );
            }
        }
    }

    /**
     * The manager's flush callback sends updates through sendSharedObjectUpdate, so send errors
     * are reported to this shared object's listener and not to the connection's.
     */
    public void connectSharedObject(final INetConnection connection,
                                    final ISharedObject target,
                                    String localPath,
                                    final ConnectionListener listener) {

        SharedObjectManager manager = new SharedObjectManager( target, listener, new SharedObjectManager.FlushListener() {

            public void onFlush(SharedObjectMessage message) {
                sendSharedObjectUpdate( message, listener );
            }
        } );
        manager.setMethodInvoker( methodInvoker );
        // Registered before connect() so that sync messages addressed by its name can be found by
        // dispatchSharedObject.
        sharedObjects.add( manager );
        manager.connect();
    }

    /**
     * An unknown or null target resolves to the placeholder manager, so the send goes to that
     * placeholder.
     */
    public void sendToSharedObject(ISharedObject target, String method, Object... args) {
        sharedObjectOf( target ).send( method, args );
    }

    /**
     * Writes through the map returned by getSharedObjectData.
     */
    public void setSharedObjectProperty(ISharedObject target, String key, Object value) {
        getSharedObjectData( target ).put( key, value );
    }

    public Map<String, Object> getSharedObjectData(ISharedObject target) {
        return sharedObjectOf( target ).getData();
    }

    /**
     * Reports the version held by the resolved manager, which is the placeholder's for an unknown
     * target.
     */
    public int getSharedObjectVersion(ISharedObject target) {
        return sharedObjectOf( target ).getVersion();
    }

    public void closeSharedObject(ISharedObject source) {
        removeSharedObject( sharedObjectOf( source ) );
    }

    /**
     * Returns false after reporting the error, which also leads to the connection closing through
     * reportIoError.
     */
    private boolean sendSharedObjectUpdate(SharedObjectMessage message, ConnectionListener listener) {
        try {
            protocol.sendSharedObjectEncoded( message, connection.objectEncoding() );
        }
        catch (Exception e) {
            reportIoError( listener, "Failed to send SharedObject message: " + message, e );
            return false;
        }
        return true;
    }

    /**
     * The manager is closed before it is removed from the list, so it can no longer be found by
     * name once closed.
     */
    private void removeSharedObject(SharedObjectManager manager) {
        manager.close();
        sharedObjects.remove( manager );
    }

    /**
     * Every listed configuration key is unboxed without a null check, so each one must be present
     * in the map.
     */
    private RtmpSession createProtocol(Map<String, Object> config, TrafficListener listener) {
        SharedObjectProtocol protocol = new SharedObjectProtocol( (Integer) config.get( "rcvBufSize" ),
                                                                  (Integer) config.get( "sndBufSize" ) );
        protocol.setHandshakeTimeout( (Integer) config.get( "handshakeTimeout" ) );
        protocol.setInactivityTimeout( (Integer) config.get( "inactivityTimeout" ) );
        protocol.setMaxPacketSize( (Integer) config.get( "maxRtmpPacketSize" ) );
        protocol.setAbsoluteTimestamps( (Boolean) config.get( "enableMediaStreamAbsoluteTimestamp" ) );
        protocol.setZeroTimestamps( (Boolean) config.get( "setFirstMediaFrameRtimeToZero" ) );
        protocol.setObjectCreator( (IObjectCreator) config.get( "objectCreator" ) );
        // The traffic listener gets acknowledgement events from the transport, separately from the
        // RtmpSession listener set in connect.
        protocol.setTransportListener( listener );
        return protocol;
    }

    /**
     * Synchronized, and it sets state 5 before tearing down, so concurrent or repeated calls (for
     * example several I/O errors) run the teardown only once.
     */
    private synchronized void closeConnection(Map<String, Object> info) {
        if (getState() == 5) return;
        // The listener is captured before the field is cleared so the final status can still be
        // delivered below.
        final ConnectionListener handler = connectionListener;
        setConnectionState( 5 );

        if (pendingCalls != null) pendingCalls.clear();
        if (sharedObjects != null) sharedObjects.clear();
        if (streams != null) streams.clear();
        // The listener is detached before close so that the session's closing events don't trigger
        // another dispatch.
        if (protocol != nullProtocol) {
            layerInfo = protocol.getLayerInfo();
            protocol.setListener( null );
            protocol.close();
        }
        dispatcher = null;
        connection = null;
        connectionListener = null;
        protocol = nullProtocol;

        // When no info is passed, the default status reports "NetConnection.Connect.Closed" as
        // both code and description.
        if (handler != null) {
            if (info == null) info = NetMaps.statusInfo( "NetConnection.Connect.Closed",
                                                         "NetConnection.Connect.Closed" );
            handler.onStatus( info );
        }
    }

    // response handlers
    private final class ConnectResponder implements Responder {

        public void onResult(Object result) {
            final Map<String, Object> info = ValueUtils.asMap( result );

            if ("NetConnection.Connect.Success".equals( info.get( "code" ) )) {
                setConnectionState( 3 );
                // send WindowAckSize
                try {
                    // A failure here is only logged; the connection is still reported as
                    // connected.
                    protocol.setAckWindowSize( windowAckSize );
                }
                catch (IOException e) {
                    logger.log( ILogger.WARN, "Failed to send 'WindowAcknowledgementSize' event",
                                e, windowAckSize );
                }
                connectionListener.onStatus( info );
            }
            else {
                dispatchNetStatus( info, true );
            }
        }

        /**
         * '_error' replies reach the connection listener unchanged, without closing the
         * connection.
         */
        public void onStatus(Map<String, Object> info) {
            connectionListener.onStatus( info );
        }
    }

    /**
     * Turns the numeric stream id returned by 'createStream' into a StreamState and attaches it to
     * the stream, which unblocks waitForStream.
     */
    private final class CreateStreamResponder implements Responder {
        private final INetStream stream;
        private final ConnectionListener handler;

        public CreateStreamResponder(INetStream stream, ConnectionListener handler) {
            this.stream = stream;
            this.handler = handler;
        }

        public void onResult(Object result) {
            // A non-Integer result is only logged, so the stream never gets a state and any
            // waiting publish or play returns null after 30 seconds.
            if (result instanceof Integer) {
                int streamId = (Integer) result;
                StreamState state = new StreamState( channelIdCounter.getAndIncrement(), streamId, stream, handler );
                ((RtmpClientStream) stream).setStreamState( state );
                streams.add( state );
            }
            else {
                logger.log( ILogger.ERROR, "Invalid result for 'createStream' action : " + result, null );
            }
        }

        public void onStatus(Map<String, Object> info) {
            handler.onStatus( info );
        }
    }

    /**
     * Answers calls that the server made to the client object, echoing the server's invoke id on
     * channel 0 and stream 0.
     */
    private final class InvokeResponder implements IMethodInvoker.ICallback {
        private final InvokeMessage invocation;

        public InvokeResponder(InvokeMessage invocation) {
            this.invocation = invocation;
        }

        public void onException(Exception e) {
            logger.log( ILogger.WARN, "Method invocation failure", e,
                        invocation.methodName, Arrays.toString( ValueUtils.concat( invocation.target, invocation.parameters ) ) );
            // Invoke id 0 marks a call that expects no reply, so only the log entry is made.
            if (invocation.invokeId == 0) return;

            // Any failure is reported to the server as "NetConnection.Call.Failed" with the
            // description "Not found", whatever the exception was.
            invokeOnStream( invocation.invokeId, 0, 0, "_error", null,
                            NetMaps.errorInfo( "NetConnection.Call.Failed", "Not found" ), null );
        }

        public void onResult(Object result) {
            if (invocation.invokeId == 0) return;

            invokeOnStream( invocation.invokeId, 0, 0, "_result", null, result, null );
        }

    }

    /**
     * Sends an Acknowledgement message back for each acknowledged count the transport marks as
     * consumed; window-reached events are ignored.
     */
    private final class AcknowledgementHandler implements TrafficListener {

        public void onAcknowledged(boolean consumed, long ack) {
            if (!consumed) return;
            try {
                protocol.sendAcknowledgement( ack );
            }
            catch (IOException e) {
                reportIoError( connectionListener, "Failed to send 'Acknowledgement' " + ack + " event", e );
            }
        }

        public void onWindowReached(boolean recognized, long ack) {}

    }

    /**
     * Receives decoded RTMP messages from the session thread. Media goes straight to stream sinks;
     * calls, notifications and results go to dispatchInvoke, which runs them on the dispatcher.
     */
    private final class ProtocolEventHandler extends RtmpSession.RtmpListenerAdapter {

        @Override
        public void onAcknowledgement(long time) {
            // Each acknowledgement from the server flushes every shared object manager, which
            // sends its queued changes through its FlushListener.
            if (sharedObjects.isEmpty()) return;

            for (Iterator<SharedObjectManager> iterator = sharedObjects.iterator(); iterator.hasNext();) {
                SharedObjectManager manager = iterator.next();
                manager.flush();
            }
        }

        @Override
        public void onBandwidthResult(BandwidthInfo info) {
            // not used
        }

        /**
         * Unknown stream ids resolve to defaultStream, whose EmptyVideo absorbs the data without
         * logging.
         */
        @Override
        public void onAudioData(int timestamp, int streamId, MediaData audio) {
            StreamState state = findStreamById( streamId, false, audio );
            state.video.onAudioData( audio );
        }

        @Override
        public void onVideoData(int timestamp, int streamId, MediaData video) {
            StreamState state = findStreamById( streamId, false, video );
            state.video.onVideoData( video );
        }

        /**
         * The data is handed to the stream's sink as FLV data.
         */
        @Override
        public void onMetaData(int timestamp, int streamId, MediaData flv) {
            StreamState state = findStreamById( streamId, false, flv );
            state.video.onFlvData( flv );
        }

        /**
         * The null check runs on the session thread; the listener call itself runs on the
         * dispatcher together with the current window size.
         */
        @Override
        public void onStreamProgress(int timestamp, final long ack) {
            logger.log( ILogger.DEBUG, "onAcknowledgement", null, ack );
            if (connectionListener != null) runAsync( "onAcknowledgement", new Runnable() {

                public void run() {
                    connectionListener.onAcknowledgement( ack, protocol.getWindowSize() );
                }
            } );
        }

        /**
         * Only values from 0x80 to 0x10000 inclusive (128 to 65536) are passed on to
         * sendStreamEof; for example 4096 is accepted and 64 is only logged as a warning.
         */
        @Override
        public void onStreamBegin(int timestamp, int chunkSize) {
            logger.log( ILogger.DEBUG, "onSetChunkSize", null, chunkSize );
            if (chunkSize < 0x80 || chunkSize > 0x10000) {
                logger.log( ILogger.WARN, "Invalid chunk size", null, chunkSize );
            }
            else protocol.sendStreamEof( chunkSize );
        }

        /**
         * Forwarded synchronously to the connection listener, skipped when the connection is
         * already closed.
         */
        @Override
        public void onBufferLength(int timestamp, int peerBandwidth) {
            logger.log( ILogger.DEBUG, "onSetPeerBandwidth", null, peerBandwidth );
            if (connectionListener != null) connectionListener.onPeerBandwidth( peerBandwidth );
        }

        /**
         * Notifications are dispatched against the connection's client object, whatever stream
         * they arrive on.
         */
        @Override
        public void onNotify(int channelId, int streamId, InvokeMessage invocation) {
            dispatchInvoke( streamId, connection.client(), invocation );
        }

        /**
         * The transport window becomes half the announced size, with a floor of 0x10000: 2500000
         * gives 1250000, and 100000 gives 50000, which is raised to 65536.
         */
        @Override
        public void onStreamDry(int timestamp, final int windowSize) {
            logger.log( ILogger.DEBUG, "onWindowAcknowledgementSize", null, windowSize );
            protocol.getTransport().setWindowSize( true, Math.max( 0x10000, windowSize / 2 ) );
            if (connectionListener != null) connectionListener.onWindowAckSize( windowSize );
        }

        @Override
        public void onInvoke(int timestamp, int streamId, InvokeMessage invocation) {
            // Stream invocations for an unknown stream are dispatched against the placeholder
            // stream's client.
            StreamState state = findStreamById( streamId, false, null );
            dispatchInvoke( streamId, state.stream.client(), invocation );
        }

        /**
         * Results are dispatched against the connection's client; dispatchInvoke matches '_result'
         * and '_error' on stream 0 to pending calls.
         */
        @Override
        public void onResultReceived(int invokeId, int streamId, InvokeMessage invocation) {
            dispatchInvoke( streamId, connection.client(), invocation );
        }

        @Override
        public void onCommandResult(int timestamp, int streamId, InvokeMessage invocation) {
            // Stream 0 belongs to the connection itself; every other stream id is looked up as a
            // stream.
            if (streamId == 0) dispatchInvoke( streamId, connection.client(), invocation );
            else {
                StreamState state = findStreamById( streamId, false, null );
                dispatchInvoke( streamId, state.stream.client(), invocation );
            }
        }

        /**
         * Sync and update messages both go to the manager registered under the message's name, or
         * to the placeholder for an unknown name.
         */
        @Override
        public void onSharedObjectSync(int timestamp, SharedObjectMessage sync) {
            dispatchSharedObject( sync );
        }

        @Override
        public void onSharedObjectUpdate(int timestamp, SharedObjectMessage update) {
            dispatchSharedObject( update );
        }

        @Override
        public void onControlMessage(int timestamp, UserControlMessage ucm) {
            switch (ucm.eventType) {
                // Stream 0 is skipped. For a playing stream, the sink is cleared and the buffer
                // length is sent again so the restarted stream buffers as configured.
                case UserControlMessage.STREAM_BEGIN :
                    int streamIdBegin = ucm.data1;
                    if (streamIdBegin > 0) {
                        StreamState state = findStreamById( streamIdBegin, false, ucm );
                        if (!state.publishing) {
                            state.video.clear();
                            sendUserControl( new UserControlMessage( UserControlMessage.SET_BUFFER_LENGTH,
                                                                     state.streamId,
                                                                     state.getBufferLength() ) );
                        }
                    }
                    break;
                // On end of stream only a playing stream's play buffer is cleared; publishing
                // streams are left as they are.
                case UserControlMessage.STREAM_EOF :
                    int streamIdEOF = ucm.data1;
                    if (streamIdEOF > 0) {
                        StreamState state = findStreamById( streamIdEOF, false, null );
                        if (!state.publishing) state.video.clearPlayBuffer();
                    }
                    break;
                // A recorded-stream notice resets the sink of a playing stream.
                case UserControlMessage.STREAM_IS_RECORDED :
                    int streamIdReset = ucm.data1;
                    if (streamIdReset > 0) {
                        StreamState state = findStreamById( streamIdReset, false, null );
                        if (!state.publishing) state.video.reset();
                    }
                    break;
                case UserControlMessage.PING_REQUEST :
                    // The ping payload in data1 is echoed unchanged in the response.
                    sendUserControl( new UserControlMessage( UserControlMessage.PING_RESPONSE, ucm.data1 ) );
                    break;
                case UserControlMessage.SWF_VERIFICATION_REQUEST :
                    // answered with the payload of the handshake result
                    UserControlMessage swfv = new UserControlMessage( UserControlMessage.SWF_VERIFICATION_RESPONSE, -1 );
                    // The cast holds because createProtocol always builds a SharedObjectProtocol;
                    // when the handshake cached no payload, no response is sent.
                    swfv.extraData = ((SharedObjectProtocol) protocol).getHandshakeResult().encodedCache;
                    if (swfv.extraData != null) sendUserControl( swfv );
                    break;
                default :
                    logger.log( ILogger.DEBUG, "onUserControlMessage", null, ucm );
            }
        }

        /**
         * Each message from the session closes the connection, with the text placed in a
         * "NetConnection.Connect.Closed" status.
         */
        @Override
        public void onMessage(String message) {
            dispatchNetStatus( NetMaps.statusInfo( "NetConnection.Connect.Closed", message ), true );
        }

        /**
         * The failure goes to reportIoError, which notifies the listener and then closes the
         * connection.
         */
        @Override
        public void onFailure(String message, Exception e) {
            reportIoError( connectionListener, message, e );
        }

        /**
         * Like onMessage, each log event from the session closes the connection with that text as
         * the status description.
         */
        @Override
        public void onLog(String message) {
            dispatchNetStatus( NetMaps.statusInfo( "NetConnection.Connect.Closed", message ), true );
        }

        @Override
        public void onLogFormat(String pattern, Object... args) {
            logger.log( ILogger.DEBUG, pattern, null, args );
        }

        /**
         * Only event types below 3 are logged; types 3 and above are dropped without output.
         */
        @Override
        public void onWarning(int eventType, String message, Exception e) {
            if (eventType >= 3) return;
            logger.log( ILogger.ERROR, message, e );
        }

        /**
         * Messages the session couldn't interpret are logged with their raw bytes and don't affect
         * the connection.
         */
        @Override
        public void onRawError(int timestamp, int messageType, int streamId, byte[] raw, Exception e) {
            logger.log( ILogger.ERROR, "onUnknownMessage", e, Arrays.toString( raw ) );
        }
    }

    /**
     * Each task runs on the dispatcher and has its exceptions logged under the given name, so a
     * failing listener doesn't kill the dispatcher thread; after closeConnection sets the
     * dispatcher to null, tasks are dropped.
     */
    private void runAsync(final String name, final Runnable task) {
        if (dispatcher == null) return;
        dispatcher.execute( new Runnable() {

            public void run() {
                try {
                    task.run();
                }
                catch (Exception e) {
                    logger.log( ILogger.WARN, "Exception during task execution", e, name );
                }
            }
        } );
    }

    /**
     * Routes an incoming call on the dispatcher. On stream 0, '_result' and '_error' complete the
     * matching PendingInvoke, 'onStatus' goes to the connection listener and anything else is
     * invoked on the client. On other streams the known callback names go to the stream handler
     * and anything else goes to both the handler and the client.
     */
    private void dispatchInvoke(final int streamId, final Object client, final InvokeMessage invocation) {
        runAsync( "onInvoke", new Runnable() {

            public void run() {
                if (streamId == 0) {
                    // Underscore names other than '_result' and '_error' fall through to the
                    // onStatus and method-invoker handling below.
                    if (invocation.methodName.charAt( 0 ) == '_') {
                        if ("_result".equals( invocation.methodName )) {
                            PendingInvoke pending = pendingCalls.removeSlot( invocation );
                            if (pending == null) {
                                // A missing pending call is only worth a warning when the invoke
                                // id is nonzero, because id 0 means no reply was ever expected.
                                if (invocation.invokeId != 0) logger.log( ILogger.WARN, "Received _result of unknown invocation",
                                                            null, pendingCalls.size(), invocation.invokeId,
                                                            invocation.target, invocation.parameters );
                            }
                            else pending.responder.onResult( invocation.parameters );
                            return;
                        }
                        if ("_error".equals( invocation.methodName )) {
                            PendingInvoke pending = pendingCalls.removeSlot( invocation );
                            if (pending == null) {
                                if (invocation.invokeId != 0) logger.log( ILogger.WARN, "Received _error of unknown invocation",
                                                            null, pendingCalls.size(), invocation.invokeId,
                                                            invocation.target, invocation.parameters );
                            }
                            else pending.responder.onStatus( ValueUtils.asMap( invocation.parameters ) );
                            return;
                        }
                    }

                    if ("onStatus".equals( invocation.methodName )) {
                        connectionListener.onStatus( ValueUtils.extractArguments( invocation ) );
                    }
                    else {
                        // The InvokeResponder sends the client method's return value, or an error,
                        // back to the server under the same invoke id.
                        methodInvoker.invoke( client, invocation.methodName, new InvokeResponder( invocation ),
                                              ValueUtils.toArray( invocation.parameters ) );
                    }
                }
                else {
                    // Passing true makes an unknown stream id get logged before falling back to
                    // defaultStream.
                    StreamState state = findStreamById( streamId, true, invocation );
                    if ("onStatus".equals( invocation.methodName )) {
                        // The last status is kept on the state so that closeStream can tell
                        // whether the closing code was already delivered.
                        state.info = ValueUtils.extractArguments( invocation );
                        state.handler.onStatus( state.info );
                    }
                    else if ("onMetaData".equals( invocation.methodName )) {
                        state.handler.onMetaData( ValueUtils.extractArguments( invocation ) );
                    }
                    else if ("onPlayStatus".equals( invocation.methodName )) {
                        state.handler.onPlayStatus( ValueUtils.extractArguments( invocation ) );
                    }
                    else if ("onCuePoint".equals( invocation.methodName )) {
                        state.handler.onCuePoint( ValueUtils.extractArguments( invocation ) );
                    }
                    else if ("@setDataFrame".equals( invocation.methodName )) {
                        // For '@setDataFrame' the target is the data handler name, so it goes to
                        // the handler as the method name with the parameters as a map.
                        state.handler.onInvoke( (String) invocation.target, ValueUtils.asMap( invocation.parameters ) );
                    }
                    else if ("closeStream".equals( invocation.methodName )) {
                        // A 'closeStream' received from the peer is ignored here; local teardown
                        // happens only in closeStream.
                        return;
                    }
                    else {
                        state.handler.onInvoke( invocation.methodName, ValueUtils.extractArguments( invocation ) );
                        // Unlike stream 0, target and parameters are joined into one argument
                        // array for the client method.
                        methodInvoker.invoke( client, invocation.methodName, new InvokeResponder( invocation ),
                                              ValueUtils.concat( invocation.target, invocation.parameters ) );
                    }
                }
            }
        } );
    }

    /**
     * Runs on the calling thread, not the dispatcher, so shared object changes are applied in the
     * order they arrive.
     */
    private void dispatchSharedObject(final SharedObjectMessage update) {
        sharedObjectByName( update.name ).applyChanges( update );
    }

    /**
     * The error is logged at once; the listener call and the connection close both happen later on
     * the dispatcher.
     */
    private void reportIoError(final ConnectionListener handler, final String message, final Exception e) {
        logger.log( ILogger.DEBUG, message, e );
        runAsync( "onIOError", new Runnable() {

            public void run() {
                // The error text is the message, then " : ", then the exception's class string
                // directly followed by its message; with a null exception only the message is
                // sent.
                handler.onError( message + (e == null ? "" : (" : " + e.getClass() + (e.getMessage() == null ? ""
                        : e.getMessage())))
                );
                // Every reported I/O error, including those from a single stream, closes the whole
                // connection.
                dispatchNetStatus( NetMaps.statusInfo( "NetConnection.Connect.Closed",
                                                       "Closed 'cause of I/O error: " + message ), true );
            }
        } );
    }

    /**
     * Does nothing unless close is true; every caller in this class passes true, so this always
     * schedules closeConnection with the given info.
     */
    private void dispatchNetStatus(final Map<String, Object> info, final boolean close) {
        runAsync( "onNetStatus", new Runnable() {

            public void run() {
                if (close) closeConnection( info );
            }
        } );
    }

    /**
     * Waits up to 30 seconds for the stream state to be assigned.
     */
    private StreamState waitForStream(INetStream stream) {
        // The fast path avoids the polling loop when createStream has already answered.
        StreamState state = streamOf( stream );
        if (state != null) return state;

        long started = System.currentTimeMillis();
        // Polls every millisecond; it returns null once more than 30000 ms have passed since
        // polling began, and any sleep interruption is ignored.
        while ((state = streamOf( stream )) == null) {
            try {
                Thread.sleep( 1 );
            }
            catch (Exception e) {
                // ign
            }
            if (System.currentTimeMillis() - started > 30000) return null;
        }
        return state;
    }

    // helpers
    private final StreamState findStreamById(int streamId, boolean reportProblem, Object raw) {
        // A linear scan over the copy-on-write list; the first state with a matching id wins.
        StreamState result = null;
        for (StreamState candidate : streams) {
            if (candidate.streamId == streamId) {
                result = candidate;
                break;
            }
        }
        if (result == null) {
            if (reportProblem) logger.log( ILogger.INFO, "Failed to retrieve stream for", null, streamId, raw );
            result = defaultStream;
        }
        return result;
    }

    private final StreamState streamOf(INetStream stream) {
        // Assumes every stream is a RtmpClientStream; the state is null until
        // CreateStreamResponder sets it.
        return ((RtmpClientStream) stream).getStreamState();
    }

    private final SharedObjectManager sharedObjectOf(ISharedObject target) {
        return sharedObjectByName( target == null ? null : target.getName() );
    }

    /**
     * A null or unregistered name returns the placeholder manager, and only an unregistered name
     * is logged.
     */
    private final SharedObjectManager sharedObjectByName(String name) {
        if (name == null) return nullSharedObject;
        for (SharedObjectManager manager : sharedObjects) {
            if (name.equals( manager.getName() )) return manager;
        }
        logger.log( ILogger.WARN, "Failed to retrieve SharedObject manager for", null, name );
        return nullSharedObject;
    }

    /**
     * Called at the start of connect, before any session state is created, so a missing bean
     * leaves the instance untouched.
     */
    private final void checkBeans() throws IllegalArgumentException {
        if (dispatcher == null) throw new IllegalArgumentException( "Dispatcher bean is null!" );
        if (logger == null) throw new IllegalArgumentException( "Logger bean is null!" );
        if (methodInvoker == null) throw new IllegalArgumentException( "Method Invoker bean is null!" );
    }

    // ------------- args pre-processing -------------
    /**
     * Shift arguments to left.
     */
    private static Object shiftArgs(Object[] args) {
        // With exactly two arguments the second is returned on its own, not wrapped in an array.
        if (args.length == 2) return args[1];

        // Copies everything after the first element; the first is sent separately as the target by
        // invokeStream.
        Object[] buffer = new Object[args.length - 1];
        // For ("t","p","q") the buffer becomes ["p","q"].
        for (int j = 0; j < buffer.length; j++) {
            buffer[j] = args[j + 1];
        }
        return buffer;
    }

    /**
     * Copies the arguments, scaling the second and third by 1000.
     */
    private static Object[] wrapArgs(Object array) {
        // A value that isn't an array is wrapped as the only element; a null varargs array
        // therefore becomes [null].
        if (!(array instanceof Object[])) return new Object[] { array };

        Object[] args = (Object[]) array;
        // Works on a copy, so the caller's array is never modified by the scaling below.
        Object[] buffer = new Object[args.length];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = args[i];
        }

        scaleArg( buffer, 1, 1000 );
        scaleArg( buffer, 2, 1000 );

        return buffer;
    }

    private static void scaleArg(Object[] buffer, int index, int mult) {
        // Positions beyond the array are skipped, so play with only one argument sends it
        // unscaled.
        if (buffer.length <= index) return;
        // Integers stay Integers and use int arithmetic, so values above 2147483 wrap around when
        // multiplied by 1000; any other Number becomes a double, so 1.5 becomes 1500.0.
        if (buffer[index] instanceof Integer) buffer[index] = ((Integer) buffer[index]) * mult;
        else if (buffer[index] instanceof Number) buffer[index] = ((Number) buffer[index]).doubleValue() * mult;
    }
}
