/*
 * Carries RTMP over one socket. The socket is opened here, either plain through the configured
 * proxy or as SSL from a given engine, or it is handed in already connected with its streams.
 * addListener connects when needed and wraps the streams in the traffic meter, keeping the
 * pushback layer for probing. close then optionally layers the encryption filters from the
 * parameters and schedules the read task at the IO timeout rate, so it has to follow addListener.
 * The task feeds the listener every tick; once closure is asked for through flush or found at the
 * peer, it closes streams and socket and nulls them.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.filter.StreamFilter;
import com.quanoria.io.CipherOutputStream;
import com.quanoria.io.TransformInputStream;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.ssl.SslSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

/**
 * <code>SecureConnection</code> class implements RTMP over a plain or SSL socket.
 */
public final class SecureConnection extends BaseTransport implements RtmpConnection {

    /**
     * Target host and port when connecting; for a socket handed in, its local host name and port.
     */
    private String host = null;
    private int port = 0;
    
    /**
     * Set only from a socket handed in; otherwise null and 0.
     */
    private String remoteHost = null;
    private int remotePort = 0;
    
    private SSLEngine sslEngine = null;
    private Socket socket = null;
    private InputStream inputStream = null;
    /**
     * The stream under the meter, probed for the end of the connection when nothing is available.
     */
    private PushbackInputStream socketInput = null;
    private OutputStream outputStream = null;
    private Runnable readTask = null;
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> pollFuture = null;
    /**
     * Written by flush or by the task and read on the executor thread, so it is volatile.
     */
    private volatile boolean closeRequested = false;

    public SecureConnection(final ScheduledExecutorService executor, final Map<String, Object> params, final String host, final int port) {
        super("rtmp", params);
        this.executor = executor;
        this.host = host;
        this.port = port;
    }

    public SecureConnection(final ScheduledExecutorService executor, final Map<String, Object> params, final SSLEngine sslEngine, final String host, final int port) {
        this(executor, params, host, port);
        this.sslEngine = sslEngine;
    }
    
    public SecureConnection(final ScheduledExecutorService executor, final Map<String, Object> params, final Socket socket, final InputStream inputStream, final OutputStream outputStream) {
        this(executor, params, socket.getLocalAddress().getHostName(), socket.getLocalPort());
        this.socket = socket;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.remoteHost = socket.getInetAddress().getHostName();
        this.remotePort = socket.getPort();
    }

    @Override
    public String getProtocol() {
        return this.remoteHost;
    }

    @Override
    public int getPort() {
        return this.remotePort;
    }

    @Override
    public String getApp() {
        return this.host;
    }

    @Override
    public int getTimeout() {
        return this.port;
    }

    @Override
    public void addListener(final ConnectionListener listener) throws IOException {
        if (this.socket == null) {
            try {
                // The proxy applies only to the plain socket; with an engine the SSL socket is
                // built and the proxy setting is not read.
                this.socket = this.sslEngine == null ? new Socket(getProxy()) : new SslSocket(this.sslEngine);
                this.socket.connect(new InetSocketAddress(this.host, this.port));
            } catch (Exception e) {
                // Any failure to create or connect, including an unknown host, surfaces as an
                // IOException naming host and port.
                throw new IOException("Failed to connect to the '" + this.host + ":" + this.port + "'");
            }
        }
        
        // Streams handed in take precedence over the socket's own. The pushback layer sits
        // directly over the raw stream, so a probe byte can be put back beneath the meter.
        this.inputStream = wrapInputStream(this.socketInput = new PushbackInputStream(this.inputStream == null ? this.socket.getInputStream() : this.inputStream));
        this.outputStream = wrapOutputStream(this.outputStream == null ? this.socket.getOutputStream() : this.outputStream);
        
        if (listener != null) {
            // Without a listener no task exists, so close schedules nothing and flush closes the
            // socket at once.
            this.readTask = new ReadTask(listener);
        }
    }

    @Override
    public void close() {
        // The marker key only switches encryption on; the filters themselves come from two further
        // keys and are layered over the metered streams.
        if (getParameters().get("__use_encryption__") != null) {
            this.inputStream = new TransformInputStream(this.inputStream, (StreamFilter) getParameters().get("__encryption_in__"));
            this.outputStream = new CipherOutputStream(this.outputStream, (StreamFilter) getParameters().get("__encryption_out__"));
        }
        if (this.readTask != null) {
            // Starts at once and repeats every getIoTimeout ms, 50 when the parameter is absent.
            this.pollFuture = this.executor.scheduleAtFixedRate(this.readTask, 0L, getIoTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.outputStream;
    }

    @Override
    public void flush() {
        // With no read task the socket is closed right away. With one, teardown is left to the
        // task, so it happens on the executor thread after that tick's input has been handed over.
        if (this.readTask == null) {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            }
            catch (Exception ignored) {}
        }
        else {
            this.closeRequested = true;
        }
    }
    
    /**
     * Read task.
     */
    private final class ReadTask implements Runnable {
        private final ConnectionListener callback;
        
        public ReadTask(final ConnectionListener callback) {
            this.callback = callback;
            // The listener hears onClosed once, when the task is built in addListener.
            this.callback.onClosed();
        }
        
        @Override
        public void run() {
            // After teardown the stream is null, so a tick that still runs returns without
            // touching the listener.
            if (SecureConnection.this.inputStream == null) {
                return;
            }
            
            int available = 0;
            
            try {
                // A failing available() leaves 0, which leads on to the probe for closure.
                available = SecureConnection.this.inputStream.available();
            } catch (Exception ignored) {}
            
            // A peer that has closed the connection ends the session as a local close does.
            if (available == 0 && isClosedByPeer(SecureConnection.this.socket, SecureConnection.this.socketInput)) {
                SecureConnection.this.closeRequested = true;
            }
            
            // The listener is called on every tick, with a count of 0 when nothing is waiting.
            this.callback.onInput(SecureConnection.this.inputStream, available);
            
            // Teardown clears pollFuture itself, so this check lets it run only once.
            if (SecureConnection.this.closeRequested && SecureConnection.this.pollFuture != null) {
                SecureConnection.this.pollFuture.cancel(true);
                SecureConnection.this.pollFuture = null;
                
                try {
                    if (SecureConnection.this.inputStream != null) {
                        SecureConnection.this.inputStream.close();
                    }
                } catch (Exception ignored) {}
                
                try {
                    if (SecureConnection.this.outputStream != null) {
                        SecureConnection.this.outputStream.close();
                    }
                } catch (Exception ignored) {}

                try {
                    if (SecureConnection.this.socket != null) {
                        SecureConnection.this.socket.close();
                    }
                } catch (Exception ignored) {}
                
                SecureConnection.this.inputStream = null;
                SecureConnection.this.outputStream = null;
                SecureConnection.this.socket = null;
                SecureConnection.this.executor = null;
                
                // Called last, after streams and socket are closed and the fields cleared.
                this.callback.onMessage(null);
            }
        }

    }
}
