/*
 * Chooses the handshake role: a client runs Handshake.performHandshake with the given streams and
 * parameters, while any other caller gets null and must handle an absent packet.
 */
package com.quanoria.uv.handshake;

import com.quanoria.uv.rtmp.chunk.RtmpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class HandshakeSelector {

	public static RtmpPacket negotiate(final boolean isClient, final boolean encrypted,
			final InputStream in, final OutputStream out, final int timeout,
			final Map<String, Object> parameters) throws IOException {

		// only the client side performs the handshake here
		return isClient
				? Handshake.performHandshake(encrypted, in, out, timeout, parameters)
				: null;
	}

	private HandshakeSelector() {
	}

}
