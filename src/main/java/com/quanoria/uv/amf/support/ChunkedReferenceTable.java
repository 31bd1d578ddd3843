package com.quanoria.uv.amf.support;

import java.util.ArrayList;
import java.util.List;

/**
 * The ChunkedReferenceTable implements an indexed lookup
 * table in chunks of fixed size for reference objects.
 *
 */
public final class ChunkedReferenceTable implements ReferenceStore
{
    private final int        chunkSize;
    private List<Object[]>   chunks = null;
    private int              nextIndex = 0;
    
    public ChunkedReferenceTable()
    {
        this(16);
    }

    public ChunkedReferenceTable(int chunkSize)
    {
        this.chunkSize = chunkSize;
        this.chunks = new ArrayList<Object[]>(8);
    }
    
    // ReferenceStore ------------------------------------------------
    @Override
    public void clear()
    {
        this.nextIndex = 0;
        this.chunks.clear();
    }
    
    @Override
    public Object get(final int index)
    {
        int chunk = index / chunkSize;
        if (chunk < 0 || chunk >= chunks.size()) {
            return null;
        }

        Object[] objects = chunks.get(chunk);
        if (objects == null) {
            return null;
        }

        return objects[index % chunkSize];
    }
    
    @Override
    public int indexOf(final Object object)
    {
        final int len1 = chunks.size();
        for (int i1 = 0; i1 < len1; ++i1) {
            Object[] objects = chunks.get(i1);
            final int len2 = objects.length;
            for (int i2 = 0; i2 < len2; ++i2) {
                Object o2 = objects[i2];
                if (o2 == null) {
                    return -1;
                }
                if (o2 == object) {
                    return chunkSize * i1 + i2;
                }
            }
        }

        return -1;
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

        int chunk = index / chunkSize;
        while (chunk >= chunks.size()) {
            chunks.add(new Object[chunkSize]);
        }
        
        Object[] objects = chunks.get(chunk);
        objects[index % chunkSize] = object;

        return index;
    }

}
