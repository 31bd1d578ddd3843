/*
 * Indexes objects in two hash maps, one per direction, so matching uses equals and hashCode: equal
 * objects share an index, unlike the identity scan of ChunkedReferenceTable. AmfContext places it
 * in slot 6, which Amf3Writer uses for strings.
 */
package com.quanoria.uv.amf.support;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements reference table with a series of two maps.
 * 
 */
public final class ObjectReferenceTable implements ReferenceStore
{
    private Map<Object, Integer> indexByObject  = null;
    private Map<Integer, Object> objectByIndex  = null;
    private int                  nextIndex      = 0;
    
    public ObjectReferenceTable()
    {
        this.indexByObject = new HashMap<Object, Integer>(32);
        this.objectByIndex = new HashMap<Integer, Object>(32);
    }
    
    // ReferenceStore ------------------------------------------------
    @Override
    public void clear()
    {
        this.nextIndex = 0;
        
        this.indexByObject.clear();
        this.objectByIndex.clear();
    }
    
    @Override
    public Object get(final int index)
    {
        return this.objectByIndex.get(index);
    }
    
    @Override
    public int indexOf(final Object object)
    {
        final Integer index = indexByObject.get(object);
        return index == null ? -1 : index.intValue();
    }
    
    @Override
    public int append(final Object object)
    {
        return put(nextIndex++, object);
    }
    
    @Override
    public int put(final int index, final Object object)
    {
        if (index < 0)
        {
            return index;
        }
        
        // Putting an object already stored moves it to the new index, but its old index still
        // resolves through objectByIndex.
        indexByObject.put(object, index);
        objectByIndex.put(index, object);
        
        return index;
    }
}

// vim:ts=4:sw=4:et:
