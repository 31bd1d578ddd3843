/*
 * Compares AMF values for deep, structure-aware equality and converts primitive arrays into arrays
 * of their boxed wrappers. The public deepEquals settles identical and null first values, then
 * passes the work to a recursive private form that shares one identity-based visited list across
 * the whole walk. Each branch of that form picks a rule by the runtime type of the first value.
 * Primitive arrays and byte buffers are boxed so the Object[] and List rules can compare them
 * element by element. AmfWriter also uses the box methods to turn primitive arrays into Object
 * arrays before writing them.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides utility methods for working with AMF values.
 *
 */
public final class AmfValueUtil
{
    /**
     * <p>
     * Compares two values for deep equality. Numbers are compared by their
     * <code>double</code> values, and <code>Object[]</code>, <code>List</code>
     * and primitive arrays with the same elements are treated as deeply equal.
     * </p>
     *
     * @param v1
     *            a value to compare.
     * @param v2
     *            another value to compare.
     * @return <code>true</code> if <code>v1</code> is deeply equal to
     *         <code>v2</code>.
     */
    public static boolean deepEquals(final Object v1, final Object v2)
    {
        if (v1 == v2)
        {
            return true;
        }
        else if (v1 == null)
        {
            // Reached only when v1 is null and v2 is not, so this yields false.
            return v1 == v2;
        }

        // Each top-level call gets a fresh visited list; 16 is only the starting capacity, and the
        // list grows as containers are entered.
        return deepEquals(v1, v2, new IdentityList<Object>(16));
    }


    // private methods

    // visited is the set of already visited values, to prevent infinite recursion
    private static boolean deepEquals(final Object v1, final Object v2, final Collection<Object> visited)
    {
        // Identity and null are settled before the visited check. After it, a value already on the
        // visited list on either side counts as equal, which stops the walk on cyclic structures.
        // Entries are never removed, so this also applies to a value met earlier in a sibling
        // branch.
        if (v1 == v2)
        {
            return true;
        }
        else if (v1 == null)
        {
            return v1 == v2;
        }
        else if (visited.contains(v1) || visited.contains(v2))
        {
            // prevent the infinite recursion
            return true;
        }

        if (v1 instanceof Number)
        {
            if (v2 instanceof Number)
            {
                // Any two Numbers compare by double value through Double.compare, so Integer 1
                // equals Double 1.0, NaN equals NaN, and 0.0 differs from -0.0.
                return Double.compare(((Number)v1).doubleValue(), ((Number)v2).doubleValue()) == 0;
            }
            else
            {
                // A Number never equals a non-Number, so Integer 1 and the String "1" differ.
                return false;
            }
        }

        if (v1 instanceof Object[])
        {
            final Object[] a1 = (Object[])v1;
            if (v2 instanceof Object[])
            {
                // note that a1 and a2 can have different component types
                final Object[] a2 = (Object[])v2;
                if (a1.length != a2.length)
                {
                    return false;
                }

                // Both arrays are marked before recursing, so an element that refers back to
                // either array stops at the visited check instead of looping.
                visited.add(v1);
                visited.add(v2);

                // Stops at the first unequal pair; the lengths are already equal, so index i is
                // valid in both arrays.
                for (int i = 0; i < a1.length; i++)
                {
                    if (!deepEquals(a1[i], a2[i], visited))
                    {
                        return false;
                    }
                }

                return true;
            }
            else if (v2 instanceof List)
            {
                final List l2 = (List)v2;
                if (a1.length != l2.size())
                {
                    return false;
                }

                visited.add(v1);
                visited.add(v2);

                for (int i = 0; i < a1.length; i++)
                {
                    // Object[] and List compare by position, so new Object[]{1, 2} equals a List
                    // holding 1.0 and 2.0.
                    if (!deepEquals(a1[i], l2.get(i), visited))
                    {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof List)
        {
            final List l1 = (List)v1;
            if (v2 instanceof Object[])
            {
                // Arguments are swapped so the Object[]-versus-List branch above handles this
                // pair, with the same visited list.
                return deepEquals(v2, v1, visited);
            }
            else if (v2 instanceof List)
            {
                final List l2 = (List)v2;
                if (l1.size() != l2.size())
                {
                    return false;
                }

                visited.add(v1);
                visited.add(v2);

                for (int i = 0, c = l1.size(); i < c; i++)
                {
                    if (!deepEquals(l1.get(i), l2.get(i), visited))
                    {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof Map)
        {
            final Map<Object, Object> m1 = (Map)v1;

            if (v2 instanceof Map)
            {
                final Map<Object, Object> m2 = (Map)v2;
                if (m1.size() != m2.size())
                {
                    return false;
                }

                visited.add(v1);
                visited.add(v2);

                // Sizes are equal, so finding every key of m1 in m2 means the key sets match.
                // Checking keys first keeps a missing key from being read as a null value by
                // m2.get below; for example, {a=null} and {b=null} are unequal.
                for (final Object key : m1.keySet())
                {
                    if (!m2.containsKey(key))
                    {
                        return false;
                    }
                }

                for (final Map.Entry<Object, Object> entry : m1.entrySet())
                {
                    final Object key = entry.getKey();
                    if (!deepEquals(entry.getValue(), m2.get(key), visited))
                    {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof ClassObject)
        {
            final ClassObject co1 = (ClassObject)v1;

            if (v2 instanceof ClassObject)
            {
                final ClassObject co2 = (ClassObject)v2;
                // Class names must match by equals; the two property maps are then compared by the
                // Map rules above.
                if (co1.className.equals(co2.className))
                {
                    visited.add(v1);
                    visited.add(v2);

                    return deepEquals(co1.propertyValues, co2.propertyValues, visited);
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof ByteArray)
        {
            final ByteArray ba1 = (ByteArray)v1;

            ByteArray ba2 = null;
            // A raw byte[] on the right is wrapped so both sides can be read through array, offset
            // and length.
            if (v2 instanceof byte[])
            {
                ba2 = new ByteArray((byte[])v2);
            }
            else if (v2 instanceof ByteArray)
            {
                ba2 = (ByteArray)v2;
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                // Against an Object[] or List, the bytes are boxed to Byte[] and compared element
                // by element; numbers then match by double value, so byte 7 equals Integer 7.
                return deepEquals(AmfValueUtil.box(ba1), v2, visited);
            }
            else
            {
                return false;
            }

            if (ba1.length == ba2.length)
            {
                for (int i = 0, c = ba1.length; i < c; i++)
                {
                    // Each buffer is read from its own offset, so two views over different backing
                    // arrays compare by content only.
                    if (ba1.array[ba1.offset + i] != ba2.array[ba2.offset + i])
                    {
                        return false;
                    }
                }

                visited.add(v1);
                visited.add(v2);

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof boolean[])
        {
            // A primitive array is boxed and compared by the Object[] rules. Only an array of the
            // same primitive type, an Object[] or a List can match, so an int[] and a double[]
            // holding the same numbers are unequal.
            if (v2 instanceof boolean[])
            {
                return deepEquals(AmfValueUtil.box((boolean[])v1), AmfValueUtil.box((boolean[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((boolean[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof byte[])
        {
            // A byte[] on the left is wrapped and handled by the ByteArray branch, which accepts a
            // byte[], ByteArray, Object[] or List on the right.
            return deepEquals(new ByteArray((byte[])v1), v2, visited);
        }
        else if (v1 instanceof double[])
        {
            if (v2 instanceof double[])
            {
                return deepEquals(AmfValueUtil.box((double[])v1), AmfValueUtil.box((double[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((double[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof float[])
        {
            if (v2 instanceof float[])
            {
                return deepEquals(AmfValueUtil.box((float[])v1), AmfValueUtil.box((float[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((float[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof int[])
        {
            if (v2 instanceof int[])
            {
                return deepEquals(AmfValueUtil.box((int[])v1), AmfValueUtil.box((int[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((int[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof short[])
        {
            if (v2 instanceof short[])
            {
                return deepEquals(AmfValueUtil.box((short[])v1), AmfValueUtil.box((short[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((short[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else if (v1 instanceof long[])
        {
            if (v2 instanceof long[])
            {
                return deepEquals(AmfValueUtil.box((long[])v1), AmfValueUtil.box((long[])v2));
            }
            else if (v2 instanceof Object[] || v2 instanceof List)
            {
                return deepEquals(AmfValueUtil.box((long[])v1), v2);
            }
            else
            {
                return false;
            }
        }
        else
        {
            // Anything else, including Strings and a null v2, falls back to v1.equals(v2).
            return v1.equals(v2);
        }
    }

    /**
     * Boxes each element into a new array of the same length; an empty input gives an empty
     * result.
     */
    public static Boolean[] box(final boolean[] a)
    {
        final Boolean[] box = new Boolean[a.length];
        for (int i = 0; i < box.length; i++)
        {
            // Uses the Boolean.TRUE and Boolean.FALSE constants rather than allocating.
            box[i] = a[i] ? Boolean.TRUE : Boolean.FALSE;
        }
        return box;
    }

    public static Byte[] box(final byte[] a)
    {
        final Byte[] box = new Byte[a.length];
        for (int i = 0; i < box.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    /**
     * Copies only the length bytes starting at offset, not the whole backing array.
     */
    public static Byte[] box(final ByteArray ba)
    {
        final Byte[] box = new Byte[ba.length];
        for (int i = 0; i < box.length; i++)
        {
            box[i] = ba.array[ba.offset + i];
        }
        return box;
    }

    public static Double[] box(final double[] a)
    {
        final Double[] box = new Double[a.length];
        for (int i = 0; i < a.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    public static Float[] box(final float[] a)
    {
        final Float[] box = new Float[a.length];
        for (int i = 0; i < a.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    public static Integer[] box(final int[] a)
    {
        final Integer[] box = new Integer[a.length];
        for (int i = 0; i < a.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    public static Short[] box(final short[] a)
    {
        final Short[] box = new Short[a.length];
        for (int i = 0; i < a.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    public static Long[] box(final long[] a)
    {
        final Long[] box = new Long[a.length];
        for (int i = 0; i < a.length; i++)
        {
            box[i] = a[i];
        }
        return box;
    }

    /**
     * Private so this holder of static methods is never instantiated.
     */
    private AmfValueUtil()
    {
    }


    // inner classes

    /**
     * Works exactly like <code>ArrayList</code> but uses reference identity
     * instead of {@link Object#equals(Object) equality} to determine if an
     * element is in the list.
     */
    private static final class IdentityList<T> extends ArrayList<T>
    {
        private static final long serialVersionUID = 1L;


        // public instance constructors

        public IdentityList(final int initialCapacity)
        {
            super(initialCapacity);
        }


        // public methods

        @Override
        public boolean contains(final Object object)
        {
            // Linear scan with ==, so two distinct but equal containers are never confused and a
            // cyclic container's equals is never called; each lookup costs time in proportion to
            // the list size.
            for (int i = 0, c = size(); i < c; i++)
            {
                if (get(i) == object)
                {
                    return true;
                }
            }

            return false;
        }
    }
}
