/*
 * Picks and builds a connection class from the URL scheme, writing transport flags into the
 * caller's parameter map before constructing the connection. Every branch sets 'useTunneling', and
 * the rtmpe and rtmpte branches also set '__use_encryption__', so the map is changed in place and
 * must be mutable. Schemes that are not recognised, including null, fall through to the plain rtmp
 * branch. Options are read by three helpers that treat wrongly typed values like missing ones and
 * apply their defaults.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.rtmpt.SecureConnection;
import com.quanoria.uv.rtmpt.SocketConnection;
import com.quanoria.uv.rtmpt.TunnelConnection;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

/**
 * Default connection factory.
 */
public final class DefaultConnectionFactory implements ConnectionFactory {
    private final ScheduledExecutorService executor;

    /**
     * Constructor.
     * 
     * @param executor
     *            executor service for scheduled tasks execution
     */
    public DefaultConnectionFactory(final ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public RtmpConnection createConnection(final String protocol, final String host, final int port, final Map<String, Object> parameters) {
        // rtmpt tunnels. The 'useHttpUrlConnection' option picks a TunnelConnection; otherwise a
        // SocketConnection with no SSL context is built.
        if ("rtmpt".equalsIgnoreCase(protocol)) {
            parameters.put("useTunneling", true);
            return this.useHttpUrlConnection(parameters)
                                                        ? new TunnelConnection(this.executor, parameters, false, host, port)
                                                        : new SocketConnection(this.executor, parameters, null, host, port);
        }
        else if ("rtmps".equalsIgnoreCase(protocol)) {
            // rtmps needs an SSLContext under 'rtmpsSSLContext'. A missing entry and an entry of
            // another type both end in the exception below.
            final SSLContext sslContext = this.getRtmpsSslContext(parameters);
            if (sslContext == null) {
                throw new IllegalArgumentException("Parameter 'rtmpsSSLContext' is null");
            }
            // By default, when the option is absent or not a Boolean, rtmps runs without tunneling
            // over an SSL engine made from the context. Setting 'rtmpsBasedOnRtmp' to false
            // switches to a tunneled SocketConnection that is given the context itself.
            parameters.put("useTunneling", !this.isRtmpsBasedOnRtmp(parameters));
            if (this.isRtmpsBasedOnRtmp(parameters)) {
                return new SecureConnection(this.executor, parameters, sslContext.createSSLEngine(), host, port);
            }
            return new SocketConnection(this.executor, parameters, sslContext, host, port);
        }
        else if ("rtmpe".equalsIgnoreCase(protocol)) {
            // rtmpe turns the encryption flag on without tunneling and uses the SecureConnection
            // constructor that takes no SSL engine.
            parameters.put("__use_encryption__", true);
            parameters.put("useTunneling", false);
            return new SecureConnection(this.executor, parameters, host, port);
        }
        else if ("rtmpte".equalsIgnoreCase(protocol)) {
            // rtmpte combines the encryption flag with the same tunnel-or-socket choice as rtmpt.
            parameters.put("__use_encryption__", true);
            parameters.put("useTunneling", true);
            return this.useHttpUrlConnection(parameters)
                                                        ? new TunnelConnection(this.executor, parameters, false, host, port)
                                                        : new SocketConnection(this.executor, parameters, null, host, port);
        }
        else /* rtmp */{
            // Default for plain rtmp and for any scheme not matched above.
            parameters.put("useTunneling", false);
            return new SecureConnection(this.executor, parameters, host, port);
        }
    }

    // -------------------------------------------------------------------------

    private boolean useHttpUrlConnection(final Map<String, Object> parameters) {
        // Only a Boolean true enables this option; absent or non-Boolean values give false.
        final Object o = parameters.get("useHttpUrlConnection");
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return false;
    }

    private boolean isRtmpsBasedOnRtmp(final Map<String, Object> parameters) {
        // Defaults to true both when missing and when not a Boolean; for example, the string
        // "false" still yields true.
        final Object o = parameters.get("rtmpsBasedOnRtmp");
        if (o == null) {
            return true;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return true;
    }

    private SSLContext getRtmpsSslContext(final Map<String, Object> parameters) {
        // Returns null for a missing or wrongly typed value, which the rtmps branch turns into an
        // IllegalArgumentException.
        final Object o = parameters.get("rtmpsSSLContext");
        if (o == null) {
            return null;
        }
        if (o instanceof SSLContext) {
            return (SSLContext) o;
        }
        return null;
    }
}
