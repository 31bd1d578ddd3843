package com.quanoria.uv.client;

import com.quanoria.uv.ObjectEncoding;

import java.util.List;
import java.util.Map;

/**
 * Remote shared object API.
 */
public interface ISharedObject {

    /**
     * The name this shared object was created with.
     */
    public String getName();

    public boolean isPersistent();

    public void client(final Object client);

    public Object client();

    public void fps(final int fps);

    public int fps();

    public ObjectEncoding objectEncoding();

    public void objectEncoding(final ObjectEncoding objectEncoding);

    public Map<String, Object> data();

    public void setProperty(final String name, final Object value);

    public void clear();

    public void addEventListener(final IListener listener);

    public void removeEventListener(final IListener listener);

    public void connect(final INetConnection connection);

    public void close();

    public void send(final String handler, final Object... arguments);

    /**
     * Error, status and sync callbacks. source is the shared object that raised the event.
     */
    public static interface IListener {

        /**
         * cause may be null: SharedObject reports a plain error with no exception.
         */
        void onAsyncError(final ISharedObject source, final String info, final Exception cause);

        void onNetStatus(final ISharedObject source, final Map<String, Object> info);

        /**
         * changes holds the entries of one sync, in the order they were received.
         */
        void onSync(final ISharedObject source, final List<Change> changes);

    }

    /**
     * One change of a sync. code: 0 connected, 1 cleared, 2 value changed (name, oldValue,
     * newValue), 3 status (name, and the data as both values).
     */
    public static final class Change {

        public final int code;

        public final String name;

        public final Object oldValue;

        public final Object newValue;

        /**
         * Fields are final, but oldValue and newValue are stored as given, not copied.
         */
        public Change(final int code, final String name, final Object oldValue, final Object newValue) {
            this.code = code;
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        /**
         * For codes that carry no name or values, such as 0 and 1; the other fields stay null.
         */
        public Change(final int code) {
            this(code, null, null, null);
        }

    }

}
