/*
 * Keeps the state that stream implementations share: client object, object encoding, buffer time,
 * a listener set and the StreamState assigned from within this package. Subclasses report events
 * through the protected notify methods, which call each registered listener in registration order.
 * close removes every listener, so events notified after it reach no one.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.INetStream;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base implementation of INetStream.
 * 
 */
public abstract class NetStreamBase implements INetStream
{

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private Object client = this;
    /**
     * Fixed at AMF0, because this class has no setter for it.
     */
    private ObjectEncoding encoding = ObjectEncoding.AMF0;
    private Collection<IListener> listeners = new CopyOnWriteArraySet<IListener>();

    /**
     * Null until setStreamState is called, so getStreamState may return null.
     */
    private StreamState streamState = null;

    /**
     * Kept in seconds with no range check; StreamState.getBufferLength converts it to milliseconds
     * and raises anything below 100 to 100.
     */
    private double bufferTimeSeconds = 0;

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public void client(Object object)
    {
        // Null restores the stream itself as the client, so client() never returns null.
        this.client = (object == null) ? this : object;
    }

    public Object client()
    {
        return this.client;
    }

    public ObjectEncoding objectEncoding()
    {
        return this.encoding;
    }

    public double bufferTime()
    {
        return this.bufferTimeSeconds;
    }

    public void bufferTime(double seconds)
    {
        this.bufferTimeSeconds = seconds;
    }

    public void close()
    {
        // Only the listener set is cleared; the client, buffer time and stream state are kept.
        this.listeners.clear();
    }

    public void addEventListener(IListener listener)
    {
        // A listener that is already registered is not added a second time.
        this.listeners.add(listener);
    }

    public void removeEventListener(IListener listener)
    {
        this.listeners.remove(listener);
    }

    // -----------------------------------------------------------------------
    //
    // Package instance methods
    //
    // -----------------------------------------------------------------------

    final StreamState getStreamState()
    {
        return this.streamState;
    }

    /**
     * This setter is package private, so only classes in this package can assign or replace the
     * state.
     */
    void setStreamState(StreamState streamState)
    {
        this.streamState = streamState;
    }

    // -----------------------------------------------------------------------
    //
    // Protected instance methods
    //
    // -----------------------------------------------------------------------

    protected final void notifyAsyncError(String errorMessage, Exception exception)
    {
        // An exception thrown by a listener propagates, and the listeners after it are not called.
        for (IListener l : this.listeners)
        {
            l.onAsyncError(this, errorMessage, exception);
        }
    }

    protected final void notifyCuePoint(Map<String, Object> data)
    {
        for (IListener l : this.listeners)
        {
            l.onCuePoint(this, data);
        }
    }

    protected final void notifyIOError(String errorMessage)
    {
        for (IListener l : this.listeners)
        {
            l.onIOError(this, errorMessage);
        }
    }

    protected final void notifyMetaData(Map<String, Object> info)
    {
        for (IListener l : this.listeners)
        {
            l.onMetaData(this, info);
        }
    }

    protected final void notifyNetStatus(Map<String, Object> info)
    {
        for (IListener l : this.listeners)
        {
            l.onNetStatus(this, info);
        }
    }

    protected final void notifyPlayStatus(Map<String, Object> info)
    {
        for (IListener l : this.listeners)
        {
            l.onPlayStatus(this, info);
        }
    }

}
