/*
 * Wraps another IObjectCreator and handles only RecordSet. RecordSet instances go through
 * RecordSet.toClassObject, and ClassObjects named RecordSet.CLASS_NAME are filled into a new
 * RecordSet by RecordSet.toRecordSet. Every other conversion, and both Externalizable methods,
 * pass straight to the delegate, which is called without a null check.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.RecordSet;

import java.io.Externalizable;

/**
 * This class creates {@link com.quanoria.uv.amf.RecordSet} instances from the
 * class objects with the class name "RecordSet".
 * Usually it is used as a decorator of another object creator.
 * 
 */
public final class RecordSetObjectCreator implements IObjectCreator
{
    private final IObjectCreator delegate;
    
    public RecordSetObjectCreator(final IObjectCreator delegate)
    {
        this.delegate = delegate;
    }
    
    // IObjectCreator ------------------------------------------------
    
    @Override
    public ClassObject toClassObject(final Object object)
    {
        if (object instanceof RecordSet)
        {
            return RecordSet.toClassObject((RecordSet) object);
        }
        
        return delegate.toClassObject(object);
    }
    
    @Override
    public Object toObject(final ClassObject classObject)
    {
        // This check runs before the delegate, so a delegate that also knows this class name never
        // sees it.
        if (RecordSet.CLASS_NAME.equals(classObject.className))
        {
            final RecordSet recordSet = new RecordSet();
            return RecordSet.toRecordSet(recordSet, classObject.propertyValues);
        }
        
        return delegate.toObject(classObject);
    }
    
    @Override
    public String getClassName(final Externalizable externalizable)
    {
        return delegate.getClassName(externalizable);
    }
    
    @Override
    public Externalizable getExternalizable(final String className)
    {
        return delegate.getExternalizable(className);
    }

}
