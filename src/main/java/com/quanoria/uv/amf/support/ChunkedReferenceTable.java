/*
 * Stores objects in a growing list of fixed-size arrays, putting index i in chunk i / chunkSize at
 * slot i % chunkSize; with the default 16, index 37 lands in chunk 2, slot 5. append hands out
 * consecutive indices from nextIndex and put grows the list on demand. indexOf scans by identity
 * (==) and stops at the first empty slot, so lookups assume entries were filled without gaps from
 * index 0.
 */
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

    /**
     * chunkSize divides every index, so it must be positive.
     */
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
        final int chunkCount = chunks.size();
        for (int chunk = 0; chunk < chunkCount; ++chunk) {
            Object[] objects = chunks.get(chunk);
            final int length = objects.length;
            for (int i = 0; i < length; ++i) {
                Object stored = objects[i];
                if (stored == null) {
                    // An empty slot is taken as the end of the stored entries, which holds while
                    // entries are added only by append.
                    return -1;
                }
                if (stored == object) {
                    return chunkSize * chunk + i;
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
        // Adds as many empty chunks as needed: putting index 40 into a one-chunk table adds chunks
        // 1 and 2.
        while (chunk >= chunks.size()) {
            chunks.add(new Object[chunkSize]);
        }
        
        Object[] objects = chunks.get(chunk);
        objects[index % chunkSize] = object;

        return index;
    }

}
