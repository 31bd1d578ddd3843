/*
 * Shared base for the RTMP connection classes that keeps a scheme, a parameter map and a traffic
 * meter, and reads typed settings out of the map with fallbacks when a key is missing or holds the
 * wrong type. Subclasses report byte counts and wrap their socket or HTTP streams through the
 * meter. They use isClosedByPeer to probe a socket for closure without losing a byte of data.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.uv.rtmp.RtmpConnection;
import com.quanoria.uv.traffic.Transport;
import com.quanoria.uv.traffic.impl.TrafficMeterImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>BaseTransport</code> class.
 */
public abstract class BaseTransport implements RtmpConnection {
    /**
     * One zero byte, sent as the body of tunnel requests that carry no data.
     */
    protected static final byte[] placeholderBody = { 0 };
    protected static final long defaultTimeout = 2000/* ms */;

    private final String scheme;
    private final Map<String, Object> parameters;
    private TrafficMeterImpl trafficMeter = null;

    /**
     * Constructor.
     */
    public BaseTransport() {
        this("rtmp", null);
    }

    /**
     * Constructor.
     * 
     * @param scheme     scheme
     * @param parameters parameters
     */
    public BaseTransport(final String scheme, final Map<String, Object> parameters) {
        this(scheme, parameters, new TrafficMeterImpl());
    }

    /**
     * Constructor.
     * 
     * @param scheme  scheme
     * @param params params
     * @param trafficMeter traffic meter
     */
    public BaseTransport(final String scheme, final Map<String, Object> params, final TrafficMeterImpl trafficMeter) {
        this.scheme = scheme;
        // A null map is replaced by an empty one, so getParameters and the lookups below never see
        // null. A given map is stored as passed, so later changes by its owner are seen here.
        this.parameters = params == null ? new HashMap<String, Object>(4) : params;
        this.trafficMeter = trafficMeter;
    }

    /**
     * Get scheme.
     */
    public final String getHost() {
        return this.scheme;
    }

    /**
     * Get traffic meter.
     */
    public final Transport getTransport() {
        return this.trafficMeter;
    }

    public final Map<String, Object> getParameters() {
        return this.parameters;
    }

    @Override
    public String toString() {
        return getHost() + "://" + getApp() + ":" + getTimeout();
    }

    protected final void reportReceived(int count) {
        this.trafficMeter.recordInboundCount(count);
    }

    protected final void reportSent(int count) {
        this.trafficMeter.recordOutboundCount(count);
    }

    protected final InputStream wrapInputStream(InputStream is) {
        return this.trafficMeter.new DualMeteredInputStream(is);
    }

    protected final OutputStream wrapOutputStream(OutputStream os) {
        return this.trafficMeter.new DualMeteredOutputStream(os);
    }

    protected final InputStream wrapSecureInput(InputStream is) {
        return this.trafficMeter.new MeteredInputStream(is);
    }

    protected final OutputStream wrapSecureOutput(OutputStream os) {
        return this.trafficMeter.new MeteredOutputStream(os);
    }

    protected final int getIoTimeout() {
        try {
            // A missing key yields null, whose unboxing throws, and a value that is not an Integer
            // throws on the cast; both fall back to 50 ms.
            return (Integer) getParameters().get("IOTimeout");
        } catch (Exception ignored) {
            return 50;
        }
    }

    protected final Proxy getProxy() {
        final Object p = getParameters().get("proxy");

        // No value, or any value that is not a Proxy, means a direct connection.
        return p == null || !(p instanceof Proxy) ? Proxy.NO_PROXY : (Proxy) p;
    }

    protected final boolean isFcsIdentEnabled() {
        final Object v = getParameters().get("enableRtmptFcsIdent");

        // Only a Boolean true turns the ident request on; the string "true" or any other type
        // counts as false.
        return v == null || !(v instanceof Boolean) ? false : (Boolean) v;
    }

    /**
     * A short read when nothing is waiting: end of stream or a failure means the peer has closed,
     * a byte read is put back.
     */
    protected static boolean isClosedByPeer(final Socket socket, final PushbackInputStream in) {
        try {
            // Bytes already buffered prove the connection is open, so no probe read is made.
            if (in.available() > 0) {
                return false;
            }
            // A 1 ms read timeout turns the blocking read into a brief probe.
            socket.setSoTimeout(1);
            final int b = in.read();
            if (b < 0) {
                return true;
            }
            // The probe byte is pushed back so the next read of this stream still gets it.
            in.unread(b);
        } catch (SocketTimeoutException quiet) {
            // open and quiet
        } catch (Exception closed) {
            return true;
        } finally {
            try {
                // Timeout 0 means no limit, so later reads block again until data or end of
                // stream.
                socket.setSoTimeout(0);
            } catch (Exception ignored) {}
        }
        return false;
    }

}
