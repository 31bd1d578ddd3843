package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.IVideo;

import java.util.HashMap;
import java.util.Map;

/**
 * Media stream bundle class that represents some info about a media stream.
 * 
 */
public final class StreamState
{

    // -----------------------------------------------------------------------
    //
    // Public variables (final)
    //
    // -----------------------------------------------------------------------

    public final int channelId;
    public final int streamId;
    public final INetStream stream;
    public final NetConnectionApi.ConnectionListener handler;

    // -----------------------------------------------------------------------
    //
    // Public variables (non-final)
    //
    // -----------------------------------------------------------------------

    public boolean publishing = false;

    /**
     * Mutable, like publishing and info; only the four identifying fields above are final.
     */
    public IVideo video = null;

    /**
     * Starts as an empty map.
     */
    public Map<String, Object> info = new HashMap<String, Object>();

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    /**
     * Creates a bundle.
     * 
     * @param channelId
     *            local stream index
     * @param streamId
     *            stream id given by the server
     * @param stream
     *            stream object
     * @param handler
     *            stream handler
     */
    public StreamState(int channelId, int streamId, INetStream stream, NetConnectionApi.ConnectionListener handler)
    {
        // Leaves video null.
        this(channelId, streamId, stream, handler, null);
    }

    /**
     * Creates a bundle.
     * 
     * @param channelId
     *            local stream index
     * @param streamId
     *            stream id given by the server
     * @param stream
     *            stream object
     * @param handler
     *            stream handler
     * @param video
     *            video object
     */
    public StreamState(int channelId, int streamId, INetStream stream, NetConnectionApi.ConnectionListener handler, IVideo video)
    {
        this.channelId = channelId;
        this.streamId = streamId;
        this.stream = stream;
        this.handler = handler;

        this.video = video;
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public int getBufferLength()
    {
        // bufferTime is in seconds and the buffer length is sent in milliseconds, so 2.9 becomes
        // 2900.
        int bufferLength = (int) (this.stream.bufferTime() * 1000);

        // Values below 100 are raised to 100, so 0.05 s yields 100 while 0.25 s stays 250.
        if (bufferLength < 100)
        {
            bufferLength = 100;
        }

        return bufferLength;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity equality stays consistent with a hashCode taken from the stream. A null stream
        // makes hashCode throw.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return this.stream.hashCode();
    }

    @Override
    public String toString()
    {
        return "NetStreamInfo [" + this.channelId + "," + this.streamId + "," + this.publishing + "]";
    }
}
