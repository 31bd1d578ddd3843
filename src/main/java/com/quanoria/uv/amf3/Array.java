/*
 * Pairs the associative part (map) and dense part (list) of an AMF3 array; either may be null,
 * which Amf3Writer.writeArray treats as empty. equals compares both parts with
 * AmfValueUtil.deepEquals. hashCode is the constant 0, which agrees with equals but puts every
 * instance in one hash bucket.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.AmfValueUtil;

import java.util.List;
import java.util.Map;

/**
 * Array.
 * 
 */
public final class Array
{
    public final Map<String, Object> map;
    
    public final List<Object> list;
    
    public Array(final Map<String, Object> map, final List<Object> list)
    {
        this.map = map;
        this.list = list;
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
        if (!(obj instanceof Array))
        {
            return false;
        }
        
        return AmfValueUtil.deepEquals(this.map, ((Array) obj).map)
            && AmfValueUtil.deepEquals(this.list, ((Array) obj).list);
    }
    
    @Override
    public int hashCode()
    {
        return 0;
    }
}
