/*
 * Wraps the property map behind an ObjectProxy, whose CLASS_NAME ObjectCreator and Amf3Writer
 * write and match. equals compares the maps with AmfValueUtil.deepEquals, and hashCode is the
 * constant 0, consistent with equals.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.AmfValueUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ObjectProxy.
 * 
 */
public final class ObjectProxy
{
    public static final String      CLASS_NAME = "flex.messaging.io.ObjectProxy";
    
    public final Map<String, Object> object;
    
    public ObjectProxy()
    {
        this(null);
    }
    
    public ObjectProxy(final Map<String, Object> object)
    {
        // A null map becomes a new LinkedHashMap, so object is never null and keeps insertion
        // order.
        this.object = object == null ? new LinkedHashMap<String, Object>() : object;
    }
    
    // Object --------------------------------------------------------
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ObjectProxy))
        {
            return false;
        }
        
        return AmfValueUtil.deepEquals(this.object, ((ObjectProxy) obj).object);
    }
    
    @Override
    public int hashCode()
    {
        return 0;
    }
}
