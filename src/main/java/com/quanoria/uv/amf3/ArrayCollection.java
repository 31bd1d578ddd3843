/*
 * Wraps the list behind an ArrayCollection, whose CLASS_NAME is what ObjectCreator and Amf3Writer
 * write and match. equals uses AmfValueUtil.deepEquals on the lists, and hashCode is the constant
 * 0, consistent with equals.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.AmfValueUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayCollection.
 * 
 */
public final class ArrayCollection
{
    public static final String     CLASS_NAME = "flex.messaging.io.ArrayCollection";
    
    public final List<Object>      array;
    
    public ArrayCollection()
    {
        this(null);
    }
    
    public ArrayCollection(final List<Object> array)
    {
        // A null list is replaced by a new empty ArrayList, so array is never null.
        this.array = array == null ? new ArrayList<Object>() : array;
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
        if (!(obj instanceof ArrayCollection))
        {
            return false;
        }
        
        return AmfValueUtil.deepEquals(this.array, ((ArrayCollection) obj).array);
    }
    
    @Override
    public int hashCode()
    {
        return 0;
    }
}
