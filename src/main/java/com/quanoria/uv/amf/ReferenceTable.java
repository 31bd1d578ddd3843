package com.quanoria.uv.amf;

/**
 * Reference tables of an AMF session, one table per type index.
 */
public interface ReferenceTable
{
    void clearAll();

    void clear(int type);

    Object get(int type, int index);

    /**
     * A negative result means the object is not in that type's table; the writer relies on it.
     */
    int indexOf(int type, Object object);

    int append(int type, Object object);

    int put(int type, int index, Object object);
}
