/*
 * Keeps ClassObject entries keyed by their className, with one map giving the index and another
 * the stored ClassObject, so lookups match by class name rather than by identity. append takes
 * indices from nextIndex and put records both map entries. get has no index-keyed map and scans
 * the name-to-index entries linearly.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference table for {@link com.quanoria.uv.amf.ClassObject} objects.
 * 
 */
public final class ClassObjectReferenceTable implements ReferenceStore
{
    private Map<String, Integer>     indexByClassName    = null;
    private Map<String, ClassObject> classObjectByName   = null;
    private int                      nextIndex           = 0;
    
    public ClassObjectReferenceTable(final int initialCapacity)
    {
        this.indexByClassName = new HashMap<String, Integer>(initialCapacity);
        this.classObjectByName = new HashMap<String, ClassObject>(initialCapacity);
    }

    public ClassObjectReferenceTable()
    {
        this(16);
    }
    
    // ReferenceStore ------------------------------------------------
    
    @Override
    public void clear()
    {
        this.nextIndex = 0;
        this.indexByClassName.clear();
        this.classObjectByName.clear();
    }
    
    @Override
    public Object get(final int index)
    {
        for (Map.Entry<String, Integer> e : indexByClassName.entrySet())
        {
            // A class name stored twice keeps only its latest index: appending A, B, then A again
            // maps A to 2, so get(0) returns null.
            if (index == e.getValue().intValue())
            {
                return classObjectByName.get(e.getKey());
            }
        }
        
        return null;
    }
    
    @Override
    public int indexOf(final Object object)
    {
        if (!(object instanceof ClassObject))
        {
            return -1;
        }
        
        final ClassObject classObject = (ClassObject) object;
        final Integer index = indexByClassName.get(classObject.className);
        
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
        
        // Objects that are not ClassObject are not stored, yet the index is still returned and
        // append still consumes it.
        if (object instanceof ClassObject)
        {
            final ClassObject classObject = (ClassObject) object;
            indexByClassName.put(classObject.className, index);
            classObjectByName.put(classObject.className, classObject);
        }
        
        return index;
    }

}
