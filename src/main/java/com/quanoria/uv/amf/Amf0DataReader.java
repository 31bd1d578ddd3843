package com.quanoria.uv.amf;

import com.quanoria.io.IoUtils;
import com.quanoria.uv.amf3.Amf3DataReader;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows you to deserialize primitive AMF0 data types, objects, records sets and associative arrays using the provided <code>DataInput</code>.
 */
public final class Amf0DataReader
{
    /**
     * Reads from <code>DataInput</code> complex (array, object, etc.) or enhanced (ActionScript 3.0) object.
     * @param in the data input
     * @param globalReferences the reference table
     * @param objectCreator the object creator, may be <code>null</code>
     * @return deserialized object
     * @throws IOException if an I/O error occurs
     */
    public static Object readValue(final DataInput in, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // The marker comes from DataInput.readByte, which is signed, so any marker of 0x80 or
        // above arrives negative and ends in the default branch as an UnknownType.
        return readValueOfType(in, in.readByte(), globalReferences, objectCreator);
    }

    /**
     * Reads object of the specified type from <code>DataInput</code>.
     * @param in the data input
     * @param type the type of object to read
     * @param globalReferences the global reference table
     * @param objectCreator the object creator, may be <code>null</code>
     * @return deserialized object; <code>null</code> for the null, movie clip and unsupported types;
     *         {@link Undefined#INSTANCE} for the undefined type; an instance of <code>UnknownType</code>
     *         if the <code>type</code> is unknown
     * @throws IOException if an I/O error occurs
     */
    public static Object readValueOfType(final DataInput in, final int type, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // Each branch reads exactly the bytes of its value after the marker, which leaves the
        // input at the next marker.
        switch (type)
        {
            case 0: // number
            {
                return Amf0DataReader.readNumber(in);
            }

            case 1: // boolean
            {
                return Amf0DataReader.readBoolean(in);
            }

            case 2: // string
            {
                return Amf0DataReader.readStringWithLength(in, false);
            }

            case 12: // long string
            {
                return Amf0DataReader.readStringWithLength(in, true);
            }

            case 3: // object
            {
                // object has only one owner
                final Map<String, Object> object = new LinkedHashMap<String, Object>(16);
                // The map is registered before its properties are read, so a reference marker
                // inside it resolves to this same, still-filling instance. Owner index 0 is the
                // top-level table that reference markers address.
                globalReferences.append(0, object);
                return Amf0DataReader.readObjectProperties(in, object, globalReferences, objectCreator);
            }

            case 8: // ECMA array
            {
                // array has only one owner
                final Map<String, Object> properties = new LinkedHashMap<String, Object>(16);
                // This is registered before reading for the same reason as objects. Objects, ECMA
                // arrays, strict arrays, record sets and typed objects share one index sequence.
                globalReferences.append(0, properties);
                return Amf0DataReader.readEcmaArray(in, properties, globalReferences, objectCreator);
            }

            case 10: // strict array
            {
                // array has only one owner
                final List<Object> array = new ArrayList<Object>(16);
                globalReferences.append(0, array);
                return Amf0DataReader.readStrictArray(in, array, globalReferences, objectCreator);
            }

            case 11: // date
            {
                // dates and XML documents are not kept for references (the writer does not count them)
                return Amf0DataReader.readDate(in);
            }

            case 14: // record set
            {
                // record set has only one owner
                final ClassObject recordSet = new ClassObject(RecordSet.CLASS_NAME);
                // The placeholder takes the slot first so nested references can reach it.
                // References read while the body is parsed see the ClassObject, not the converted
                // result.
                final int referenceIndex = globalReferences.append(0, recordSet);
                final ClassObject properties = Amf0DataReader.readObjectBody(in, recordSet, globalReferences, objectCreator);
                final Object result = (objectCreator == null) ? properties : objectCreator.toObject(properties);
                // Overwriting the slot makes later references return the same object this call
                // returns.
                globalReferences.put(0, referenceIndex, result);
                return result;
            }

            case 15: // XML document
            {
                return Amf0DataReader.readXml(in);
            }

            case 16: // typed object
            {
                // object has only one owner
                final ClassObject typedObject = new ClassObject();
                final int referenceIndex = globalReferences.append(0, typedObject);
                final ClassObject properties = Amf0DataReader.readTypedObjectBody(in, typedObject, globalReferences, objectCreator);
                final Object result = (objectCreator == null) ? properties : objectCreator.toObject(properties);
                globalReferences.put(0, referenceIndex, result);
                return result;
            }

            case 17: // AMF3 object
            {
                // The AMF3 value uses this same reference table.
                return Amf3DataReader.readValue(in, globalReferences, objectCreator);
            }

            // These markers carry no payload, so nothing more is read.
            case 4: // movie clip, reserved, not supported
            case 13: // unsupported
            case 5: // null
                return null;

            case 6: // undefined
                return Undefined.INSTANCE;

            case 7: // reference
                // The index is an unsigned 16-bit value, 0 to 65535, and is always resolved
                // against owner 0.
                return Amf0DataReader.readReference(in, globalReferences).resolve();

            default:
                // No payload is read for an unknown marker. The marker value is kept in
                // UnknownType.type.
                return new UnknownType(type);
        }
    }

    /**
     * Reads boolean value from <code>DataInput</code>.
     * @param in the data input
     * @return <code>true</code> if the read value is 1, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static Boolean readBoolean(final DataInput in) throws IOException
    {
        // Only the byte 1 gives true; 0, 2 and 0xFF all give false.
        return (in.readByte() == 1) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Reads number from <code>DataInput</code>.
     * @param in the data input
     * @return <code>Double</code>, <code>Integer</code> or <code>Long</code> value
     * @throws IOException if an I/O error occurs
     */
    public static Number readNumber(final DataInput in) throws IOException
    {
        final double number = in.readDouble();
        // Fractional values stay Double, e.g. 3.5 against Math.round 4. NaN also stays Double
        // because Math.round(NaN) is 0.
        if (number != Math.round(number))
        {
            return number;
        }
        // Both bounds are excluded, so 2147483647.0 and -2147483648.0 come back as Long. 42.0
        // becomes Integer 42, and -0.0 becomes Integer 0.
        if (number > Integer.MIN_VALUE && number < Integer.MAX_VALUE)
        {
            return (int)number;
        }
        return (long)number;
    }

    /**
     * Reads <code>Date</code> value from <code>DataInput</code>.
     * @param in the data input
     * @return the <code>Date</code> object
     * @throws IOException if an I/O error occurs
     */
    public static Date readDate(final DataInput in) throws IOException
    {
        // The fractional part is truncated toward zero, e.g. 1500.9 gives 1500 ms.
        final long date = (long)in.readDouble();
        in.readShort(); // two unused bytes
        return new Date(date);
    }

    /**
     * Reads <code>String</code> value with a short length from <code>DataInput</code>.
     * @param in the data input
     * @return a string
     * @throws IOException if an I/O error occurs
     */
    public static String readString(final DataInput in) throws IOException
    {
        return readStringWithLength(in, false);
    }

    /**
     * Reads string value with the length of string from <code>DataInput</code>.
     * @param in the data input
     * @param useLongLength whether a 32-bit value should be used as length of string
     * @return a string
     * @throws IOException if an I/O error occurs
     */
    public static String readStringWithLength(final DataInput in, final boolean useLongLength) throws IOException
    {
        // The short length is an unsigned big-endian 16-bit value, 0 to 65535; bytes 0x01 0x02
        // give 258. The long length is the signed int from readInt.
        final int length = useLongLength ? in.readInt() : ((in.readByte() & 0xFF) << 8) + ((in.readByte() & 0xFF) << 0);
        // A zero length returns "" without reading any further bytes.
        return (length == 0) ? "" : IoUtils.readUtf8(in, length);
    }

    /**
     * Reads array from <code>DataInput</code> and returns array of <code>Object</code>.
     * @param in the data input
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return array of objects
     * @throws IOException if an I/O error occurs
     */
    public static Object[] readObjectArray(final DataInput in, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // Unlike readStrictArray, this rejects a negative count before reading anything else.
        final int numberOfElements = in.readInt();

        if (numberOfElements < 0)
        {
            throw new IOException("Invalid number of array elements: " + numberOfElements);
        }

        final List<Object> result = new ArrayList<Object>(16);

        for (int i = 0; i < numberOfElements; ++i)
        {
            // Each element carries its own type marker.
            result.add(readValue(in, globalReferences, objectCreator));
        }

        return result.toArray();
    }

    /**
     * Reads strict array from <code>DataInput</code> and puts objects into <code>list</code>.
     * @param in the data input
     * @param list the list into which parsed objects should be stored
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return the <code>list</code> instance
     * @throws IOException if an I/O error occurs
     */
    public static List<Object> readStrictArray(final DataInput in, final List<Object> list, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // The count is not checked; a negative value reads no elements and returns the list
        // unchanged.
        final int numberOfElements = in.readInt();

        for (int i = 0; i < numberOfElements; ++i)
        {
            list.add(readValue(in, globalReferences, objectCreator));
        }

        return list;
    }

    /**
     * Reads ECMA array from <code>DataInput</code> and puts values into <code>map</code> and returns this parameter.
     * @param in the data input
     * @param map the map into which values should be stored
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return the <code>map</code> parameter
     * @throws IOException if an I/O error occurs
     */
    public static Map<String, Object> readEcmaArray(final DataInput in, final Map<String, Object> map, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // The declared size is not used. The entries end at the empty key, so a size that
        // disagrees with the entry count changes nothing.
        in.readInt(); // ECMA array size

        return readObjectProperties(in, map, globalReferences, objectCreator);
    }

    /**
     * Reads key-value sequence from <code>DataInput</code> and puts values into <code>properties</code> and returns this parameter.
     * @param in the data input
     * @param properties the map into which values should be stored
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return the <code>properties</code> parameter
     * @throws IOException if an I/O error occurs
     */
    public static Map<String, Object> readObjectProperties(final DataInput in, final Map<String, Object> properties, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // Keys are short strings. An empty key ends the sequence and is followed by one marker
        // byte whose value is not checked. A repeated key overwrites the earlier value but keeps
        // its first position in a LinkedHashMap.
        while (true)
        {
            final String key = readString(in);
            if (key.length() == 0)
            {
                in.readByte(); // throw away marker
                break;
            }

            // The value is read before the key is stored, so nested objects take their reference
            // slots first.
            final Object value = readValue(in, globalReferences, objectCreator);
            properties.put(key, value);
        }

        return properties;
    }

    /**
     * Reads object body from <code>DataInput</code> as a ClassObject and puts key-value sequence into the <code>object</code>'s <code>propertyValues</code> field and returns
     * it.
     * @param in the data input
     * @param object the class object for the reading result
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return the <code>object</code>
     * @throws IOException if an I/O error occurs
     */
    public static ClassObject readObjectBody(final DataInput in, final ClassObject object, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        final Map<String, Object> properties = new LinkedHashMap<String, Object>();
        readObjectProperties(in, properties, globalReferences, objectCreator);
        // This map replaces any existing propertyValues, so entries the object held before are
        // dropped.
        object.propertyValues = properties;
        return object;
    }

    /**
     * Reads typed object body from <code>DataInput</code> as a {@link ClassObject}: reads the class name and puts
     * key-value sequence into the <code>object</code>'s <code>propertyValues</code> field and returns it.
     * @param in the data input
     * @param object the class object instance for the reading result
     * @param globalReferences the reference table
     * @param objectCreator the object creator
     * @return the <code>object</code>
     * @throws IOException if an I/O error occurs
     */
    public static ClassObject readTypedObjectBody(final DataInput in, final ClassObject object, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // This overwrites the "Unknown Class" name set by the no-arg constructor.
        object.className = readString(in);
        // Properties go into the object's existing map, so entries it already held stay unless a
        // key repeats.
        readObjectProperties(in, object.propertyValues, globalReferences, objectCreator);
        return object;
    }

    /**
     * Reads reference from <code>DataInput</code> and associates it with reference table.
     * @param in the data input
     * @param table the reference table
     * @return the reference instance
     * @throws IOException if an I/O error occurs
     */
    public static Reference readReference(final DataInput in, final ReferenceTable table) throws IOException
    {
        return new Reference(in.readUnsignedShort(), table);
    }

    /**
     * Reads XML document from <code>DataInput</code>.
     * @param in the data input
     * @return XML document instance
     * @throws IOException if an I/O error occurs
     */
    public static XMLDocument readXml(final DataInput in) throws IOException
    {
        // XML text always uses the 32-bit length.
        return new XMLDocument(readStringWithLength(in, true));
    }

    /**
     * Prevents to instantiate.
     */
    private Amf0DataReader()
    {
        // empty
    }
}
