/*
 * Converts ClassObject values to other objects and back, and pairs class names with Externalizable
 * instances.
 */
package com.quanoria.uv.amf;

import java.io.Externalizable;

public interface IObjectCreator
{
	Object toObject(ClassObject value);

    ClassObject toClassObject(Object value);

    Externalizable getExternalizable(String className);

    String getClassName(Externalizable value);
}
