/*
 * Carries RTMP over HTTP POST requests to host:port, with a session id from the server and a
 * request number in every command path. addListener opens the session (an optional ident request,
 * the open request that returns the id, and one idle request) and builds the poll task; close
 * installs the encryption filters when asked and schedules that task at the IO timeout rate.
 * Writes go out as send requests, and flushes go out as idle requests once the poll delay has run
 * out. Every response is queued, and either the poll task or a ReceiveStream takes them off the
 * queue in order. The first byte of each response body sets the next poll delay, and the rest is
 * RTMP data. flush only marks the session for closing; the poll task then sends the close request.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.filter.StreamFilter;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.io.TransformInputStream;
import com.quanoria.uv.rtmp.RtmpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <code>TunnelConnection</code> class implements RTMPT (FlashCom Tunneling)
 * protocol.
 */
public final class TunnelConnection extends BaseTransport implements RtmpConnection {

    /**
     * Responses of the send and idle requests in the order they were made; the poll task takes
     * them one at a time, so each response is handed over once.
     */
    private final Queue<HttpURLConnection> pendingConnections = new ConcurrentLinkedQueue<HttpURLConnection>();
    private final String urlProtocol;
    private final String host;
    private final int port;
    private SendStream sendStream = null;
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> pollFuture = null;
    private PollTask pollTask = null;
    private String sessionId = null;
    /**
     * Set back to 0 after the open request and raised by one after each successful post, so send,
     * idle and close paths carry consecutive numbers.
     */
    private int requestCount = 0;
    /**
     * Milliseconds to wait after a request before the next idle poll, updated from each response's
     * first byte.
     */
    private int pollDelay = 100;
    /**
     * Time in ms before which SendStream.flush does not poll; moved forward by every posted
     * request.
     */
    private long deadline = 0;
    private volatile boolean closeRequested = false;

    public TunnelConnection(final ScheduledExecutorService executor, final Map<String, Object> parameters, final boolean secure, final String host, final int port) {
        super(secure ? "rtmps" : "rtmpt", parameters);
        this.urlProtocol = secure ? "https" : "http";
        this.host = host;
        this.port = port;
        this.executor = executor;
        this.sendStream = new SendStream();
    }

    @Override
    public String getProtocol() {
        return "localhost";
    }

    @Override
    public int getPort() {
        return -1;
    }

    @Override
    public String getApp() {
        return host;
    }

    @Override
    public int getTimeout() {
        return port;
    }

    @Override
    public void addListener(final ConnectionListener listener) throws IOException {
        // Must run before close, which schedules the task created here.
        this.sessionId = openSession();
        this.pollTask = new PollTask(listener);
    }

    @Override
    public void close() {
        if (getParameters().get("__use_encryption__") != null) {
            this.pollTask.setDecryptor((StreamFilter) getParameters().get("__encryption_in__"));
            this.sendStream.setEncryptor((StreamFilter) getParameters().get("__encryption_out__"));
        }
        // Decryptor and encryptor are set before the task is scheduled, so its first run already
        // sees them.
        this.pollFuture = this.executor.scheduleAtFixedRate(this.pollTask, 0L, getIoTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new reader per call; each keeps its own count for the current response, but all share
        // the one queue.
        return new ReceiveStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.sendStream;
    }

    @Override
    public void flush() {
        this.closeRequested = true;
    }

    // requests
    public void setPendingConnection(HttpURLConnection connection) {
        this.pendingConnections.add(connection);
    }
    
    private String openSession() throws IOException {
        // Code 1 gives a first poll delay of 20 ms.
        this.deadline = System.currentTimeMillis() + (this.pollDelay = TunnelUtil.getPollInterval(1));
        
        // Shared by the handshake reads; readResponse switches to a larger array for bodies over
        // 4096 bytes.
        byte[] responseBuffer = new byte[4096];
        
        try {
            if (isFcsIdentEnabled()) {
                readResponse(identRequest(2), responseBuffer, defaultTimeout);
            }
            // The open request's whole body, trimmed, is the session id. Each post raised
            // requestCount, so it is set back to 0 here; the following idle request then uses
            // "/idle/<id>/0" and leaves the count at 1.
            this.sessionId = readResponse(openRequest(), responseBuffer, defaultTimeout);
            this.requestCount = 0;
            readResponse(pollRequest(), responseBuffer, defaultTimeout);
            
        } catch (IOException iox) {
            // Wraps any handshake failure with host, port and the original message.
            throw new IOException("Failed to connect to the '" + getApp() + ":" + getTimeout() + "' (" + iox.getMessage() + ")");
        }
        
        return this.sessionId;
    }
    
    private String readResponse(final HttpURLConnection connection, final byte[] buffer, final long timeout) throws IOException {
        final long mark = System.currentTimeMillis();
        final int contentLength = connection.getContentLength();
        final InputStream inputStream = wrapSecureInput(connection.getInputStream());
        byte[] b = buffer;
        
        // Reported before reading, as one byte less than the length in the header.
        reportReceived(contentLength - 1/* remove first byte */);
        
        try {
            // Checks available() every 20 ms until the whole body is buffered, then reads it in
            // one call. If that does not happen within the timeout, an IOException is thrown.
            while ((System.currentTimeMillis() - mark) < timeout) {
                if (inputStream.available() >= contentLength) {
                    if (contentLength > b.length) {
                        b = new byte[contentLength];
                    }
                    inputStream.read(b, 0, contentLength);
                    return new String(b, 0, contentLength).trim();
                }
                try {
                    Thread.sleep(20);
                } catch (Exception ignored) {}
            }
            
            throw new IOException("Connection timeout expired!");
            
        } finally {
            // The connection is disconnected whether the read succeeded or timed out.
            connection.disconnect();
        }
    }
    
    private HttpURLConnection identRequest(int number) throws IOException {
        return createRequest(TunnelUtil.PATH_FCS_IDENT + number);
    }
    
    private HttpURLConnection openRequest() throws IOException {
        return createRequest("/" + TunnelUtil.CMD_OPEN + "/1");
    }
    
    private HttpURLConnection sendRequest(final byte[] data, final int offset, final int length) throws IOException {
        return postRequest(TunnelUtil.buildPath(TunnelUtil.CMD_SEND, this.sessionId, this.requestCount), data, offset, length);
    }
    
    private HttpURLConnection pollRequest() throws IOException {
        return createRequest(TunnelUtil.buildPath(TunnelUtil.CMD_IDLE, this.sessionId, this.requestCount));
    }
    
    private HttpURLConnection closeRequest() throws IOException {
        return createRequest(TunnelUtil.buildPath(TunnelUtil.CMD_CLOSE, this.sessionId, this.requestCount));
    }

    // request protocol
    private HttpURLConnection createRequest(final String path) throws IOException {
        // Commands without data carry the one placeholder byte as body.
        return postRequest(path, placeholderBody, 0, 1/* just one placeholder byte */);
    }
    
    private HttpURLConnection postRequest(final String urlPath, final byte[] data, final int offset, final int length) throws IOException {
        final long mark = System.currentTimeMillis();
        
        // Retries until a request is written. Each failure disconnects, waits 500 ms and gives up
        // once 2000 ms have passed since the first attempt, so quick failures allow about four
        // attempts.
        for (;;) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(this.urlProtocol, getApp(), getTimeout(), urlPath).openConnection(getProxy());
            
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            try {
                connection.setRequestMethod(TunnelUtil.METHOD_POST);
                connection.setRequestProperty(TunnelUtil.HEADER_CONTENT_TYPE, TunnelUtil.CONTENT_TYPE_FCS);
                connection.setRequestProperty(TunnelUtil.HEADER_USER_AGENT, TunnelUtil.USER_AGENT_FLASH);
                // The Host header carries host:port as passed to the constructor.
                connection.setRequestProperty(TunnelUtil.HEADER_HOST, getApp() + ":" + getTimeout());
                connection.setRequestProperty(TunnelUtil.HEADER_CACHE_CONTROL, TunnelUtil.VALUE_NO_CACHE);
                connection.setRequestProperty(TunnelUtil.HEADER_CONNECTION, TunnelUtil.VALUE_KEEP_ALIVE);
                
                final OutputStream outputStream = wrapSecureOutput(connection.getOutputStream());
                
                outputStream.write(data, offset, length);
                outputStream.flush();
                
                // Every post pushes the idle deadline out by the current poll delay, so steady
                // sending holds off idle polls.
                this.deadline = System.currentTimeMillis() + this.pollDelay;
                this.requestCount++;
                // A body of n bytes over one is reported as n - 1; the placeholder byte and
                // one-byte writes report nothing.
                if (length > 1) {
                    reportSent(length - 1);
                }
                
                return connection;
                
            } catch (Exception e) {
                
                connection.disconnect();
                
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {}
                
                if ((System.currentTimeMillis() - mark) >= defaultTimeout) {
                    throw new IOException("Reconnection timeout is expired");
                }
            }
        }
    }
    
    /**
     * Poll task.
     */
    private final class PollTask implements Runnable {
        private final ConnectionListener callback;
        private StreamFilter decryptor = null;

        public PollTask(final ConnectionListener callback) {
            this.callback = callback;
            this.callback.onClosed();
        }
        
        public void setDecryptor(StreamFilter decryptor) {
            this.decryptor = decryptor;
        }

        @Override
        public void run() {
            // At most one response is handed to the listener per tick.
            HttpURLConnection connection = pendingConnections.poll();
            
            try {
                // No queued response, or one of unknown length (-1), counts as empty.
                final int contentLength = connection == null ? 0 : connection.getContentLength();
                
                if (contentLength <= 0) {
                    this.callback.onInput(null, 0);
                } else {
                    final InputStream inputStream = wrapSecureInput(connection.getInputStream());
                    
                    // The first body byte is the poll interval code; for example, 5 gives 100 ms.
                    pollDelay = TunnelUtil.getPollInterval(inputStream.read());
                    
                    // A body of one byte holds only that code and no RTMP data.
                    if (contentLength == 1) {
                        this.callback.onInput(null, 0);
                    } else {
                        reportReceived(contentLength - 1);
                        // The listener's stream stops after contentLength - 1 bytes, so it cannot
                        // read into a later response. Decryption, when set, sits between the meter
                        // and that limit.
                        this.callback.onInput(new LimitedInputStream(this.decryptor == null ? inputStream : new TransformInputStream(inputStream, this.decryptor), contentLength - 1),
                                              contentLength - 1);
                    }
                }
                
                if (closeRequested) {
                    if (pollFuture != null) {
                        // false lets this run go on to send the close request below while stopping
                        // later runs.
                        pollFuture.cancel(false);
                    }
                    // The request goes out only once its response is asked for.
                    closeRequest().getResponseCode();
                    pendingConnections.clear();
                    pollFuture = null;
                    executor = null;
                }
                
            } catch (Exception e) {
                // Catching here keeps the fixed-rate schedule going, since a scheduled task that
                // throws is not run again.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Send stream.
     */
    private final class SendStream extends OutputStream {
        private StreamFilter encryptor = null;
        
        public SendStream() {
        }
        
        public void setEncryptor(StreamFilter encryptor) {
            this.encryptor = encryptor;
        }
        
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            if (this.encryptor != null) {
                // Encrypts the caller's array in place before it is posted.
                this.encryptor.transform(b, off, b, off, len);
            }
            // Each write is its own HTTP send request, and its response is queued behind the
            // pending ones.
            setPendingConnection(sendRequest(b, off, len));
        }

        @Override
        public synchronized void flush() throws IOException {
            // Example: with a 100 ms poll delay and the last post at t=1000, the deadline is 1100.
            // A flush at 1050 returns; one at 1150 returns while a response is pending; one at
            // 1210 posts an idle request.
            final long delta = System.currentTimeMillis() - deadline;
            
            if (delta < 0) {
                return;
            }
            // While a response is still waiting, no new poll is queued until 100 ms past the
            // deadline.
            if (!pendingConnections.isEmpty() && delta < 100) {
                return;
            }
            
            // Queued like send responses, so readers get answers in request order.
            setPendingConnection(pollRequest());
        }
    }

    /**
     * Receive stream.
     */
    private final class ReceiveStream extends InputStream {
        private InputStream inputStream = null;
        /**
         * Bytes of the current response not read yet.
         */
        private int remaining = 0;
        
        public ReceiveStream() {
        }
        
        @Override
        public int available() throws IOException {
            // The current response answers until its body is read.
            if (this.remaining > 0) {
                // Not the remaining count, only what the current response's stream has buffered.
                return this.inputStream.available();
            }
            
            try {
                // Without a response to read, polls once the poll delay has passed.
                if (pendingConnections.isEmpty()) {
                    // flush may decline to poll and leave the queue empty; poll then yields null,
                    // the call on it throws, and the catch turns that into 0.
                    sendStream.flush();
                }
                // Taken from the queue at once, so each response is handed over once.
                final HttpURLConnection connection = pendingConnections.poll();
                final int length = connection.getContentLength() - 1/* removing first byte */;
                
                this.inputStream = wrapSecureInput(connection.getInputStream());
                // Example: an 11-byte body gives one code byte and remaining = 10.
                pollDelay = TunnelUtil.getPollInterval(this.inputStream.read());
                return this.remaining = length;
            }
            catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int read() throws IOException {
            this.remaining--;
            return this.inputStream.read();
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // The requested length is reported before the read, whatever the read returns.
            reportReceived(len);
            final int n = this.inputStream.read(b, off, len);
            this.remaining -= n;
            return n;
        }
    }
}
