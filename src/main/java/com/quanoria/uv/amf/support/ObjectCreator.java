/*
 * Converts between Java objects and ClassObject using a registry of classes keyed by
 * Class.getName(). toClassObject maps ArrayCollection and ObjectProxy to their fixed class names
 * and reads any other object's public fields. toObject reverses that, building only registered
 * classes by reflection and otherwise returning the ClassObject unchanged. getExternalizable
 * instantiates registered Externalizable classes, and getClassName supplies the name Amf3Writer
 * writes for them.
 */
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
 * Only the classes given to the constructor are created from class names in AMF data; any
 * other typed object stays a {@link ClassObject}.
 * 
 */
public final class ObjectCreator implements IObjectCreator
{
    private final Map<String, Class<?>> classes = new HashMap<>(16);

    public ObjectCreator(final Class<?>... classes)
    {
        for (final Class<?> clazz : classes)
        {
            // Registering two classes with the same name keeps the later one.
            this.classes.put(clazz.getName(), clazz);
        }
    }

    // IObjectCreator ------------------------------------------------
    @Override
    public ClassObject toClassObject(final Object object)
    {
        if (object instanceof ArrayCollection)
        {
            final ClassObject classObject = new ClassObject(ArrayCollection.CLASS_NAME);
            
            classObject.propertyValues.put("source", ((ArrayCollection) object).array);
            
            return classObject;
        }
        else if (object instanceof ObjectProxy)
        {
            // The proxy's map becomes the property values, the inverse of the ObjectProxy case in
            // toObject.
            return new ClassObject(ObjectProxy.CLASS_NAME, ((ObjectProxy) object).object);
        }
        else
        {
            final Class<?> clazz = object.getClass();
            final String className = clazz.getName();
            
            final Map<String, Object> propertyValues = new HashMap<>(16);
            
            // getFields returns public fields only, including inherited ones; final, static and
            // transient fields are left out, and a field whose read throws is skipped without
            // notice.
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
            if (ArrayCollection.CLASS_NAME.equals(classObject.className))
            {
                // The cast checks only that source is a List, else the catch below returns
                // classObject; a null source yields an empty ArrayCollection.
                return new ArrayCollection((List<Object>) classObject.propertyValues.get("source"));
            }
            else if (ObjectProxy.CLASS_NAME.equals(classObject.className))
            {
                return new ObjectProxy(classObject.propertyValues);
            }
            else if (this.classes.containsKey(classObject.className))
            {
                final Class<?> clazz = this.classes.get(classObject.className);
                
                // Needs an accessible no-argument constructor; if it or any field set throws, for
                // example on a value whose type does not fit the field, the partly built object is
                // dropped and classObject is returned.
                final Object object = clazz.newInstance();
                
                for (final Map.Entry<String, Object> e : classObject.propertyValues.entrySet())
                {
                    final Field field;
                    try
                    {
                        // Properties with no matching public field are ignored, as are static
                        // fields.
                        field = clazz.getField(e.getKey());
                    }
                    catch (final NoSuchFieldException ex)
                    {
                        continue;
                    }
                    if (Modifier.isStatic(field.getModifiers()))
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
            final Class<?> clazz = this.classes.get(className);
            
            // Unregistered names, non-Externalizable classes and failed instantiation all yield
            // null.
            if ((clazz == null) || !Externalizable.class.isAssignableFrom(clazz))
            {
                return null;
            }
            
            return (Externalizable) clazz.newInstance();
        }
        catch (final Exception ex)
        {
            return null;
        }
    }
    
    @Override
    public String getClassName(final Externalizable externalizable)
    {
        return externalizable.getClass().getName();
    }
}
