/*
 * Implements ReferenceTable by routing every call to one of eight ReferenceStore tables chosen by
 * the integer type, which must be 0 to 7 or the array access throws. Slots 0 and 4 are always
 * chunked tables. With saveObjectReferences false, slots 1 to 3 and 5 to 7 get the null table
 * instead, so lookups there never hit and Amf3Writer, which uses slots 5, 6 and 7, writes every
 * value inline.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ReferenceTable;

/**
 * AMF context.
 * 
 */
public final class AmfContext implements ReferenceTable
{
    private static final ReferenceStore nullTable = new NullReferenceTable();
    
    private ReferenceStore[] tables = null;
    
    public AmfContext()
    {
        this(true);
    }
    
    public AmfContext(final boolean saveObjectReferences)
    {
        this.tables = new ReferenceStore[8];
        this.tables[0] = new ChunkedReferenceTable();
        // One static null table serves every disabled slot of every context, since it keeps no
        // state; slot 6 matches by equality, slot 7 by class name, and the chunked slots by
        // identity.
        this.tables[1] = saveObjectReferences ? new ChunkedReferenceTable() : nullTable;
        this.tables[2] = saveObjectReferences ? new ChunkedReferenceTable() : nullTable;
        this.tables[3] = saveObjectReferences ? new ChunkedReferenceTable() : nullTable;
        this.tables[4] = new ChunkedReferenceTable();
        this.tables[5] = saveObjectReferences ? new ChunkedReferenceTable() : nullTable;
        this.tables[6] = saveObjectReferences ? new ObjectReferenceTable() : nullTable;
        this.tables[7] = saveObjectReferences ? new ClassObjectReferenceTable() : nullTable;
    }
    
    // ReferenceTable ------------------------------------------------
    @Override
    public void clearAll()
    {
        for (ReferenceStore table : this.tables)
        {
            table.clear();
        }
    }
    
    @Override
    public void clear(final int type)
    {
        this.tables[type].clear();
    }
    
    @Override
    public Object get(final int type, final int index)
    {
        return this.tables[type].get(index);
    }
    
    @Override
    public int indexOf(final int type, final Object object)
    {
        return this.tables[type].indexOf(object);
    }

    @Override
    public int append(final int type, final Object object)
    {
        return this.tables[type].append(object);
    }
    
    @Override
    public int put(final int type, final int index, final Object object)
    {
        return this.tables[type].put(index, object);
    }
}
