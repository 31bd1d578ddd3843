/*
 * Builds and checks connection configuration maps and keeps the per-connection settings that
 * INetConnection implementations share: client object, object encoding, proxy type, connect URL
 * and listener set. checkConfiguration copies the given map and fills in each key whose value is
 * missing or of the wrong class. Both constructors run the configuration through it, so every
 * connection starts with a fully populated map. addSwfInfo adds swfHash and swfSize computed from
 * a SWF file. Subclasses report events through the protected notify methods, which call each
 * registered listener in turn.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.IoUtils;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.InflaterInputStream;

/**
 * Base implementation of an INetConnection.
 * 
 */
public abstract class NetConnectionBase implements INetConnection
{
    // -----------------------------------------------------------------------
    //
    // Public class methods
    //
    // -----------------------------------------------------------------------

    public static Map<String, Object> createDefaultConfiguration()
    {
        // An empty map makes every key take its default, and checkConfiguration copies it, so the
        // map built here is not the one returned.
        return checkConfiguration(new HashMap<String, Object>(16));
    }

    public static Map<String, Object> checkConfiguration(Map<String, Object> configuration)
    {
        // The entries are copied into a new HashMap, so the caller's map is never modified, and a
        // null argument yields a map that holds only defaults.
        Map<String, Object> map = (configuration == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(configuration);

        // *****************************
        // Common configuration options.
        // *****************************

        // I/O operation timeout.
        putDefault(map, "IOTimeout", Integer.class, 50);

        // Socket receive buffer size in bytes.
        putDefault(map, "rcvBufSize", Integer.class, 256 * 1024);

        // Socket send buffer size in bytes.
        putDefault(map, "sndBufSize", Integer.class, 256 * 1024);

        // Size of the internal stream buffer.
        putDefault(map, "streamBufSize", Integer.class, 512 * 1024);

        // Whether HttpURLConnection is used.
        putDefault(map, "useHttpUrlConnection", Boolean.class, false);

        // ******************************
        // RTMP specific configuration options.
        // ******************************

        // Whether absolute media stream timestamps are used.
        putDefault(map, "enableMediaStreamAbsoluteTimestamp", Boolean.class, false);

        // Whether FCS identification is enabled for RTMPT.
        putDefault(map, "enableRtmptFcsIdent", Boolean.class, false);

        // Whether acknowledgement events are notified.
        putDefault(map, "enableAcknowledgementEventNotification", Boolean.class, false);

        // Handshake timeout.
        putDefault(map, "handshakeTimeout", Integer.class, 30);

        // Inactivity timeout.
        putDefault(map, "inactivityTimeout", Integer.class, -1);

        // Maximal size of an RTMP packet in bytes.
        putDefault(map, "maxRtmpPacketSize", Integer.class, 0x200000);

        // Maximal upload bandwidth.
        putDefault(map, "maxUploadBandwidth", Integer.class, -1);

        // Whether the timestamp of the first media frame is set to zero.
        putDefault(map, "setFirstMediaFrameRtimeToZero", Boolean.class, true);

        // Window acknowledgement size in bytes.
        putDefault(map, "windowAcknowledgementSize", Integer.class, 128 * 1024);

        // ***************************************************
        // Connect command properties.
        // ***************************************************

        putDefault(map, "fpad", Boolean.class, false);

        // The connect command strings default to empty; as with every putDefault key, a value of
        // another class is replaced by the default.
        putDefault(map, "pageUrl", String.class, "");

        putDefault(map, "swfUrl", String.class, "");

        putDefault(map, "flashVer", String.class, "WIN 10,1,53,64");

        putDefault(map, "videoCodecs", Integer.class, 0xfc);

        putDefault(map, "audioCodecs", Integer.class, 0xc77);

        putDefault(map, "videoFunction", Integer.class, 1);

        // Four bit flags ORed together, giving 15.
        putDefault(map, "capabilities", Integer.class, 0x00000001 | 0x00000002 | 0x00000004 | 0x00000008);

        // ***********************
        // Advanced configuration.
        // ***********************

        // Remote and local procedure call implementation.
        Object object = map.get("methodInvoker");
        // Any value that does not implement IMethodInvoker is replaced by a new MethodInvoker;
        // unlike putDefault, this check accepts every implementing class, not just one exact
        // class.
        if ((object == null) || !(object instanceof IMethodInvoker))
        {
            map.put("methodInvoker", new MethodInvoker());
        }

        // AMF object creator.
        object = map.get("objectCreator");
        if ((object == null) || !(object instanceof IObjectCreator))
        {
            map.put("objectCreator", new ObjectCreator());
        }

        // Logger.
        object = map.get("logger");
        // The fallback logger is created at WARN level.
        if ((object == null) || !(object instanceof ILogger))
        {
            map.put("logger", Loggers.createSoLogger(ILogger.WARN, "Logger"));
        }

        return map;
    }

    /**
     * Hashes a SWF file with the SWF verification digest and stores the digest under swfHash and
     * the size from the header under swfSize. The first 8 bytes are read as the header; the body
     * after them is inflated only when the header marks it as compressed. If opening, reading or
     * hashing throws, the exception is rethrown after the stream is closed and the configuration
     * is left unchanged.
     */
    protected static void addSwfInfo(Map<String, Object> configuration, File swfFile) throws Exception
    {
        InputStream in = null;
        // These stay -1 and null until the file has been read, and they are stored only if the try
        // block completes.
        int size = -1;
        byte[] hash = null;

        try
        {
            in = new FileInputStream(swfFile);

            byte[] headerBuffer = new byte[8];
            in.read(headerBuffer);

            // The size field starts at offset 4 of the header; it is always taken from the raw
            // header, because the inflater is attached only after it.
            size = IoUtils.readInt(new ByteArrayInputStream(headerBuffer, 4), false);

            com.quanoria.crypto.digest.Digest hmacSha256 = com.quanoria.uv.rtmp.handshake.crypto.Digests.createDigest(com.quanoria.uv.rtmp.handshake.crypto.Digests.SWF_VERIFICATION);
            // the hash covers the header with the uncompressed signature byte 'F'
            hmacSha256.update((byte) 70);
            hmacSha256.update(headerBuffer, 1, headerBuffer.length - 1);

            // 'C' signature: the body is zlib compressed
            if (headerBuffer[0] == 67)
            {
                in = new InflaterInputStream(in);
            }

            byte[] buffer = new byte[8192];

            int n = -1;
            // Reading stops when available() reports 0 or read returns -1, and each chunk of up to
            // 8192 bytes goes into the digest.
            while (in.available() > 0)
            {
                n = in.read(buffer);
                if (n < 0)
                {
                    break;
                }
                hmacSha256.update(buffer, 0, n);
            }

            hash = hmacSha256.digest();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // After wrapping, in refers to the InflaterInputStream, and closing it also closes the
            // file stream; a failure while closing is ignored so that it cannot replace the result
            // or the exception already thrown.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        // Reached only after hashing succeeds: swfHash holds the raw digest bytes and swfSize an
        // Integer.
        configuration.put("swfHash", hash);
        configuration.put("swfSize", size);
    }

    // -----------------------------------------------------------------------
    //
    // Private class methods
    //
    // -----------------------------------------------------------------------

    private static void putDefault(Map<String, Object> configuration, String key, Class typeToCheck, Object defaultValue)
    {
        Object object = configuration.get(key);
        // Only an exact class match keeps a value: for an Integer key, a Long 50L or a String "50"
        // is replaced by the default, and so is null.
        if ((object == null) || !object.getClass().equals(typeToCheck))
        {
            configuration.put(key, defaultValue);
        }
    }

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private Object clientObject = this;
    /**
     * Starts at the shared default encoding; objectEncoding(null) later sets AMF0 instead of going
     * back to this default.
     */
    private ObjectEncoding encoding = NetConnectionBase.defaultObjectEncoding;
    /**
     * Holds one of the four values that proxyType(String) accepts.
     */
    private String proxy = "none";

    private String connectUrl = "";
    private Map<String, Object> configuration = null;

    /**
     * CopyOnWriteArraySet ignores a second add of the same listener, and each notify loop iterates
     * over a snapshot, so a listener may add or remove listeners while it is being called without
     * disturbing the loop.
     */
    private Collection<INetConnection.IListener> listeners = new CopyOnWriteArraySet<INetConnection.IListener>();

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    public NetConnectionBase(Map<String, Object> configuration)
    {
        // The checked copy is kept, so configuration() returns this map and not the caller's.
        this.configuration = checkConfiguration(configuration);
    }

    public NetConnectionBase()
    {
        this(createDefaultConfiguration());
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public final Map<String, Object> configuration()
    {
        // Returns the live map, so changes made by a caller are seen by the connection.
        return this.configuration;
    }

    public void connect(String url, Object... arguments)
    {
        // Only records the URL for uri(); the arguments are ignored here and nothing here opens a
        // connection.
        this.connectUrl = url;
    }

    public void client(Object object)
    {
        // Null restores the connection itself as the client object, so client() never returns
        // null.
        this.clientObject = (object == null) ? this : object;
    }

    public Object client()
    {
        return this.clientObject;
    }

    public ObjectEncoding objectEncoding()
    {
        return this.encoding;
    }

    public void objectEncoding(ObjectEncoding objectEncoding)
    {
        this.encoding = (objectEncoding == null) ? ObjectEncoding.AMF0 : objectEncoding;
    }

    public String proxyType()
    {
        return this.proxy;
    }

    public void proxyType(String proxyType)
    {
        // Matching is exact and case sensitive, so "http" or null is rejected with
        // IllegalArgumentException and the current proxy type is kept.
        String[] values = { "none", "HTTP", "CONNECT", "best" };
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(proxyType))
            {
                this.proxy = proxyType;
                return;
            }
        }

        throw new IllegalArgumentException("Proxy type '" + proxyType + "' is not supported!");
    }

    public String uri()
    {
        // The URL given to connect is reported only while connected() is true; otherwise the
        // result is null.
        return this.connected() ? this.connectUrl : null;
    }

    public void addEventListener(IListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeEventListener(IListener listener)
    {
        this.listeners.remove(listener);
    }

    // ------------------------------------------------------------------------
    //
    // Protected methods
    //
    // -----------------------------------------------------------------------

    protected final void notifyAsyncError(String errorMessage, Exception exception)
    {
        // Listeners are called in registration order on the calling thread; an exception thrown by
        // one propagates, and the remaining listeners are not called.
        for (INetConnection.IListener l : this.listeners)
        {
            l.onAsyncError(this, errorMessage, exception);
        }
    }

    protected final void notifyIOError(String errorMessage)
    {
        for (INetConnection.IListener l : this.listeners)
        {
            l.onIOError(this, errorMessage);
        }
    }

    protected final void notifyNetStatus(Map<String, Object> info)
    {
        for (INetConnection.IListener l : this.listeners)
        {
            l.onNetStatus(this, info);
        }
    }

    protected final void notifySecurityError(String errorMessage)
    {
        for (INetConnection.IListener l : this.listeners)
        {
            l.onSecurityError(this, errorMessage);
        }
    }

}
