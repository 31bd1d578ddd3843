/*
 * Serializes Java values to AMF3 on a DataOutput through static methods. writeValue and
 * writeTypedValue write the marker byte 17 once and reach writeValueBody. writeValueBody picks a
 * type marker from AmfTypeCodes or, when the class has no code, from instanceof checks, then hands
 * off to a type writer; compound writers recurse into writeValueBody for every element. All
 * writers share the ReferenceTable: strings use table 6, class traits use table 7, and dates,
 * arrays, collections, maps, XML, byte arrays and objects use table 5. Apart from empty strings
 * and XML, each value writer looks its value up first and writes index << 1 on a hit; otherwise it
 * appends the value before writing the body.
 */
package com.quanoria.uv.amf3;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IoUtils;
import com.quanoria.uv.amf.AmfTypeCodes;
import com.quanoria.uv.amf.AmfValueUtil;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.XMLDocument;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * AMF writer.
 * 
 */
public final class Amf3Writer
{
    /**
     * Emits one 17 marker byte, written inside writeValueHeaded, followed by the value with its
     * type marker.
     */
    public static boolean writeValue(final DataOutput out, final Object value, final ReferenceTable referenceTable,
            final IObjectCreator objectCreator) throws IOException
    {
        return writeValueHeaded(out, value, true, referenceTable, objectCreator);
    }
    
    /**
     * Writes the 17 marker itself and passes writeHeader false, so the output bytes match those of
     * writeValue; only the flag handed down differs.
     */
    public static boolean writeTypedValue(final DataOutput out, final Object value, final ReferenceTable referenceTable,
            final IObjectCreator objectCreator) throws IOException
    {
        out.write(17 /* AMF3 marker */);
        
        return writeValueHeaded(out, value, false, referenceTable, objectCreator);
    }
    
    public static boolean writeValueHeaded(final DataOutput out, final Object value, final boolean writeHeader,
                                      final ReferenceTable referenceTable, final IObjectCreator objectCreator)
            throws IOException
    {
        if (writeHeader)
        {
            out.write(17 /* AMF3 marker */);
        }
        
        return writeValueBody(out, value, writeHeader, true, referenceTable, objectCreator);
    }
    
    public static boolean writeValueBody(final DataOutput out, final Object value, final boolean writeHeader,
                                         final boolean writeTypeByte, final ReferenceTable referenceTable,
                                         final IObjectCreator objectCreator) throws IOException
    {
        // null becomes marker 1; with writeTypeByte false nothing is written for it.
        if (value == null)
        {
            if (writeTypeByte)
            {
                out.write(1 /* null */);
            }
            return true;
        }
        
        final Integer typeCode = AmfTypeCodes.getTypeCode(value.getClass());
        if (typeCode == null)
        {
            // The order of these checks decides overlaps: an object that is both a Collection and
            // a Map goes as a collection, and every unmatched class falls through to
            // writeObjectInstance as a typed object.
            if (value instanceof Object[])
            {
                if (writeTypeByte)
                {
                    out.write(9 /* array */);
                }
                writeObjectArray(out, (Object[]) value, writeHeader, referenceTable, objectCreator);
            }
            else if (value instanceof Collection<?>)
            {
                @SuppressWarnings("unchecked")
                final Collection<Object> collection = (Collection<Object>) value;
                
                if (writeTypeByte)
                {
                    out.write(9 /* array */);
                }
                writeCollection(out, collection, writeHeader, referenceTable, objectCreator);
            }
            else if (value instanceof Map<?, ?>)
            {
                @SuppressWarnings("unchecked")
                final Map<String, Object> map = (Map<String, Object>) value;
                
                if (writeTypeByte)
                {
                    out.write(9 /* array */);
                }
                writeMap(out, map, writeHeader, referenceTable, objectCreator);
            }
            else if (value instanceof Date)
            {
                if (writeTypeByte)
                {
                    out.write(8 /* date */);
                }
                writeDate(out, (Date) value, referenceTable);
            }
            else if (value instanceof Document)
            {
                if (writeTypeByte)
                {
                    out.write(11 /* xml */);
                }
                // The Document is turned into text without the XML declaration and written through
                // writeXml like an XMLDocument.
                final LSSerializer serializer = ((DOMImplementationLS) ((Document) value).getImplementation()).createLSSerializer();
                serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
                writeXml(out, new XMLDocument(serializer.writeToString((Document) value)), referenceTable);
            }
            else
            {
                if (writeTypeByte)
                {
                    out.write(10 /* object */);
                }
                writeObjectInstance(out, value, writeHeader, referenceTable, objectCreator);
            }
        }
        else
        {
            switch (typeCode)
            {
                case AmfTypeCodes.BOOLEAN:
                    // Booleans have no payload: marker 3 means true and 2 false, so this byte is
                    // written even when writeTypeByte is false.
                    out.write(((Boolean) value).booleanValue() ? 3 : 2);
                break;

                case AmfTypeCodes.BYTE:
                case AmfTypeCodes.SHORT:
                case AmfTypeCodes.INTEGER:
                case AmfTypeCodes.LONG:
                    final Number n = (Number) value;
                    
                    // Integers wider than 28 bits go out as doubles: 300000000 gets marker 5 and
                    // eight bytes, while -5 stays an integer and is encoded by the negative branch
                    // of writeU29.
                    if (Math.abs(n.longValue()) > 268435455 /* 0xfffffff */)
                    {
                        if (writeTypeByte)
                        {
                            out.write(5 /* double */);
                        }
                        writeNumber(out, n);
                        break;
                    }
                    
                    if (writeTypeByte)
                    {
                        out.write(4 /* integer */);
                    }
                    writeU29(out, n.intValue());
                break;

                case AmfTypeCodes.NUMBER:
                    if (writeTypeByte)
                    {
                        out.write(5 /* double */);
                    }
                    writeNumber(out, (Number) value);
                break;

                case AmfTypeCodes.STRING:
                    if (writeTypeByte)
                    {
                        out.write(6 /* string */);
                    }
                    writeString(out, (String) value, referenceTable);
                break;

                case AmfTypeCodes.RAW_BYTE_ARRAY:
                    if (writeTypeByte)
                    {
                        out.write(12 /* byte array */);
                    }
                    // A raw byte[] is wrapped in a new ByteArray covering the whole array before
                    // writing.
                    writeByteArray(out, new ByteArray((byte[]) value), referenceTable);
                break;

                case AmfTypeCodes.LONG_ARRAY:
                    // Primitive arrays are boxed and written again through this method with
                    // writeTypeByte true, so the boxed value always carries its own marker.
                    writeValueBody(out, AmfValueUtil.box((long[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.DOUBLE_ARRAY:
                    writeValueBody(out, AmfValueUtil.box((double[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.INT_ARRAY:
                    writeValueBody(out, AmfValueUtil.box((int[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.SHORT_ARRAY:
                    writeValueBody(out, AmfValueUtil.box((short[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.BOOLEAN_ARRAY:
                    writeValueBody(out, AmfValueUtil.box((boolean[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.FLOAT_ARRAY:
                    writeValueBody(out, AmfValueUtil.box((float[]) value), writeHeader, true, referenceTable, objectCreator);
                break;

                // Undefined has only its marker 0 and no body.
                case AmfTypeCodes.UNDEFINED:
                    if (writeTypeByte)
                    {
                        out.write(0 /* undefined */);
                    }
                break;

                case AmfTypeCodes.BYTE_ARRAY:
                    if (writeTypeByte)
                    {
                        out.write(12 /* byte array */);
                    }
                    writeByteArray(out, (ByteArray) value, referenceTable);
                break;

                case AmfTypeCodes.ARRAY:
                    if (writeTypeByte)
                    {
                        out.write(9 /* array */);
                    }
                    writeArray(out, (Array) value, writeHeader, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.ARRAY_COLLECTION:
                    if (writeTypeByte)
                    {
                        out.write(10 /* object */);
                    }
                    writeArrayCollection(out, (ArrayCollection) value, writeHeader, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.OBJECT_PROXY:
                    if (writeTypeByte)
                    {
                        out.write(10 /* object */);
                    }
                    writeObjectProxy(out, (ObjectProxy) value, writeHeader, referenceTable, objectCreator);
                break;

                case AmfTypeCodes.XML_DOCUMENT:
                    if (writeTypeByte)
                    {
                        out.write(11 /* xml */);
                    }
                    writeXml(out, (XMLDocument) value, referenceTable);
                break;
            }
        }
        
        return true;
    }
    
    /*
     * Integer
     */
    
    public static void writeU29(final DataOutput out, final int value) throws IOException
    {
        // Negative values and values above 2097151 take four bytes, the first three with
        // continuation bit 0x80 and the last holding a full eight bits; -1 becomes four 0xFF
        // bytes.
        if (value < 0)
        {  
            out.write((byte) (0x80 | ((value >> 22) & 0xff)));
            out.write((byte) (0x80 | ((value >> 15) & 0x7f)));
            out.write((byte) (0x80 | ((value >> 8) & 0x7f)));
            out.write((byte) (value & 0xff));
        }
        else if (value <= 127)
        {
            // Values 0 to 127 fit in one byte with the high bit clear.
            out.write((byte) (value & 0x7f));
        }
        else if (value <= 16383)
        {
            // Two bytes cover 128 to 16383, seven bits each, high part first with 0x80 as the
            // continuation flag: 300 gives 0x82 (300 >> 7 is 2) then 0x2C (300 & 0x7f is 44).
            out.write((byte) (0x80 | ((value >> 7) & 0x7f)));
            out.write((byte) (value & 0x7f));
        }
        else if (value <= 2097151)
        {
            // Three bytes of seven bits each cover values up to 2097151.
            out.write((byte) (0x80 | ((value >> 14) & 0x7f)));
            out.write((byte) (0x80 | ((value >> 7) & 0x7f)));
            out.write((byte) (value & 0x7f));
        }
        else
        {
            out.write((byte) (0x80 | ((value >> 22) & 0xff)));
            out.write((byte) (0x80 | ((value >> 15) & 0x7f)));
            out.write((byte) (0x80 | ((value >> 8) & 0x7f)));
            out.write((byte) (value & 0xff));
        }
    }
    
    /*
     * Double
     */
    
    public static void writeNumber(final DataOutput out, final Number n) throws IOException
    {
        // DataOutput.writeDouble writes the eight IEEE 754 bytes high byte first; every Number,
        // including integers routed here, is widened to double.
        out.writeDouble(n.doubleValue());
    }
    
    /*
     * String
     */
    
    public static void writeString(final DataOutput out, final String str, final ReferenceTable referenceTable)
            throws IOException
    {
        // The empty string is written as the single byte 1, an inline length of zero, and is never
        // added to the table.
        if ("".equals(str))
        {
            writeEmptyMarker(out);
            return;
        }
        
        final int refIndex = referenceTable.indexOf(6, str);
        if (refIndex >= 0)
        {
            // A known string is sent as its table index with the low bit 0: a string at index 3
            // gives 6.
            writeU29(out, refIndex << 1);
        }
        else
        {
            // Appending before writing keeps the table index equal to the string's first
            // appearance. "abc" written first at index 0 gives 0x07 and its three UTF-8 bytes, and
            // later references give 0x00. The length counts UTF-8 bytes, not characters.
            referenceTable.append(6, str);
            
            writeU29(out, IoUtils.utf8Length(str) << 1 | 1);
            IoUtils.writeUtf8(out, str);
        }
    }
    
    /*
     * Empty string marker
     */
    
    public static void writeEmptyMarker(final DataOutput out) throws IOException
    {
        // Byte 1 reads as an inline empty string; writers also use it to end the associative part
        // of arrays and maps.
        out.write(1);
    }
    
    /*
     * Date
     */
    
    public static void writeDate(final DataOutput out, final Date date, final ReferenceTable referenceTable)
            throws IOException
    {
        // Dates share table 5 with arrays and objects, so their reference indices interleave: a
        // Date written before a Map makes them 0 and 1.
        final int refIdx = referenceTable.indexOf(5, date);
        if (refIdx >= 0)
        {
            writeU29(out, refIdx << 1);
        }
        else
        {
            referenceTable.append(5, date);
            // Header 1 marks an inline date with no length; the body is milliseconds since the
            // epoch as a double.
            writeU29(out, 1);
            out.writeDouble(date.getTime());
        }
    }
    
    /*
     * Array
     */
    
    public static void writeArray(final DataOutput out, final Array array, final boolean writeHeader,
            final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        final int refIdx = referenceTable.indexOf(5, array);
        if (refIdx >= 0)
        {
            writeU29(out, refIdx << 1);
        }
        else
        {
            // Appending before the elements lets an array that contains itself be written as a
            // reference when the table keeps references, instead of recursing again.
            referenceTable.append(5, array);
            
            // The header carries only the dense count: map {a=1} with list [x, y] gives 2 << 1 | 1
            // = 5, then "a" and its value, the end byte 1, then x and y.
            writeU29(out, (array.list == null ? 0 : array.list.size()) << 1 | 1);
            
            if (array.map != null)
            {
                for (final Map.Entry<String, Object> e : array.map.entrySet())
                {
                    writeString(out, e.getKey(), referenceTable);
                    writeValueBody(out, e.getValue(), writeHeader, true, referenceTable, objectCreator);
                }
            }
            writeEmptyMarker(out);
            
            if (array.list != null)
            {
                for (final Object value : array.list)
                {
                    writeValueBody(out, value, writeHeader, true, referenceTable, objectCreator);
                }
            }
        }
    }
    
    /*
     * Object array
     */
    
    public static void writeObjectArray(final DataOutput out, final Object[] array, final boolean writeHeader,
            final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        final int refIdx = referenceTable.indexOf(5, array);
        if (refIdx >= 0)
        {
            writeU29(out, refIdx << 1);
        }
        else
        {
            referenceTable.append(5, array);
            
            // A Java array has only a dense part: the count header, an empty associative part,
            // then each element in order.
            writeU29(out, array.length << 1 | 1);
            writeEmptyMarker(out);
            
            for (final Object value : array)
            {
                writeValueBody(out, value, writeHeader, true, referenceTable, objectCreator);
            }
        }
    }
    
    /*
     * Collection
     */
    
    public static void writeCollection(final DataOutput out, final Collection<Object> c, final boolean writeHeader,
            final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        final int refIdx = referenceTable.indexOf(5, c);
        if (refIdx >= 0)
        {
            writeU29(out, refIdx << 1);
        }
        else
        {
            referenceTable.append(5, c);
            
            // Elements follow the collection's iteration order.
            writeU29(out, c.size() << 1 | 1);
            writeEmptyMarker(out);
            
            for (final Object value : c)
            {
                writeValueBody(out, value, writeHeader, true, referenceTable, objectCreator);
            }
        }
    }
    
    /*
     * Map
     */
    
    public static void writeMap(final DataOutput out, final Map<String, Object> map, final boolean writeHeader,
            final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        final int refIdx = referenceTable.indexOf(5, map);
        if (refIdx >= 0)
        {
            writeU29(out, refIdx << 1);
        }
        else
        {
            referenceTable.append(5, map);
            
            // Header 1 declares no dense elements; all entries go in the associative part, which
            // byte 1 ends.
            writeU29(out, 1);
            
            for (final Map.Entry<String, Object> e : map.entrySet())
            {
                // Keys must be Strings: the unchecked cast lets any Map in, and a key of another
                // type fails with ClassCastException here.
                writeString(out, e.getKey(), referenceTable);
                writeValueBody(out, e.getValue(), writeHeader, true, referenceTable, objectCreator);
            }
            
            writeEmptyMarker(out);
        }
    }
    
    /*
     * XML document
     */
    
    public static void writeXml(final DataOutput out, final XMLDocument doc, final ReferenceTable referenceTable)
            throws IOException
    {
        final String str = doc.content;
        // XML text follows the string encoding but is stored in table 5, not the string table, so
        // equal XML and string values never reference each other.
        if ("".equals(str))
        {
            writeEmptyMarker(out);
            return;
        }
        
        final int refIndex = referenceTable.indexOf(5, str);
        if (refIndex >= 0)
        {
            writeU29(out, refIndex << 1);
        }
        else
        {
            referenceTable.append(5, str);
            
            writeU29(out, IoUtils.utf8Length(str) << 1 | 1);
            IoUtils.writeUtf8(out, str);
        }
    }
    
    /*
     * Byte array
     */
    
    public static void writeByteArray(final DataOutput out, final ByteArray byteArray, final ReferenceTable referenceTable)
            throws IOException
    {
        final int refIndex = referenceTable.indexOf(5, byteArray);
        if (refIndex >= 0)
        {
            writeU29(out, refIndex << 1);
        }
        else
        {
            referenceTable.append(5, byteArray);
            
            // The header gives the byte count, and only length bytes starting at offset are copied
            // from the backing array.
            writeU29(out, byteArray.length << 1 | 1);
            out.write(byteArray.array, byteArray.offset, byteArray.length);
        }
    }
    
    /*
     * Object
     */
    public static void writeObjectInstance(final DataOutput out, final Object object, final boolean writeHeader,
                                final ReferenceTable referenceTable, final IObjectCreator objectCreator)
                    throws IOException
    {
        // An object already found in table 5 is written as its index << 1, with no traits or
        // properties.
        final int refIndex = referenceTable.indexOf(5, object);
        if (refIndex >= 0)
        {
            writeU29(out, refIndex << 1);
        }
        else
        {
            referenceTable.append(5, object);
            
            if (object instanceof Externalizable)
            {
                // externalizable traits
                writeU29(out, 7);

                // The class name comes from the object creator, and the traits entry is appended
                // without a lookup before the object writes its own body through writeExternal on
                // an Amf3ObjectOutput; that cast needs out to also be an OutputStream.
                final String className = objectCreator.getClassName((Externalizable) object);
                
                referenceTable.append(7, new ClassObject(className));
                writeString(out, className, referenceTable);
                ((Externalizable) object).writeExternal(new Amf3ObjectOutput((OutputStream) out, referenceTable, objectCreator));
            }
            else
            {
                final ClassObject classObject;
                
                if (object instanceof ClassObject)
                {
                    classObject = (ClassObject) object;
                }
                else
                {
                    // Plain objects are reduced to a ClassObject, whose className and property map
                    // serve as both the traits and the values.
                    classObject = objectCreator.toClassObject(object);
                }
                
                ClassObject traits = classObject;
                
                // Traits are matched in table 7; under AmfContext this is by class name, so every
                // later object of the same class reuses the traits of the first one written.
                final int traitsIndex = referenceTable.indexOf(7, traits);
                // For new traits the header is the property count << 4 | 3, so two properties give
                // 35 (0x23), followed by the class name and the property names in key order.
                if (traitsIndex < 0)
                {
                    // inline traits with the property count
                    writeU29(out, classObject.propertyValues.size() << 4 | 3);
                    
                    referenceTable.append(7, traits);
                    writeString(out, traits.className, referenceTable);
                    
                    for (final String name : traits.propertyValues.keySet())
                    {
                        writeString(out, name, referenceTable);
                    }
                }
                else
                {
                    // For known traits the stored ClassObject replaces traits and the header is
                    // traitsIndex << 2 | 1, so index 1 gives 5.
                    traits = (ClassObject) referenceTable.get(7, traitsIndex);
                    writeU29(out, traitsIndex << 2 | 1);
                }
                
                // Values follow the traits' key order and are looked up by name in the current
                // object, so a property the current object lacks is written as null and one the
                // traits lack is not written. In the inline case both loops walk the same
                // unchanged map, so names and values line up.
                for (final String name : traits.propertyValues.keySet())
                {
                    final Object value = classObject.propertyValues.get(name);
                    writeValueBody(out, value, writeHeader, true, referenceTable, objectCreator);
                }
            }
        }
    }
    
    /*
     * ArrayCollection
     */
    
    public static void writeArrayCollection(final DataOutput out, final ArrayCollection arrayCollection,
            final boolean writeHeader, final ReferenceTable referenceTable, final IObjectCreator objectCreator)
            throws IOException
    {
        final int refIndex = referenceTable.indexOf(5, arrayCollection);
        if (refIndex >= 0)
        {
            writeU29(out, refIndex << 1);
        }
        else
        {
            referenceTable.append(5, arrayCollection);
            
            // Fixed header 15, then the class name; its traits entry is appended without a lookup,
            // and the backing list is written as an ordinary value through writeValueBody.
            writeU29(out, 15);
            referenceTable.append(7, new ClassObject(ArrayCollection.CLASS_NAME));
            writeString(out, ArrayCollection.CLASS_NAME, referenceTable);
            
            writeValueBody(out, arrayCollection.array, writeHeader, true, referenceTable, objectCreator);
        }
    }
    
    /*
     * ObjectProxy
     */
    
    public static void writeObjectProxy(final DataOutput out, final ObjectProxy proxy, final boolean writeHeader,
            final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        final int refIndex = referenceTable.indexOf(5, proxy);
        if (refIndex >= 0)
        {
            writeU29(out, refIndex << 1);
        }
        else
        {
            referenceTable.append(5, proxy);
            
            // Same layout as writeArrayCollection, with the proxy's map as the single body value.
            writeU29(out, 15);
            referenceTable.append(7, new ClassObject(ObjectProxy.CLASS_NAME));
            writeString(out, ObjectProxy.CLASS_NAME, referenceTable);
            writeValueBody(out, proxy.object, writeHeader, true, referenceTable, objectCreator);
        }
    }
    
    // =================================================================
    
    private Amf3Writer() { }
}

// vim:ts=4:sw=4:et:
