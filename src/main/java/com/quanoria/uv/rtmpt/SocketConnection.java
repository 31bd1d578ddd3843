package com.quanoria.uv.rtmpt;

import com.quanoria.filter.StreamFilter;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.io.TransformInputStream;
import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.ssl.SslSocket;
import com.quanoria.uv.traffic.impl.TrafficMeterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * This class represents RTMPT client connection which tunnels RTMP over HTTP
 * POST requests. Outgoing data is sent with "send" requests, and a scheduled
 * task polls the server for incoming data.
 */
public final class SocketConnection extends BaseTransport implements RtmpConnection {

	/**
	 * Interface to hide RTMP/HTTP/HTTPS stream provider implementation.
	 */
	private class Connection {
		public Connection() {
		}
		/**
		 * Retrieves local address of the connection.
		 */
		public String getLocalHost() {
			return "";
		}
		/**
		 * Retrieves local port to which connection is bound.
		 */
		public int getLocalPort() {
			return -1;
		}
		/**
		 * Retrieves remote host, a server on the Web/RTMP.
		 */
		public String getHost() {
			return "";
		}
		/**
		 * Retrieves remote port to which connection is bound.
		 */
		public int getPort() {
			return -1;
		}
		/**
		 * Retrieves low level input stream.
		 */
		public InputStream getInputStream() throws IOException {
			return null;
		}
		/**
		 * Retrieves low level output stream.
		 */
		public OutputStream getOutputStream() throws IOException {
			return null;
		}
		/**
		 * Modifies request path (getting connection parameters from the path)
		 */
		public String resolvePath(final String path) {
			return path;
		}
		/**
		 * Closes this connection and releases associated resources
		 */
		public void close() {
		}
	}

	/** Tunnels RTMP calls over HTTP implementation. */
	private final class HttpConnection extends Connection {
		/** SSL context, or null for plain sockets. */
		private final SSLContext sslContext;
		/** Remote host, a server to apply the http requests to. */
		private final String host;
		/** Remote port, a port on the web server. */
		private final int port;
		/** Cached socket reference for late initialization. */
		private Socket socket = null;
		/** Cached socket input stream reference. */
		private InputStream in = null;
		/** The socket's input under the meter, probed for a connection the peer has closed. */
		private PushbackInputStream socketIn = null;
		/** Cached socket output stream reference. */
		private OutputStream out = null;
		/** Instantiates HTTP connection wrapper */
		public HttpConnection(final SSLContext sslContext, final String host, final int port) {
			super();
			this.sslContext = sslContext;
			this.host = host;
			this.port = port;
		}
		/**
		 * Extracts local host from the connected socket.
		 */
		@Override
		public String getLocalHost() {
			return socket == null
					? ""
					: socket.getLocalAddress().getHostName();
		}
		/**
		 * Extracts local port from the connected(bound) socket.
		 */
		@Override
		public int getLocalPort() {
			return socket == null
					? -1
					: socket.getLocalPort();
		}
		/**
		 * Retrieves remote host address of the connection.
		 */
		@Override
		public String getHost() {
			return this.host;
		}
		@Override
		public int getPort() {
			return this.port;
		}
		/**
		 * Retrieves socket input stream, initializing connection if needed.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			if ((this.socket == null) || !this.socket.isConnected()) {
				connect();
			}
			return this.in;
		}
		/**
		 * Retrieves socket output stream, initializing connection if needed.
		 */
		@Override
		public OutputStream getOutputStream() throws IOException {
			if ((this.socket == null) || !this.socket.isConnected()) {
				connect();
			}
			else if (this.perRequest || (!pending && (this.perRequest = isClosedByPeer(this.socket, this.socketIn)))) {
				// A server or proxy that closes after each response (HTTP/1.0 style): from then on
				// every request goes on a new connection, and what the old one still brings (the
				// response to an outstanding request) is read first. This is not counted as a retry.
				final byte[] rest = drain();
				retries = 0;
				connect();
				if (rest.length > 0) {
					this.socketIn = new PushbackInputStream(this.socketIn, rest.length);
					this.socketIn.unread(rest);
					this.in = wrapSecureInput(this.socketIn);
				}
			}
			return this.out;
		}
		/** Set once the peer has closed the connection after a response. */
		private boolean perRequest = false;
		/**
		 * Reads what the connection still brings up to its end, waiting at most defaultTimeout.
		 */
		private byte[] drain() {
			final java.io.ByteArrayOutputStream rest = new java.io.ByteArrayOutputStream();
			try {
				this.socket.setSoTimeout((int) defaultTimeout);
				final byte[] b = new byte[4096];
				for (int n; (n = this.socketIn.read(b, 0, b.length)) > 0;) {
					rest.write(b, 0, n);
				}
			} catch (final Exception e) {
				// timed out or reset: what came is kept
			}
			return rest.toByteArray();
		}
		private String proxyPrefix = null;
		/**
		 * Prefixes the path with the server address when using an HTTP proxy.
		 */
		@Override
		public String resolvePath(final String path) {
			return proxyPrefix == null
					? path
					: proxyPrefix + path;
		}
		/**
		 * Closes this connection and releases associated resources.
		 */
		@Override
		public void close() {
			// A connection that never connected has nothing to release.
			if (this.socket == null) {
				return;
			}
			try {
				this.in.close();
			} catch (final Exception e) {
				// not important
			}
			try {
				this.out.close();
			} catch (final Exception e) {
				// not important
			}
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (final Exception e) {
				// not important
			}
			this.in     = null;
			this.out    = null;
			this.socket = null;
		}
		/**
		 * Establishes connection with the web server, directly or through the
		 * configured proxy.
		 */
		public void connect() throws IOException {
			// retries counts connects since the last response a poll read. The sixth attempt
			// throws ReconnectException, which PollTask passes to listener.onMessage.
			if (++retries > 5) {
				throw new ReconnectException("Reconnection failure: server connection is lost");
			}
			// The old socket is closed before a new one replaces it.
			if (this.socket != null) {
				this.socket.close();
			}
			InetSocketAddress socketAddr = new InetSocketAddress(this.host, this.port);
			Proxy proxy = getProxy();
			// Through an HTTP proxy, the TCP connection goes to the proxy itself and resolvePath
			// turns request paths into absolute URIs.
			if (proxy.type() == Proxy.Type.HTTP) {
				// connect to the HTTP proxy itself and request absolute URIs
				socketAddr = (InetSocketAddress) proxy.address();
				proxy = Proxy.NO_PROXY;
				// proxyPrefix stays set for all later requests on this connection.
				proxyPrefix = "http://" + this.host + ":" + this.port;
			}
			// Only the plain socket receives the proxy. At this point that proxy is either a
			// non-HTTP type or NO_PROXY.
			this.socket = sslContext == null
					? new Socket(proxy)
					: new SslSocket(sslContext.createSSLEngine());
			this.socket.connect(socketAddr);
			// The wrapped streams are cached until close() or the next connect().
			this.in  = wrapSecureInput(this.socketIn = new PushbackInputStream(this.socket.getInputStream()));
			this.out = wrapSecureOutput(this.socket.getOutputStream());
		}
	}

	/** Wraps and adds ability to control existing tunnel connection. */
	private final class WrappedConnection extends Connection {
		/**
		 * Inner TCP connection facade, the one to be wrapped.
		 */
		private RtmpConnection delegate;
		public WrappedConnection(final RtmpConnection delegate) {
			super();
			this.delegate = delegate;
		}
		/**
		 * Retrieves local address of the connection.
		 */
		@Override
		public String getLocalHost() {
			// Each accessor maps to the delegate accessor that SocketConnection maps back, so
			// values pass through unchanged.
			return delegate.getProtocol();
		}
		/**
		 * Retrieves local port to which connection is bound.
		 */
		@Override
		public int getLocalPort() {
			return delegate.getPort();
		}
		/**
		 * Retrieves remote host, a server on the Web/RTMP.
		 */
		@Override
		public String getHost() {
			return delegate.getApp();
		}
		/**
		 * Retrieves remote port to which connection is bound.
		 */
		@Override
		public int getPort() {
			return delegate.getTimeout();
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return delegate.getInputStream();
		}
		@Override
		public OutputStream getOutputStream() throws IOException {
			return delegate.getOutputStream();
		}
		@Override
		public void close() {
			// In this mapping flush() is the close request (see SocketConnection.flush). The
			// delegate is dropped so it cannot be used again.
			delegate.flush(); // close()
			delegate = null;
		}
	}

	/**
	 * Represents HTTP connection wrapper bridge suitable for processing of the
	 * input streams tunneled through HTTP POST requests.
	 */
	private final class RtmptInputStream extends InputStream {
		/** Implementation of the underlying input stream. */
		private InputStream in = null;
		/** Number of bytes left unread in the current message body */
		private int remaining = 0;
		public RtmptInputStream() {
			// nop
		}
		@Override
		public int available() throws IOException {
			final InputStream in = connection.getInputStream();
			final int available  = in.available();
			// With no bytes yet, an idle poll is sent only when no request is outstanding, so at
			// most one waits.
			if (available == 0) {
				if (!pending) {
					sendIdle(); // poll the server for input
				}
				return 0;
			}
			// The connection's current stream: a new connection takes over unread bytes.
			this.in = in;
			// Inside a body, reports at most the rest of that body, so callers never read into the
			// next response's headers.
			if (remaining > 0) {
				return Math.min(remaining, available);
			}
			pending = false; // a response has arrived

			// At the start of a response the headers are parsed. The value returned excludes the
			// poll-interval byte.
			return remaining = readLength(in); // read content length
		}
		@Override
		public int read() throws IOException {
			// available() must have returned a positive count first, because that call sets
			// this.in.
			final int r = this.in.read();
			reportReceived(1);
			remaining--;
			return r;
		}
		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			final int r = this.in.read(b, off, len);
			reportReceived(r);
			remaining -= r;
			return r;
		}
	}

	/**
	 * Sends the written data to the server as RTMPT "send" requests.
	 */
	private final class RtmptOutputStream extends OutputStream {
		/** Holds ciphering stream filter, if encryption is requested. */
		private StreamFilter cipher = null;
		public RtmptOutputStream() {
			// nop
		}
		public void setCipher(final StreamFilter cipher) {
			this.cipher = cipher;
		}
		@Override
		public void write(final int b) throws IOException {
			write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
		}
		/**
		 * @see OutputStream#write(byte[], int, int)
		 */
		@Override
		public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
			if (this.cipher != null) {
				// Encrypts in place, so the caller's buffer holds ciphertext afterwards. Writes are
				// serialized, so the cipher runs in the order of the send requests.
				this.cipher.transform(b, off, b, off, len);
			}
			// Every write becomes its own send request.
			send(b, off, len);
		}
		/**
		 * Sends an idle request once the poll deadline has passed.
		 */
		@Override
		public void flush() throws IOException {
			// flush() only polls; data has already gone out in write().
			final long delta = System.currentTimeMillis() - deadline;
			if (delta < 0) {
				return; // timeout is not expired
			}
			// While a request is outstanding, polling waits until 100 ms past the deadline.
			if (pending && (delta < 100)) {
				return; // wait a bit before sending idle
			}
			sendIdle(); // just poll server
		}
	}

	private final class ReconnectException extends IOException {
		private static final long serialVersionUID = 8001154821035270752L;
		public ReconnectException(String msg) {
			super(msg);
		}
	}

	/** Scheduler instance used to schedule poll connection requests. */
	private ScheduledExecutorService scheduler = null;
	/** Cached scheduler task which is to be cancelled on disconnect. */
	private ScheduledFuture<?> pollFuture = null;
	/** Polling task cached here to be used for connection */
	private PollTask pollTask = null;
	/**
	 * Session identifier received during the connection phase of the session
	 * life-cycle.
	 */
	private String sessionId = null;
	/** Requests sequence */
	private int sequence = 0;
	/** Interval for the next waiting call. */
	private int pollInterval = 100;
	/**
	 * Records time when nearest waiting call is to be put. It is updated on
	 * each request sent.
	 */
	private long deadline = 0;  // send something on first call
	/** Reconnection retries counter */
	private int retries = 0;
	/** Indicates whether server response for existing request pending or not. */
	private boolean pending = false;  // no pending request by default
	/** HTTP connection status flag. */
	private volatile boolean closed = false;  // no close was requested so far
	/** HTTP header cache for send operations. */
	private byte[] httpHeader = null;
	/** Holds an http protocol implementation. */
	private Connection connection = null;
	/** Holds the outbound data stream */
	private RtmptOutputStream output = null;

	/**
	 * Constructs RTMPT session over a direct HTTP(S) connection.
	 */
	public SocketConnection(final ScheduledExecutorService scheduler,
                           final Map<String, Object> params,
                           final SSLContext sslContext, final String host, final int port) {
		super(sslContext == null ? "rtmpt" : "rtmps", params);
		this.connection = new HttpConnection(sslContext, host, port);
		this.scheduler  = scheduler;
		this.output     = new RtmptOutputStream(); // strong reference to output stream
	}

	/**
	 * Constructs RTMPT session over an existing connection.
	 */
	public SocketConnection(final ScheduledExecutorService scheduler,
                           final Map<String, Object> params, final RtmpConnection connection,
                           final TrafficMeterImpl trafficMeter) {
		super("rtmpt", params, trafficMeter);
		this.connection = new WrappedConnection(connection);
		this.scheduler  = scheduler;
		this.output     = new RtmptOutputStream(); // strong reference to output stream
	}

	/**
	 * @see RtmpConnection#getProtocol()
	 */
	public String getProtocol() {
		return this.connection.getLocalHost();
	}

	/**
	 * @see RtmpConnection#getPort()
	 */
	public int getPort() {
		return this.connection.getLocalPort();
	}

	/**
	 * @see RtmpConnection#getApp()
	 */
	public String getApp() {
		return this.connection.getHost();
	}

	/**
	 * @see RtmpConnection#getTimeout()
	 */
	public int getTimeout() {
		return this.connection.getPort();
	}

	/**
	 * Opens the RTMPT session and creates the polling task for the
	 * <code>listener</code>.
	 *
	 * @see RtmpConnection.ConnectionListener
	 */
	public void addListener(final RtmpConnection.ConnectionListener listener) throws IOException {
		// The Host header is built from getApp() and getTimeout(), which return the connection's
		// host and port.
		this.httpHeader = HttpUtil.buildFcsHeader(getApp(), getTimeout(), TunnelUtil.USER_AGENT_FLASH);
		handshake();
		this.pollTask = new PollTask(listener);
	}

	/**
	 * Sets up encryption if requested and starts polling the server.
	 *
	 * @see RtmpConnection#close()
	 */
	public void close() {
		// Polling starts here, and shutdown is requested through flush(). Ciphers are installed
		// before the first poll runs.
		if (getParameters().get("__use_encryption__") != null) {
			pollTask.setCipher((StreamFilter) getParameters().get("__encryption_in__"));
			output.setCipher((StreamFilter) getParameters().get("__encryption_out__"));
		}
		// The first poll runs at once, then repeats every getIoTimeout() milliseconds.
		pollFuture = this.scheduler.scheduleAtFixedRate(this.pollTask, 0, getIoTimeout() // poll_interval
				, TimeUnit.MILLISECONDS);
	}

	/**
	 * @see RtmpConnection#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream with its own remaining count.
		return new RtmptInputStream();
	}

	/**
	 * @see RtmpConnection#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		return this.output;
	}

	/**
	 * Requests the polling task to stop and close the session.
	 */
	public void flush() {
		// Only sets the flag. The next poll run sends the close request and releases the
		// connection.
		this.closed = true; // set HTTP polling routine termination flag
	}

	/**
	 * @return Session ID.
	 */
	private String handshake() throws IOException {
		// The deadline is set before the first request is sent.
		this.deadline = System.currentTimeMillis() + (this.pollInterval = TunnelUtil.getPollInterval(1));
		try {
			final byte[] content = new byte[4096];
			// The ident exchange is optional, and its response body is discarded.
			if (isFcsIdentEnabled()) {
				sendIdent(2);
				readResponse(content, defaultTimeout);
			}
			sendOpen(); // invoke HTTP request to open tunnel
			this.sessionId = readResponse(content, defaultTimeout); // retrieve session ID from body

			// Every request, including open, advances sequence. Resetting it here makes the first
			// idle request use 0.
			this.sequence = 0;
			sendIdle();  // acknowledge a new session
			readResponse(content, defaultTimeout);
			this.pending = false;  // since content for idle has received

			return this.sessionId;
		}
		catch (final IOException e) {
			throw new IOException("Failed to connect to the '" + this.connection.getHost() + ":" + this.connection.getPort() + "'");
		}
	}

	/**
	 * Reads and parses HTTP post a response from the server. Content of the
	 * response is returned as a string.
	 *
	 * @return String contents of the binary sent by the server.
	 */
	private String readResponse(final byte[] content, final long timeout) throws IOException {
		final long mark = System.currentTimeMillis();
		// Checks every 20 ms. Throws if no bytes arrive within timeout.
		while((System.currentTimeMillis()-mark)<timeout){
			final InputStream in = this.connection.getInputStream();
			if (in.available() > 0) {
				final int contentLength = HttpUtil.readContentLength(in, this.readBuffer);
				// The body must fit the content buffer, which is 4096 bytes during the handshake.
				if ((contentLength < 0) || (contentLength > content.length)) {
					throw new IOException("Invalid content length: " + contentLength);
				}
				// The body may come in several segments, so it is read in full.
				new java.io.DataInputStream(in).readFully(content, 0, contentLength);
				this.pending = false;

				return new String(content, 0, contentLength).trim();
			}
			try {
				Thread.sleep(20);
			} catch (final Exception e) {
			}
		}
		throw new IOException("Connection timeout expired!");
	}

	private byte[] readBuffer = new byte[1024];

	private int readLength(final InputStream is) throws IOException {
		final int contentLength = HttpUtil.readContentLength(is, this.readBuffer);
		// An empty body has no poll-interval byte, so nothing more is read.
		if (contentLength <= 0) {
			return 0;
		}
		// the first body byte holds the next poll interval
		this.pollInterval = TunnelUtil.getPollInterval(is.read());
		// For example, Content-Length 11 leaves 10 payload bytes after the interval byte.
		return contentLength-1;
	}

	/**
	 * Sends the FCS ident request.
	 */
	private void sendIdent(final int id) throws IOException {
		sendPath(TunnelUtil.PATH_FCS_IDENT + id);
	}

	/**
	 * Handshake phase in the RTMPT life-cycle.
	 */
	private void sendOpen() throws IOException {
		sendPath("/" + TunnelUtil.CMD_OPEN + "/1"); // send open signal to the server
	}

	/**
	 * Sends input data over open HTTP connection by invoking low level write
	 * operation.
	 */
	private void send(final byte[] data, final int pos, final int len) throws IOException {
		sendWithRetry(TunnelUtil.buildPath(TunnelUtil.CMD_SEND, this.sessionId, this.sequence), data, pos, len);
	}

	/**
	 * Sends idle command to the server.
	 */
	private void sendIdle() throws IOException {
		sendPath(TunnelUtil.buildPath(TunnelUtil.CMD_IDLE, this.sessionId, this.sequence));
	}

	/**
	 * Closes the current HTTP session by sending close command to the server.
	 */
	private void sendClose() throws IOException {
		sendPath(TunnelUtil.buildPath(TunnelUtil.CMD_CLOSE, this.sessionId, this.sequence));
	}

	/**
	 * Sends a request with a single-byte body.
	 */
	private void sendPath(final String path) throws IOException {
		// Control requests carry a one-byte body, which writeRequest does not count as sent
		// traffic.
		sendWithRetry(path, placeholderBody, 0, 1);
	}

	private synchronized void sendWithRetry(final String path, final byte[] content, final int offset, final int length) throws IOException {
		// Retries until the write succeeds, close is requested, or 2000 ms have passed since the
		// first attempt.
		final long mark = System.currentTimeMillis();
		while (true) {
			try {
				// The deadline moves on every attempt, so flush() does not poll right after a
				// request.
				deadline = System.currentTimeMillis() + pollInterval;
				final OutputStream out = this.connection.getOutputStream();
				writeRequest(out, this.connection.resolvePath(path), content, offset, length);

				// sequence advances only after a successful write, so a failed attempt reuses its
				// number.
				++this.sequence;
				this.pending = true;
				break; // write was successful
			} catch (final Exception e) {
				// Once close has been requested, a failed send is dropped without an error.
				if (closed) { // close was requested
					return;
				}

				try {
					Thread.sleep(250);
				} catch (final Exception ignored) {
					// do not stop for sleep interruptions
				}

				// Only HttpConnection reconnects. Its ReconnectException after five attempts
				// leaves this loop.
				if (this.connection instanceof HttpConnection) {
					((HttpConnection) this.connection).connect();
				}
				if ((System.currentTimeMillis()-mark) >= defaultTimeout) {
					throw new IOException("Reconnection timeout is expired");
				}
			}
		}
	}

	private void writeRequest(final OutputStream out, final String path, final byte[] content, final int offset, final int length) throws IOException {
		// The shared 16 KiB buffer is used while 1024 bytes stay free for the header. For example,
		// a 15,000-byte body fits, and a 16,000-byte body allocates 17,024 bytes.
		final byte[] buffer = length < (this.writeBuffer.length-1024)
				? this.writeBuffer
				: new byte[length + 1024];//for header
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(buffer);
		HttpUtil.writeRequest(bout, path, this.httpHeader, length);
		bout.write(content, offset, length);
		bout.flush();
		// Header and body go out in a single write.
		out.write(buffer, 0, bout.getWritten());
		out.flush();
		// headers and single-byte requests are not reported
		if (length > 1) {
			reportSent(length);
		}
	}

	private byte[] writeBuffer = new byte[16*1024];

	/**
	 * Task class for the scheduler to perform polling operations with the server.
	 *
	 * @see ScheduledExecutorService
	 */
	private final class PollTask implements Runnable {
		/** Holds connection listener reference. */
		private final ConnectionListener listener;
		/** Holds ciphering stream filter, if encryption is requested. */
		private StreamFilter cipher = null;
		/**
		 * Instantiates polling task associating it with the connection listener.
		 */
		public PollTask(final ConnectionListener listener) {
			super();
			this.listener = listener;
			listener.onClosed();
		}
		public void setCipher(final StreamFilter cipher) {
			this.cipher = cipher;
		}
		/**
		 * Reads the available responses and passes them to the listener.
		 */
		public void run() {
			try {
				InputStream is = connection.getInputStream(); // get connection
				int available = is.available();
				// When nothing has arrived, the listener still gets an empty input on every tick.
				if (available == 0) {
					this.listener.onInput(null, 0); // empty body
				}
				else {
					// pass the responses one by one
					// A request sent meanwhile may have moved unread bytes to a new connection.
					for (; available > 0; available = (is = connection.getInputStream()).available()) {
						final int len = readLength(is);
						pending = false;  // no response waits anymore
						// Any response resets the reconnect counter.
						retries = 0;  // reset retries upon any message success
						if (len == 0) {
							this.listener.onInput(null, 0); // empty body
						}
						else {
							reportReceived(len);
							// The listener must consume all len bytes before returning; otherwise
							// the next readLength parses leftover body as headers.
							this.listener.onInput(
									new LimitedInputStream(this.cipher == null
											? is
											: new TransformInputStream(is, this.cipher), len), len);
						}
					}
				}

				// Checked after reading, so responses already buffered reach the listener before
				// the close request goes out.
				if (closed) { // close was requested
					if (pollFuture != null) {
						pollFuture.cancel(false); // stop further polling
					}
					sendClose();
					if (connection != null) {
						connection.close(); // disconnect session
					}
					connection = null;
					pollFuture = null;
					scheduler = null;
				}
			}
			catch (ReconnectException e) {
				// A failed reconnect is reported as a message, and polling stays scheduled.
				this.listener.onMessage(e.getMessage());
			}
			catch (final Exception e) {
				// Other errors clear pending, so the next available() sends a fresh idle request.
				pending = false;  // no response waits anymore
			}
		}
	}

}
