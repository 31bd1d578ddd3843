/*
 * Declares a client connection. Its settings use paired accessors: the no-argument form reads and
 * the one-argument form writes. It connects to a URI, calls named procedures with a Responder, and
 * closes. Events go to registered IListener objects as strings or info maps. String constants name
 * proxy types and status codes, and Configuration groups setting key strings.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;

import java.util.Map;

public interface INetConnection {

    /**
     * Proxy type values as strings; proxyType(String) takes any String, so the compiler does not
     * check that one of these is used.
     */
    public static final String PROXY_TYPE_NONE = "none";

    public static final String PROXY_TYPE_HTTP = "HTTP";

    public static final String PROXY_TYPE_CONNECT = "CONNECT";

    public static final String PROXY_TYPE_BEST = "best";

    /**
     * Status code strings, each prefixed "NetConnection." and then "Call." or "Connect.", so a
     * code's group can be read from its prefix.
     */
    public static final String CALL_FAILED = "NetConnection.Call.Failed";

    public static final String CALL_BADVERSION = "NetConnection.Call.BadVersion";

    public static final String CONNECT_APPSHUTDOWN = "NetConnection.Connect.AppShutdown";

    public static final String CONNECT_CLOSED = "NetConnection.Connect.Closed";

    public static final String CONNECT_FAILED = "NetConnection.Connect.Failed";

    public static final String CONNECT_REJECTED = "NetConnection.Connect.Rejected";

    public static final String CONNECT_SUCCESS = "NetConnection.Connect.Success";

    public static final String CONNECT_INVALID_APPLICATION = "NetConnection.Connect.InvalidApp";

    public static final String CONNECT_BANDWIDTH = "NetConnection.Connect.Bandwidth";

    /**
     * Interface fields are implicitly static and final, so this AMF3 default is a shared constant
     * that objectEncoding(ObjectEncoding) cannot reassign.
     */
    public static final ObjectEncoding defaultObjectEncoding = ObjectEncoding.AMF3;

    /**
     * Accessor pattern used throughout: client(Object) sets and client() returns, and
     * objectEncoding and proxyType follow the same pairing.
     */
    public void client(final Object client);

    public Object client();

    public boolean connected();

    public String connectedProxyType();

    public ObjectEncoding objectEncoding();

    public void objectEncoding(final ObjectEncoding objectEncoding);

    public String proxyType();

    public void proxyType(final String proxyType);

    public String uri();

    public boolean usingTLS();

    public void addHeader(final String operation, final boolean must, final Object param);

    /**
     * args is varargs, so a procedure can be called with no arguments and args is then an empty
     * array.
     */
    public void call(final String procedure, final Responder responder, final Object... args);

    /**
     * Like call, extra connect arguments are varargs and may be left out.
     */
    public void connect(final String uri, final Object... args);

    public void close();

    public void addEventListener(final IListener listener);

    public void removeEventListener(final IListener listener);

    /**
     * Each callback receives the source connection, so one listener can be registered on several
     * connections and still tell them apart.
     */
    public static interface IListener {

        /**
         * The only callback that carries an Exception; the other error callbacks get just an info
         * string.
         */
        void onAsyncError(final INetConnection source, final String info, final Exception cause);

        void onIOError(final INetConnection source, final String info);

        void onSecurityError(final INetConnection source, final String info);

        /**
         * Status details arrive as a map, not as the single string the error callbacks receive.
         */
        void onNetStatus(final INetConnection source, final Map<String, Object> info);

    }

    /**
     * All four callbacks are empty, so a subclass overrides only those it needs.
     */
    public static class ListenerAdapter implements IListener {

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onAsyncError(final INetConnection source, final String info, final Exception cause) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onIOError(final INetConnection source, final String info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
        }

        /**
         * {@inheritDoc}
         * 
         * <p>The default implementation is empty.</p>
         */
        @Override
        public void onSecurityError(final INetConnection source, final String info) {
        }

    }

    /**
     * Returns a map keyed by strings, the same form as the Configuration key constants below.
     */
    public Map<String, Object> configuration();

    public ProtocolLayerInfo getInfo();

    public int getUploadBufferSize();

    //
    // Configuration keys.
    //
    public static final class Configuration {

        /**
         * The string value, not the Java constant name, is the key text: for example
         * RECEIVE_BUFFER_SIZE is "rcvBufSize" and SEND_BUFFER_SIZE is "sndBufSize".
         */
        public static final String IO_TIMEOUT = "IOTimeout";

        public static final String RECEIVE_BUFFER_SIZE = "rcvBufSize";

        public static final String SEND_BUFFER_SIZE = "sndBufSize";

        public static final String STREAM_BUFFER_SIZE = "streamBufSize";

        public static final String USE_HTTP_URL_CONNECTION = "useHttpUrlConnection";

        public static final String ENABLE_ACKNOWLEDGEMENT_EVENT_NOTIFICATION = "enableAcknowledgementEventNotification";

        public static final String ENABLE_MEDIA_STREAM_ABSOLUTE_TIMESTAMP = "enableMediaStreamAbsoluteTimestamp";

        public static final String ENABLE_RTMPT_FCS_IDENT = "enableRtmptFcsIdent";

        public static final String HANDSHAKE_TIMEOUT = "handshakeTimeout";

        public static final String INACTIVITY_TIMEOUT = "inactivityTimeout";

        public static final String MAX_RTMP_PACKET_SIZE = "maxRtmpPacketSize";

        public static final String MAX_UPLOAD_BANDWIDTH = "maxUploadBandwidth";

        public static final String RTMPS_BASED_ON_RTMP = "rtmpsBasedOnRtmp";

        /**
         * Holds the key "rtmpsSSLContext"; the value type that goes with this key is not fixed by
         * this interface.
         */
        public static final String RTMPS_SSL_CONTEXT = "rtmpsSSLContext";

        public static final String SET_FIRST_MEDIA_FRAME_RTIME_TO_ZERO = "setFirstMediaFrameRtimeToZero";

        public static final String WINDOW_ACKNOWLEDGEMENT_SIZE = "windowAcknowledgementSize";

        public static final String FPAD = "fpad";

        public static final String PAGE_URL = "pageUrl";

        public static final String SWF_HASH = "swfHash";

        public static final String SWF_SIZE = "swfSize";

        public static final String SWF_URL = "swfUrl";

        public static final String FLASH_VER = "flashVer";

        public static final String VIDEO_CODECS = "videoCodecs";

        public static final String AUDIO_CODECS = "audioCodecs";

        public static final String VIDEO_FUNCTION = "videoFunction";

        public static final String CAPABILITIES = "capabilities";

        public static final String METHOD_INVOKER = "methodInvoker";

        public static final String OBJECT_CREATOR = "objectCreator";

        public static final String LOGGER = "logger";

        public static final String PROXY = "proxy";

        /**
         * Private constructor to prevent instantiation.
         */
        private Configuration() {
        }

    }

    /**
     * A setter for upload bandwidth that sits alongside the MAX_UPLOAD_BANDWIDTH configuration key
     * string.
     */
    public void setMaxUploadBandwidth(final int maxUploadBandwidth);

}
