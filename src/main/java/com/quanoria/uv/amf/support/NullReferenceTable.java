/*
 * Stores nothing: get returns null and indexOf, append and put return -1 without keeping the
 * object, so a writer consulting it never finds a reference and writes every value in full.
 */
package com.quanoria.uv.amf.support;

/**
 * Null implementation of the reference table.
 * 
 */
public final class NullReferenceTable implements ReferenceStore
{
    // ReferenceStore ------------------------------------------------
    @Override
    public void clear()
    {
    }
    
    @Override
    public Object get(final int index)
    {
        return null;
    }
    
    @Override
    public int indexOf(final Object object)
    {
        return -1;
    }
    
    @Override
    public int append(final Object object)
    {
        return -1;
    }
    
    @Override
    public int put(final int index, final Object object)
    {
        return -1;
    }
}

// vim:ts=4:sw=4:et:
