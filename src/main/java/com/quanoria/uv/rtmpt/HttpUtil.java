package com.quanoria.uv.rtmpt;

import com.quanoria.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This utility class provides methods widely used by RTMPT connections.
 */
public final class HttpUtil {

	/**
	 * Builds and constructs HTTP header with the specified user agent.
	 */
	public static byte[] buildFcsHeader(final String host, final int port,
			final String userAgent) {
		return buildHttpHeader(host, port, TunnelUtil.CONTENT_TYPE_FCS, userAgent);
	}

	/**
	 * Builds and constructs HTTP header with the specified user agent.
	 */
	public static byte[] buildHttpHeader(final String host, final int port,
			final String contentType, final String userAgent) {
		final StringBuffer sb = new StringBuffer(256);
		sb.append(TunnelUtil.HEADER_CONTENT_TYPE).append(": ").append(contentType).append(
				"\r\n");
		sb.append(TunnelUtil.HEADER_USER_AGENT).append(": ").append(userAgent).append("\r\n");
		// Written as host:port. SocketConnection passes its host and port here.
		sb.append(TunnelUtil.HEADER_HOST).append(": ").append(host).append(":").append(port).append("\r\n");
		sb.append(TunnelUtil.HEADER_CONNECTION).append(": ").append(TunnelUtil.VALUE_KEEP_ALIVE).append("\r\n");
		sb.append(TunnelUtil.HEADER_CACHE_CONTROL).append(": ").append(TunnelUtil.VALUE_NO_CACHE).append("\r\n");
		// Ends without a value. writeRequest appends the number, so this header must stay last.
		sb.append(TunnelUtil.HEADER_CONTENT_LENGTH).append(": ");
		return sb.toString().getBytes();
	}

	/**
	 * Writes the http request to the OutputStream.
	 */
	public static void writeRequest(final OutputStream out, final String path, final byte[] header, final int contentLength) throws IOException {
		out.write(TunnelUtil.METHOD_POST_BYTES);
		out.write(TunnelUtil.SPACE);
		out.write(path.getBytes());
		out.write(TunnelUtil.SPACE);
		out.write(TunnelUtil.HTTP_VERSION_BYTES);
		out.write(TunnelUtil.SEPARATOR_BYTES);
		out.write(header);
		// The content length follows the cached header directly.
		out.write((""+contentLength).getBytes());
		out.write(TunnelUtil.SEPARATOR_BYTES);
		// One separator ends the Content-Length line and the next ends the header block.
		out.write(TunnelUtil.SEPARATOR_BYTES);
	}

	/**
	 * Reads the HTTP response headers and returns the Content-Length value.
	 */
	public static int readContentLength(final InputStream in, final byte[] readBuffer) throws IOException {
		// The status line is read and discarded.
		IoUtils.readLine(in, readBuffer); // skip http status
		int contentLength = 0;
		// Headers end at the first line that readLine reports as empty.
		for(int lineLength; (lineLength = IoUtils.readLine(in, readBuffer)) > 0; ) {
			// Only characters 0, 8 and 9 are checked against 'C', 'L' and 'e', as in
			// Content-Length; header names may come in either case.
			if (((readBuffer[0] | 0x20) == 'c') && ((readBuffer[8] | 0x20) == 'l') && ((readBuffer[9] | 0x20) == 'e')) {
				// Scanning starts past the name and colon and keeps only digits. For example,
				// "Content-Length: 42" gives 42.
				for (int i = TunnelUtil.HEADER_CONTENT_LENGTH.length(); ++i < lineLength;) {
					final int digit = readBuffer[i] - '0';
					if ((digit >= 0) && (digit <= 9)) {
						contentLength = (contentLength * 10) + digit;
					}
				}
			}
		}
		return contentLength;
	}

	private HttpUtil() {
	}

}
