package com.quanoria.uv.client.connection;

import java.util.Map;

/**
 * Base implementation of NetConnectionApi holding name, exclusivity flag and
 * connection state.
 * 
 */
public abstract class BaseClient implements NetConnectionApi
{
    // -----------------------------------------------------------------------
    //
    // Private variables
    //
    // -----------------------------------------------------------------------
    
    private final String name;
    private final boolean exclusive;
    /**
     * Defaults to 5 (closed) until a subclass calls setConnectionState.
     */
    private int state = 5;
    
    // -----------------------------------------------------------------------
    //
    // Public constructor
    //
    // -----------------------------------------------------------------------
    
    public BaseClient(String name, boolean exclusive)
    {
        this.name = name;
        this.exclusive = exclusive;
    }
    
    public BaseClient()
    {
        // Empty name and not exclusive.
        this("", false);
    }
    
    // -----------------------------------------------------------------------
    //
    // Public instance methods
    //
    // -----------------------------------------------------------------------

    @Override
    public int getState()
    {
        return this.state;
    }
    
    @Override
    public String getName()
    {
        return this.name;
    }
    
    @Override
    public boolean isExclusive()
    {
        return this.exclusive;
    }
    
    /**
     * Ignores every command; a subclass overrides this to react to one.
     */
    @Override
    public void handleCommand(String command, boolean conditional, Object object)
    {
    }
    
    /**
     * Ignores the status map.
     */
    @Override
    public void disconnect(Map<String, Object> message)
    {
        
    }
    
    // -----------------------------------------------------------------------
    //
    // Protected instance methods
    //
    // -----------------------------------------------------------------------
    
    protected final void setConnectionState(int state)
    {
        // Only subclasses can change the state, and there is no range check.
        this.state = state;
    }

}
