package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.INetConnection;

import java.util.List;
import java.util.Map;

/**
 * Remote shared object: connected on a NetConnection, its data is kept in sync with the server's.
 */
public class SharedObject extends SharedObjectBase
{

    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------

    private final Handler handler = new Handler();

    /**
     * Null while not connected.
     */
    private NetConnectionApi connection = null;

    // -----------------------------------------------------------------------
    //
    // Public constructors
    //
    // -----------------------------------------------------------------------

    public SharedObject(String name, boolean persistent)
    {
        super(name, persistent);
    }

    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    public void connect(INetConnection connection)
    {
        // Any INetConnection other than NetConnection fails here with ClassCastException.
        this.connection = ((NetConnection) connection).getClientConnection();
        this.connection.connectSharedObject(connection, this, null, this.handler);
    }

    public void close()
    {
        if (this.connection != null)
        {
            this.connection.closeSharedObject(this);
            // Cleared, so data and setProperty fall back to the local store and a second close
            // does nothing.
            this.connection = null;
        }
    }

    /**
     * Runs handler on the client object of every connected copy of this shared object.
     */
    public void send(String handler, Object... arguments)
    {
        // Needs a connection: before connect or after close, connection is null.
        this.connection.sendToSharedObject(this, handler, arguments);
    }

    /**
     * While connected, the server's data; changes made here reach it as requests, and show once
     * the server confirms them.
     */
    @Override
    public Map<String, Object> data()
    {
        return (this.connection != null) ? this.connection.getSharedObjectData(this) : super.data();
    }

    @Override
    public void setProperty(String name, Object value)
    {
        if (this.connection != null)
        {
            // Only a request to the server; data() shows the value once the server has confirmed
            // it.
            this.connection.setSharedObjectProperty(this, name, value);
        }
        else
        {
            // While not connected the value is kept only in the local store.
            super.setProperty(name, value);
        }
    }

    /**
     * The version of the data last received from the server.
     */
    public int getVersion()
    {
        // 0 while not connected.
        return (this.connection != null) ? this.connection.getSharedObjectVersion(this) : 0;
    }

    // -----------------------------------------------------------------------
    //
    // Inner classes
    //
    // -----------------------------------------------------------------------

    /**
     * Relays the shared object's events to the listeners.
     */
    private final class Handler extends NetConnectionApi.NullStreamHandler
    {
        @Override
        public void onSync(List<Change> changes)
        {
            notifySync(changes);
        }

        @Override
        public void onStatus(Map<String, Object> info)
        {
            notifyNetStatus(info);
        }

        @Override
        public void onError(String message)
        {
            // A plain error carries no exception, so the cause is null.
            notifyAsyncError(message, null);
        }

        @Override
        public void onAsyncError(String message, Exception error)
        {
            notifyAsyncError(message, error);
        }
    }

}
