package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple implementation of the object creator.
 * 
 */
public final class ObjectCreator implements IObjectCreator
{
    // IObjectCreator ------------------------------------------------
    @Override
    public ClassObject toClassObject(final Object object)
    {
        if (object instanceof ArrayCollection)
        {
            final ClassObject classObject = new ClassObject("flex.messaging.io.ArrayCollection");
            
            classObject.propertyValues.put("source", ((ArrayCollection) object).array);
            
            return classObject;
        }
        else if (object instanceof ObjectProxy)
        {
            return new ClassObject("flex.messaging.io.ObjectProxy", ((ObjectProxy) object).object);
        }
        else
        {
            final Class<?> clazz = object.getClass();
            final String className = clazz.getName();
            
            final Map<String, Object> propertyValues = new HashMap<>(16);
            
            final Field[] fields = clazz.getFields();
            for (final Field field : fields)
            {
                final int modifiers = field.getModifiers();
                if (!Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers))
                {
                    try
                    {
                        propertyValues.put(field.getName(), field.get(object));
                    }
                    catch (final Exception ex)
                    {
                    }
                }
            }
            
            return new ClassObject(className, propertyValues);
        }
    }

    @Override
    public Object toObject(final ClassObject classObject)
    {
        try
        {
            if ("flex.messaging.io.ArrayCollection".equals(classObject.className))
            {
                return new ArrayCollection((List<Object>) classObject.propertyValues.get("source"));
            }
            else if ("flex.messaging.io.ObjectProxy".equals(classObject.className))
            {
                return new ObjectProxy(classObject.propertyValues);
            }
            else
            {
                final Class<?> clazz = Class.forName(classObject.className);
                
                final Object object = clazz.newInstance();
                
                for (final Map.Entry<String, Object> e : classObject.propertyValues.entrySet())
                {
                    final Field field = clazz.getField(e.getKey());
                    if (field == null)
                    {
                        continue;
                    }
                    field.set(object, e.getValue());
                }
                
                return object;
            }
        }
        catch (final Exception ex)
        {
        }
        
        return classObject;
    }
    
    @Override
    public Externalizable getExternalizable(final String className)
    {
        try
        {
            final Object obj = Class.forName(className).newInstance();
            
            if (!(obj instanceof Externalizable))
            {
                return null;
            }
            
            return (Externalizable) obj;
        }
        catch (final Exception ex)
        {
            return null;
        }
    }
    
    @Override
    public String getClassName(final Externalizable externalizable)
    {
        return externalizable.getClass().getCanonicalName();
    }
}
