/*
 * Holds the local side of a shared object: a fixed name and persistence flag, a settable client
 * object, fps and encoding, a property map and a listener set. setProperty and clear change the
 * map directly and notify no one. Subclasses report events through the protected notify methods,
 * which call each registered listener in registration order.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.ISharedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base implementation of ISharedObject.
 * 
 */
public abstract class SharedObjectBase implements ISharedObject
{

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private final String name;
    private final boolean persistent;

    private Object clientObject = this;
    /**
     * Starts at 10; fps(int) stores any value, including zero or a negative one.
     */
    private int fps = 10;
    private ObjectEncoding encoding = ObjectEncoding.AMF0;
    /**
     * A plain HashMap, which data() returns live to callers.
     */
    private Map<String, Object> data = new HashMap<String, Object>(16);
    private Collection<ISharedObject.IListener> listeners = new CopyOnWriteArraySet<ISharedObject.IListener>();

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    public SharedObjectBase(String name, boolean persistent)
    {
        this.name = name;
        this.persistent = persistent;
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public final String getName()
    {
        return this.name;
    }

    public boolean isPersistent()
    {
        return this.persistent;
    }

    public void client(Object object)
    {
        // Null restores the shared object itself as the client, so client() never returns null.
        this.clientObject = (object == null) ? this : object;
    }

    public Object client()
    {
        return this.clientObject;
    }

    public void fps(int fps)
    {
        this.fps = fps;
    }

    public int fps()
    {
        return this.fps;
    }

    public ObjectEncoding objectEncoding()
    {
        return this.encoding;
    }

    public void objectEncoding(ObjectEncoding objectEncoding)
    {
        // The value is stored as given, so null is kept, whereas NetConnectionBase falls back to
        // AMF0.
        this.encoding = objectEncoding;
    }

    public void clear()
    {
        // Goes through data(), so a subclass that overrides data() has its own map cleared
        // instead.
        this.data().clear();
    }

    public Map<String, Object> data()
    {
        return this.data;
    }

    public void setProperty(String name, Object value)
    {
        // Writes straight into the map, so no listener is notified of the change.
        this.data.put(name, value);
    }

    public void addEventListener(IListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeEventListener(IListener listener)
    {
        this.listeners.remove(listener);
    }

    // -----------------------------------------------------------------------
    //
    // Protected instance methods
    //
    // -----------------------------------------------------------------------

    protected final void notifyAsyncError(String errorMessage, Exception error)
    {
        for (IListener l : this.listeners)
        {
            l.onAsyncError(this, errorMessage, error);
        }
    }

    protected final void notifyNetStatus(Map<String, Object> info)
    {
        for (IListener l : this.listeners)
        {
            l.onNetStatus(this, info);
        }
    }

    /**
     * Every listener receives the same list instance.
     */
    protected final void notifySync(List<Change> changes)
    {
        for (IListener l : this.listeners)
        {
            l.onSync(this, changes);
        }
    }
}
