/*
 * Describes the connection an RTMP session runs over: where it points (protocol, host, port, app),
 * its timeout, transport and parameter map, raw input and output streams, and listener
 * registration for incoming data, messages and closing. ConfigKeys gathers configuration property
 * names as string constants, and ConnectionListenerAdapter gives empty bodies for all three
 * listener callbacks so a subclass overrides only what it needs.
 */
package com.quanoria.uv.rtmp;

import com.quanoria.uv.traffic.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Connection used by an RTMP session.
 */
public interface RtmpConnection
{
    String getHost();

    String getProtocol();

    int getPort();

    String getApp();

    int getTimeout();

    Transport getTransport();

    Map<String, Object> getParameters();

    /**
     * Declares IOException, so registering a listener can fail just as stream access can.
     */
    void addListener(ConnectionListener listener) throws IOException;

    void close();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void flush();

    /**
     * Configuration property names.
     */
    public final static class ConfigKeys
    {
        public static final String ENABLE_RTMPT_FCS_IDENT  = "enableRtmptFcsIdent";
        public static final String IO_TIMEOUT              = "IOTimeout";
        /**
         * sets the max upload bandwidth
         */
        public static final String MAX_UPLOAD_BANDWIDTH    = "maxUploadBandwidth";
        public static final String PROXY                   = "proxy";
        public static final String RTMPS_BASED_ON_RTMP     = "rtmpsBasedOnRtmp";
        public static final String RTMPS_SSL_CONTEXT       = "rtmpsSSLContext";
        public static final String USE_TUNNELING           = "useTunneling";
        public static final String USE_HTTP_URL_CONNECTION = "useHttpUrlConnection";
        public static final String USE_ENCRYPTION          = "__use_encryption__";
        public static final String ENCRYPTION_IN           = "__encryption_in__";
        public static final String ENCRYPTION_OUT          = "__encryption_out__";

        /**
         * Private constructor: ConfigKeys only holds constants and is never instantiated.
         */
        private ConfigKeys()
        {
        }
    }

    public static interface ConnectionListener
    {
        void onInput(InputStream is, int size);

        void onClosed();

        void onMessage(String message);
    }

    public static class ConnectionListenerAdapter implements ConnectionListener
    {
        public void onInput(InputStream is, int size)
        {
        }

        public void onMessage(String message)
        {
        }

        public void onClosed()
        {
        }
    }
}
