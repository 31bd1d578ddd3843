/*
 * Adapts a DataOutputStream into an ObjectOutput whose writeObject encodes each object through
 * Amf3Writer.writeValueHeaded with flag false.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

public final class Amf3ObjectOutput extends DataOutputStream implements ObjectOutput {
    
    /**
     * One table for the stream's lifetime, shared by every writeObject call.
     */
    private final ReferenceTable references;
    private final IObjectCreator creator;
    
    public Amf3ObjectOutput(OutputStream out, final ReferenceTable references, final IObjectCreator creator) {
        super(out);
        this.references = references;
        this.creator = creator;
    }

    @Override
    public void writeObject(Object o) throws IOException {
        Amf3Writer.writeValueHeaded(this, o, false, references, creator);
    }
}
