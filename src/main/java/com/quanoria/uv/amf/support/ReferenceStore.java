package com.quanoria.uv.amf.support;

/**
 * Single table of AMF objects that are passed by reference.
 * 
 */
public interface ReferenceStore
{
    /**
     * Clears the table.
     */
    void clear();
    
    /**
     * Returns object by its index in the table.
     * 
     * @param index object index
     * @return object by its index in the table
     */
    Object get(final int index);
    
    /**
     * Returns index of the object in the table.
     * 
     * @param object object
     * @return index of the object in the table
     */
    int indexOf(final Object object);
    
    /**
     * Appends the object to the table.
     * 
     * @param object object to append
     * @return index
     */
    int append(final Object object);
    
    /**
     * Puts the object to the table under the given index.
     * 
     * @param index index
     * @param object object
     * @return index
     */
    int put(final int index, final Object object);
}

// vim:ts=4:sw=4:et:
