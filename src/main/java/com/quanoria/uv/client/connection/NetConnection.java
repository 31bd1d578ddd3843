/*
 * Opens an RTMP client connection and forwards its events to the INetConnection listeners held by
 * the base class. connect parses the URI and builds a transport through DefaultConnectionFactory
 * with a copy of the configuration. It then hands that transport to an RtmpClientConnection,
 * together with a per-connection scheduler and event dispatcher; the inner Listener relays status
 * and errors and shuts both executors down once the connection has closed. Calls, closing and the
 * stream commands used by RtmpClientStream all go through the single RtmpClientConnection field,
 * which getClientConnection exposes inside the package.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.rtmp.RtmpSchemes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * RTMP implementation of INetConnection: rtmp, rtmpt, rtmps, rtmpe and rtmpte URIs.
 */
public class NetConnection extends NetConnectionBase
{
    // -----------------------------------------------------------------------
    //
    // Private class variables
    //
    // -----------------------------------------------------------------------

    private static final int DEFAULT_PORT = 1935;

    private static final ThreadFactory DAEMON_THREADS = new ThreadFactory()
    {
        public Thread newThread(Runnable task)
        {
            Thread thread = new Thread(task, "NetConnection");
            // Daemon threads do not keep the JVM running, so an open connection does not stop the
            // program from exiting.
            thread.setDaemon(true);
            return thread;
        }
    };

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private final RtmpClientConnection connection = new RtmpClientConnection();

    /**
     * Stays null until connect is called; usingTLS reads it.
     */
    private String protocol = null;

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    public NetConnection()
    {
        super();
    }

    public NetConnection(Map<String, Object> configuration)
    {
        super(configuration);
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    /**
     * Connects to protocol://host[:port]/app[/instance]; the outcome arrives as a net status event.
     */
    @Override
    public void connect(String uri, Object... arguments)
    {
        // The port defaults to 1935 when the URI names none.
        UrlInfo url = UrlInfo.parseUrl(uri, DEFAULT_PORT);

        // The base class receives the original URI and arguments before the transport is built.
        super.connect(uri, arguments);
        this.protocol = url.protocol;

        // Both executors end when the connection closes; the transport's periodic task runs on until
        // the transport has closed itself and cancels it.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, DAEMON_THREADS);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        // A single thread runs the submitted tasks one at a time, in submission order.
        ExecutorService dispatcher = Executors.newSingleThreadExecutor(DAEMON_THREADS);

        // The configuration is copied, so changes made to the map after this point do not reach
        // this transport.
        RtmpConnection rtmpConnection = new DefaultConnectionFactory(scheduler).createConnection(url.protocol, url.host, url.port, new HashMap<String, Object>(this.configuration()));

        this.connection.setDispatcher(dispatcher);
        this.connection.setLogger((ILogger) this.configuration().get(Configuration.LOGGER));
        // Each connect creates a new scheduler, dispatcher and Listener; the Listener owns the
        // shutdown of the scheduler and the dispatcher.
        this.connection.connect(this, rtmpConnection, url.getApp(), uri, new Listener(scheduler, dispatcher), arguments);
    }

    public boolean connected()
    {
        return this.connection.getState() == 3;
    }

    public String connectedProxyType()
    {
        return this.proxyType();
    }

    public boolean usingTLS()
    {
        // Only the rtmps scheme counts, compared case-insensitively, and only while connected;
        // rtmpe and rtmpte return false.
        return this.connected() && RtmpSchemes.RTMPS.equalsIgnoreCase(this.protocol);
    }

    /**
     * Call headers are not supported.
     */
    public void addHeader(String operation, boolean must, Object param)
    {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("addHeader");
    }

    public void call(String procedure, Responder responder, Object... args)
    {
        this.connection.invoke(procedure, responder, args);
    }

    public void close()
    {
        this.connection.disconnect(null);
    }

    public ProtocolLayerInfo getInfo()
    {
        return this.connection.getLayerInfo();
    }

    /**
     * Bytes waiting to be uploaded.
     */
    public int getUploadBufferSize()
    {
        return this.connection.getReceivedBytes();
    }

    /**
     * Sets the upload limit of the next connect and, on a connection opened with a limit, of this one.
     */
    public void setMaxUploadBandwidth(int maxUploadBandwidth)
    {
        // Stored in the configuration map, which the next connect copies into the transport's
        // settings.
        this.configuration().put(Configuration.MAX_UPLOAD_BANDWIDTH, maxUploadBandwidth);

        if (this.connected())
        {
            this.connection.setChunkSize(maxUploadBandwidth);
        }
    }

    // -----------------------------------------------------------------------
    //
    // Package instance methods
    //
    // -----------------------------------------------------------------------

    final NetConnectionApi getClientConnection()
    {
        // Package-private access lets RtmpClientStream route its stream commands through this
        // connection.
        return this.connection;
    }

    // -----------------------------------------------------------------------
    //
    // Inner classes
    //
    // -----------------------------------------------------------------------

    /**
     * Relays the connection's events to the INetConnection listeners.
     */
    private final class Listener extends NetConnectionApi.NullStreamHandler
    {
        private final ExecutorService scheduler;
        private final ExecutorService dispatcher;

        Listener(ExecutorService scheduler, ExecutorService dispatcher)
        {
            this.scheduler = scheduler;
            this.dispatcher = dispatcher;
        }

        @Override
        public void onStatus(Map<String, Object> info)
        {
            // Listeners are notified before the state check, so the closing status is delivered
            // before the executors are shut down.
            notifyNetStatus(info);
            // State 5: the connection is closed and sends no more events.
            if (connection.getState() == 5)
            {
                this.scheduler.shutdown();
                this.dispatcher.shutdown();
            }
        }

        @Override
        public void onError(String message)
        {
            notifyIOError(message);
        }

        @Override
        public void onAsyncError(String message, Exception error)
        {
            notifyAsyncError(message, error);
        }
    }

}
