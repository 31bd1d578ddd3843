package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * AMF input.
 * 
 */
public final class AmfInput extends DataInputStream implements ObjectInput
{
    /**
     * This is the stream passed in, kept so that readObject can decode from it. It shares its read
     * position with this DataInputStream's methods.
     */
    private final InputStream    in;
    private final ReferenceTable referenceTable;
    private final IObjectCreator objectCreator;
    
    /**
     * Constructs new AMF input.
     * 
     * @param in            input stream to read from
     * @param referenceTable reference table
     * @param objectCreator object creator
     */
    public AmfInput(final InputStream in, final ReferenceTable referenceTable, final IObjectCreator objectCreator)
    {
        super(in);
        
        this.in = in;
        this.referenceTable = referenceTable;
        this.objectCreator = objectCreator;
    }
    
    // ObjectInput ---------------------------------------------------
    @Override
    public Object readObject() throws ClassNotFoundException, IOException
    {
        // The same reference table is passed to every call, so the state it keeps spans successive
        // reads.
        return Amf3StreamReader.readValue(this.in, referenceTable, objectCreator);
    }
}

// vim:ts=4:sw=4:et:
