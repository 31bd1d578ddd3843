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

    public final int streamId;
    public final int streamIndex;
    public final INetStream stream;
    public final NetConnectionApi.ConnectionListener handler;

    // -----------------------------------------------------------------------
    //
    // Public variables (non-final)
    //
    // -----------------------------------------------------------------------

    public boolean paused = false;

    /**
     * Mutable, like paused and metadata; only the four identifying fields above are final.
     */
    public IVideo video = null;

    /**
     * Starts as an empty map.
     */
    public Map<String, Object> metadata = new HashMap<String, Object>();

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    /**
     * Creates a bundle.
     * 
     * @param streamId
     *            stream id
     * @param streamIndex
     *            stream index
     * @param stream
     *            stream object
     * @param handler
     *            stream handler
     */
    public StreamState(int streamId, int streamIndex, INetStream stream, NetConnectionApi.ConnectionListener handler)
    {
        // Leaves video null.
        this(streamId, streamIndex, stream, handler, null);
    }

    /**
     * Creates a bundle.
     * 
     * @param streamId
     *            stream id
     * @param streamIndex
     *            stream index
     * @param stream
     *            stream object
     * @param handler
     *            stream handler
     * @param video
     *            video object
     */
    public StreamState(int streamId, int streamIndex, INetStream stream, NetConnectionApi.ConnectionListener handler, IVideo video)
    {
        this.streamId = streamId;
        this.streamIndex = streamIndex;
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
        // bufferTime is a double, and the cast drops the fraction, so 2.9 becomes 2.
        int bl = (int) this.stream.bufferTime();

        // Values below 100 are raised to 100, so 2 yields 100 while 250 stays 250.
        if (bl < 100)
        {
            bl = 100;
        }

        return bl;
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
        return "NetStreamInfo [" + this.streamId + "," + this.streamIndex + "," + this.paused + "]";
    }
}
