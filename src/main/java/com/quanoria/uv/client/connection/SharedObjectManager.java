package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared object manager class that holds an ISharedObject object instance.
 * 
 */
public final class SharedObjectManager
{

    // -----------------------------------------------------------------------
    //
    // Private class variables
    //
    // -----------------------------------------------------------------------

    private static final Object NULL_MARKER = new Object();

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private final ISharedObject sharedObject;

    /**
     * With the shared-object constructor these always match that object's name and persistence
     * flag.
     */
    private final String name;
    private final boolean persistent;

    private final NetConnectionApi.ConnectionListener changeListener; // is notified of changes applied from incoming messages
    private final FlushListener flushListener; // is notified when pending local changes are flushed

    /**
     * Stays null until setMethodInvoker is called, and incoming type 6 events are skipped until
     * then; they are also skipped when there is no shared object whose client they call.
     */
    private IMethodInvoker methodInvoker = null;

    /**
     * Taken from the last applied message and stamped on a pending message when that message is
     * first created.
     */
    private int version = 0;

    /**
     * A ConcurrentHashMap rejects null values, so nulls are stored in it as NULL_MARKER.
     */
    private ChangeTrackingMap data = null;

    /**
     * Holds local events that have not been flushed yet; null means there is nothing to send.
     */
    private volatile SharedObjectMessage pendingChanges = null;

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    /**
     * Creates a shared object manager for the specified shared object.
     * 
     * @param sharedObject
     *            the shared object (cannot be <code>null</code>)
     * @param changeListener
     *            property change listener
     * @param flushListener
     *            flushing listener
     */
    public SharedObjectManager(ISharedObject sharedObject, NetConnectionApi.ConnectionListener changeListener, FlushListener flushListener)
    {
        this.sharedObject = sharedObject;
        this.name = sharedObject.getName();
        this.persistent = sharedObject.isPersistent();
        this.changeListener = changeListener;
        this.flushListener = flushListener;

        // Local puts and removes only record events. The backing map changes only when
        // applyChanges handles incoming events.
        this.data = new ChangeTrackingMap(new ConcurrentHashMap<String, Object>(16));
    }

    /**
     * Creates a shared object manager with specified name, persistence flag
     * value and change and flush listeners.
     * 
     * @param name
     *            shared object name
     * @param persistent
     *            persistence flag value
     * @param changeListener
     *            property change listener
     * @param flushListener
     *            flushing listener
     */
    public SharedObjectManager(String name, boolean persistent, NetConnectionApi.ConnectionListener changeListener, FlushListener flushListener)
    {
        this.sharedObject = null;
        this.name = name;
        this.persistent = persistent;
        this.changeListener = changeListener;
        this.flushListener = flushListener;

        this.data = new ChangeTrackingMap(new ConcurrentHashMap<String, Object>(16));
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    /**
     * Sets method invoker instance.
     * 
     * @param methodInvoker
     *            method invoker instance
     */
    public void setMethodInvoker(IMethodInvoker methodInvoker)
    {
        this.methodInvoker = methodInvoker;
    }

    public final String getName()
    {
        return this.name;
    }

    public void connect()
    {
        // The event is only queued; nothing leaves until flush.
        recordChange(new SharedObjectEvent(1));
    }

    /**
     * Records Send event change.
     * 
     * @param method
     *            name of the method to be invoked
     * @param arguments
     *            arguments to be passed to the method
     */
    public void send(String method, Object... arguments)
    {
        recordChange(new SharedObjectEvent(6, method, arguments));
    }

    /**
     * Records a type 2 event and flushes pending changes.
     */
    public void close()
    {
        // The type 2 event must be recorded before flushing so that it goes out in the same
        // message.
        recordChange(new SharedObjectEvent(2));
        flush();
    }

    /**
     * Applies changes contained in message to the underlying shared object.
     * 
     * @param message
     *            shared object message
     * 
     * @return list of applied changes
     */
    public List<ISharedObject.Change> applyChanges(SharedObjectMessage message)
    {
        List<ISharedObject.Change> changes = null;
        Object object = null;
        Object oldValue = null;
        String key = null;

        // The version is set first, so a pending message created afterwards carries the incoming
        // version.
        this.version = message.version;

        // Sized to the event count. Event types without a case add nothing, so the list can end up
        // shorter.
        changes = new ArrayList<ISharedObject.Change>(message.events.size());

        for (SharedObjectEvent event : message.events)
        {
            // Reset for each event so that no value carries over from the previous one.
            object = null;
            oldValue = null;
            key = null;

            switch (event.type)
            {
                // Stores the incoming value and reports the earlier value with it. A null value is
                // stored as NULL_MARKER but reported as null.
                case 4:
                    key = event.name;

                    oldValue = this.data.get(key);

                    object = this.data.putValue(key, event.data);

                    changes.add(new ISharedObject.Change(2, key, oldValue, object));
                    break;

                // Puts back the value remembered from the last local put of this key, which stays
                // remembered for the answers to earlier puts. If nothing was remembered, the key
                // reads as null.
                case 5:
                    key = event.name;

                    oldValue = this.data.get(key);

                    object = this.data.restoreValue(key);

                    changes.add(new ISharedObject.Change(2, key, oldValue, object));
                    break;

                // The event data must be an Object[] or the cast throws ClassCastException. The
                // call targets the shared object's client.
                case 6:
                    if (methodInvoker != null && sharedObject != null)
                    {
                        methodInvoker.invoke(sharedObject.client(), event.name, null, (Object[]) event.data);
                    }
                    break;

                // The event data is reported as both the old and the new value; the map is not
                // touched.
                case 7:
                    key = event.name;

                    object = event.data;

                    changes.add(new ISharedObject.Change(3, key, object, object));
                    break;

                case 8:
                    changes.add(new ISharedObject.Change(1));
                    break;

                // Removes the key and reports the removed value as the old value.
                case 9:
                    key = event.name;

                    object = this.data.removeValue(key);

                    changes.add(new ISharedObject.Change(2, key, object, null));
                    break;

                case 11:
                    changes.add(new ISharedObject.Change(0));
                    break;

                default:
                    break;
            }
        }

        if (changes != null)
        {
            // The listener is called once per message, after all events are handled, even when the
            // list is empty.
            this.changeListener.onSync(changes);
        }

        return changes;
    }

    public Map<String, Object> getData()
    {
        return this.data;
    }

    public int getVersion()
    {
        return this.version;
    }

    /**
     * Hands the pending message to the flush listener at most once.
     */
    public synchronized void flush()
    {
        // if nothing was changed, we have nothing to flush
        if (this.pendingChanges == null)
        {
            return;
        }

        final SharedObjectMessage message = this.pendingChanges;

        // Cleared before the callback, so changes recorded during onFlush start a new message. The
        // lock keeps recordChange from adding to the message while it is taken and handed over.
        this.pendingChanges = null;

        this.flushListener.onFlush(message);
    }

    /**
     * Records synchronization event.
     * 
     * @param event
     *            shared object event
     */
    private synchronized void recordChange(SharedObjectEvent event)
    {
        // Synchronized so that concurrent callers append to a single pending message.
        if (this.pendingChanges == null)
        {
            this.pendingChanges = new SharedObjectMessage(name, version, persistent);
        }

        this.pendingChanges.events.remove(event); // remove an equal earlier event, if any
        // Appended last, so events leave in the order they were last recorded.
        this.pendingChanges.events.add(event);
    }

    // -----------------------------------------------------------------------
    //
    // Inner classes
    //
    // -----------------------------------------------------------------------

    /**
     * Flush listener interface.
     * 
     */
    public interface FlushListener
    {

        // ------------------------------------------------------------------------
        //
        // Public instance methods
        //
        // ------------------------------------------------------------------------

        /**
         * Triggered when pending local changes are flushed.
         * 
         * @param message
         *            shared object message
         */
        void onFlush(SharedObjectMessage message);
    }

    /**
     * This map records change events when entries are put or removed; the
     * backing map is updated when changes are applied.
     * 
     */
    private final class ChangeTrackingMap extends AbstractMap<String, Object>
    {

        // -------------------------------------------------------------------
        //
        // Private class variables
        //
        // -------------------------------------------------------------------

        private static final long serialVersionUID = -8534991009956310484L;

        // -------------------------------------------------------------------
        //
        // Private variables
        //
        // -------------------------------------------------------------------

        private final Map<String, Object> backing;

        /**
         * The value of the last local put of each key, restored by every type 5 event for the key.
         */
        private final Map<String, Object> previousValues;

        // -------------------------------------------------------------------
        //
        // Public constructors
        //
        // -------------------------------------------------------------------

        public ChangeTrackingMap(Map<String, Object> backing)
        {
            // The backing map must accept NULL_MARKER wherever a value is null.
            this.backing = backing;
            this.previousValues = new HashMap<String, Object>(16);
        }

        // -------------------------------------------------------------------
        //
        // Public instance methods
        //
        // -------------------------------------------------------------------

        @Override
        public void clear()
        {
            // Only records a type 10 event for each present key. Entries stay until incoming
            // changes are applied.
            for (Iterator<String> i = this.backing.keySet().iterator(); i.hasNext();)
            {
                String k = i.next();

                this.remove(k);
            }
        }

        /**
         * A view of the backing entries in which NULL_MARKER turns back into null, as in get;
         * values() reads through it.
         */
        @Override
        public Set<Entry<String, Object>> entrySet()
        {
            return new AbstractSet<Entry<String, Object>>()
            {
                @Override
                public Iterator<Entry<String, Object>> iterator()
                {
                    final Iterator<Entry<String, Object>> i = backing.entrySet().iterator();

                    return new Iterator<Entry<String, Object>>()
                    {
                        @Override
                        public boolean hasNext()
                        {
                            return i.hasNext();
                        }

                        @Override
                        public Entry<String, Object> next()
                        {
                            Entry<String, Object> e = i.next();
                            return new SimpleImmutableEntry<String, Object>(e.getKey(), (e.getValue() == NULL_MARKER) ? null : e.getValue());
                        }
                    };
                }

                @Override
                public int size()
                {
                    return backing.size();
                }
            };
        }

        @Override
        public Set<String> keySet()
        {
            return this.backing.keySet();
        }

        @Override
        public boolean containsKey(Object key)
        {
            return this.backing.containsKey(key);
        }

        /**
         * A null value is looked up as NULL_MARKER, matching how putValue stores it.
         */
        @Override
        public boolean containsValue(Object value)
        {
            return this.backing.containsValue((value == null) ? NULL_MARKER : value);
        }

        /**
         * NULL_MARKER turns back into null, so get cannot tell a stored null from a missing key;
         * use containsKey for that.
         */
        @Override
        public Object get(Object key)
        {
            Object value = this.backing.get(key);
            return ((value == NULL_MARKER) ? null : value);
        }

        /**
         * Does not write the backing map. get keeps returning the current value until a type 4 or
         * type 5 event arrives.
         */
        @Override
        public Object put(String key, Object value)
        {
            final Object oldValue = this.backing.get(key);

            rememberPrevious(key, value);

            recordChange(new SharedObjectEvent(3, key, value));

            return ((oldValue == NULL_MARKER) ? null : oldValue);
        }

        /**
         * A key absent from the backing map records nothing and returns null.
         */
        @Override
        public Object remove(Object key)
        {
            Object o = this.backing.get(key);

            if (o == null)
            {
                return null;
            }

            recordChange(new SharedObjectEvent(10, key.toString(), null));

            return ((o == NULL_MARKER) ? null : o);
        }

        @Override
        public int size()
        {
            return this.backing.size();
        }

        /**
         * Returns the value as given, never the stored NULL_MARKER.
         */
        public Object putValue(String key, Object value)
        {
            this.backing.put(key, (value == null) ? NULL_MARKER : value);
            return value;
        }

        public Object restoreValue(String key)
        {
            Object object = previousValue(key);

            this.backing.put(key, (object == null) ? NULL_MARKER : object);

            return object;
        }

        public Object removeValue(String key)
        {
            Object value = this.backing.remove(key);
            return ((value == NULL_MARKER) ? null : value);
        }

        // -------------------------------------------------------------------
        //
        // Private instance methods
        //
        // -------------------------------------------------------------------

        private void rememberPrevious(String key, Object value)
        {
            // HashMap is not thread-safe, so every access goes through this lock.
            synchronized (this.previousValues)
            {
                this.previousValues.put(key, value);
            }
        }

        private Object previousValue(String key)
        {
            synchronized (this.previousValues)
            {
                return this.previousValues.get(key);
            }
        }
    }
}
