package com.quanoria.uv.amf3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.amf.AmfValueUtil;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.XMLDocument;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.amf.support.ObjectCreator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class Amf3CodecTest
{
    public static class Point
    {
        public int x;
        public String name;

        public Point()
        {
        }

        Point(final int x, final String name)
        {
            this.x = x;
            this.name = name;
        }

        @Override
        public boolean equals(final Object o)
        {
            return (o instanceof Point) && ((Point) o).x == x && java.util.Objects.equals(((Point) o).name, name);
        }

        @Override
        public int hashCode()
        {
            return x;
        }
    }

    private static byte[] write(final Object value) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[8192]);
        Amf3Writer.writeValue(out, value, new AmfContext(), new ObjectCreator());
        return Arrays.copyOf(out.getArray().array, out.getWritten());
    }

    @Test
    void valuesRoundTripWithReferences() throws Exception
    {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", "v");
        map.put("n", 1.5);
        final Map<String, Object> assoc = new LinkedHashMap<>();
        assoc.put("key", "value");
        final Point point = new Point(7, "p");

        final Object[] values = {
            7, -5, 300000000L, 2.5, Boolean.FALSE, null, "a\u0000b \uD83D\uDE00", "",
            new Date(1700000000123L), new XMLDocument("<x/>"), Arrays.asList(1, "two"),
            new Array(assoc, new ArrayList<Object>(Arrays.asList("e"))), new ByteArray(new byte[] {1, 2, 3}),
            new ArrayCollection(new ArrayList<Object>(Arrays.asList("c"))), new ObjectProxy(assoc),
            point, new Point(8, "q"), map, map, point, "a\u0000b \uD83D\uDE00"
        };
        final byte[] bytes = write(values);

        final List<?> a = (List<?>) Amf3DataReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator(Point.class));
        final List<?> b = (List<?>) Amf3StreamReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator(Point.class));
        for (final List<?> read : Arrays.asList(a, b))
        {
            assertTrue(AmfValueUtil.deepEquals(values, read), String.valueOf(read));
            assertSame(read.get(17), read.get(18));
            assertSame(read.get(15), read.get(19));
        }
    }

    @Test
    void objectMembersCarryNoAmf0SwitchMarker() throws Exception
    {
        final Map<String, Object> props = new LinkedHashMap<>();
        props.put("x", 1);
        final ClassObject object = new ClassObject("P", props);

        // 0x11 switch, object marker, inline traits of one sealed member, "P", "x", integer 1
        assertArrayEquals(new byte[] {0x11, 0x0A, 0x13, 0x03, 'P', 0x03, 'x', 0x04, 0x01}, write(object));
        final ArrayCollection collection = new ArrayCollection(new ArrayList<Object>(Arrays.asList(1)));
        final byte[] bytes = write(collection);
        // ... "ArrayCollection", then its body: array marker, one dense element, no keys, integer 1
        assertArrayEquals(new byte[] {'n', 0x09, 0x03, 0x01, 0x04, 0x01}, Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
    }

    public static class Ext implements Externalizable
    {
        public Object value;

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException
        {
            out.writeObject(value);
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
        {
            value = in.readObject();
        }
    }

    @Test
    void externalizableAndDocumentValues() throws Exception
    {
        final Ext ext = new Ext();
        ext.value = "inside";
        final byte[] bytes = write(Arrays.asList(ext, "after"));

        // a class the creator knows reads its own body
        final List<?> read = (List<?>) Amf3DataReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator(Ext.class));
        assertEquals("inside", ((Ext) read.get(0)).value);
        assertEquals("after", read.get(1));
        // an unknown one cannot be skipped, so reading stops instead of going on at the wrong offset
        assertThrows(IOException.class, () -> Amf3DataReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator()));
        assertThrows(IOException.class, () -> Amf3StreamReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator()));

        // a DOM document goes out as its markup
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("a"));
        assertEquals(new XMLDocument("<a/>"), Amf3StreamReader.readValue(new ByteArrayInputStream(write(doc), 0), new AmfContext(), null));
    }
}
