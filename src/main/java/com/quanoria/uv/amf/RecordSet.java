package com.quanoria.uv.amf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecordSet holds a paged data set. The values in this class correspond to the values stored in a
 * "serverInfo" object.
 */
public final class RecordSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of the class of the "serverInfo" object.
     */
    public static final String CLASS_NAME = "RecordSet";

    /**
     * Key of RecordSet properties map.
     */
    public static final String SERVER_INFO   = "serverInfo";

    /**
     * Key of RecordSet properties map.
     */
    public static final String ID            = "id";

    /**
     * Key of RecordSet properties map.
     */
    public static final String TOTAL_COUNT   = "totalCount";

    /**
     * Key of RecordSet properties map.
     */
    public static final String INITIAL_DATA  = "initialData";

    /**
     * Key of RecordSet properties map.
     */
    public static final String ROWS          = "rows";

    /**
     * Key of RecordSet properties map.
     */
    public static final String CURSOR        = "cursor";

    /**
     * Key of RecordSet properties map.
     */
    public static final String SERVICE_NAME  = "serviceName";

    /**
     * Key of RecordSet properties map.
     */
    public static final String COLUMN_NAMES  = "columnNames";

    /**
     * Key of RecordSet properties map.
     */
    public static final String VERSION       = "version";

    /**
     * Name of remote object service.
     */
    private String serviceName = null;

    /**
     * Identification of RecordSet object.
     */
    private Object id = null;

    /**
     * Current version of RecordSet.
     */
    private int version = 0;

    /**
     * Names of columns in RecordSet.
     */
    private List<String> columns = null;

    /**
     * The number of rows, or objects, in the RecordSet.
     */
    private int totalCount = 0;

    /**
     * Index position of the first record in the set of records that is
     * returned as the <code>initialData</code> value.
     */
    private int cursor = 0;

    /**
     * The list of values for RecordSet object.
     */
    private List<List<Object>> data = null;

    /**
     * Fills the given record set from the given <code>Map</code>.
     * @param that the record set to fill
     * @param object <code>Map</code> which represents fields of record set
     * @return the <code>that</code> record set
     */
    @SuppressWarnings("unchecked")
    public static RecordSet toRecordSet(final RecordSet that, final Map<String, Object> object)
    {
        // All fields come from the nested serverInfo map. A missing or non-Map serverInfo leaves
        // the record set unchanged.
        final Object serverInfo = object.get(SERVER_INFO);

        if (serverInfo != null && serverInfo instanceof Map)
        {
            final Map<String, Object> m = (Map<String, Object>)serverInfo;
            that.setServiceName((String)m.get(SERVICE_NAME));
            that.setId(m.get(ID));
            // version, totalCount and cursor must be present as Integer. A missing key unboxes
            // null and throws NullPointerException, and a Long or Double throws
            // ClassCastException. The AMF0 readers give Integer only for whole numbers strictly
            // inside the int range.
            that.setVersion((Integer)m.get(VERSION));
            // These casts are unchecked; element types are only checked when the elements are
            // used.
            that.setColumns((List<String>)m.get(COLUMN_NAMES));
            that.setTotalCount((Integer)m.get(TOTAL_COUNT));
            that.setCursor((Integer)m.get(CURSOR));
            that.setData((List<List<Object>>)m.get(INITIAL_DATA));
        }

        return that;
    }

    /**
     * Converts record set object to the given <code>Map</code> with fields.
     * @param that the record set object <code>RecordSet</code> for conversion
     * @return <code>Map</code> which represents fields of record set
     */
    public static Map<String, Object> toObject(final RecordSet that)
    {
        // This produces the shape toRecordSet reads back, so toRecordSet(new RecordSet(),
        // toObject(rs)) restores all seven fields. HashMap keeps no key order.
        final Map<String, Object> serverInfo = new HashMap<String, Object>();
        serverInfo.put(SERVICE_NAME, that.getServiceName());
        serverInfo.put(ID, that.getId());
        serverInfo.put(VERSION, that.getVersion());
        serverInfo.put(COLUMN_NAMES, that.getColumns());
        serverInfo.put(TOTAL_COUNT, that.getTotalCount());
        serverInfo.put(CURSOR, that.getCursor());
        serverInfo.put(INITIAL_DATA, that.getData());

        final Map<String, Object> m = new HashMap<String, Object>();
        m.put(SERVER_INFO, serverInfo);
        return m;
    }

    public static ClassObject toClassObject(final RecordSet that)
    {
        // The class name matches the one the readers give a record set.
        return new ClassObject(CLASS_NAME, toObject(that));
    }

    public static final class FetchingMode
    {
        public static final String ON_DEMAND = "ondemand";
        public static final String ALL       = "fetchall";
        public static final String PAGE      = "page";

        private FetchingMode()
        {
            // empty
        }
    }

    /**
     * The getters return the stored lists themselves, not copies, so changes through them alter
     * this record set.
     */
    public final List<String> getColumns()
    {
        return this.columns;
    }

    public final void setColumns(final List<String> columns)
    {
        this.columns = columns;
    }

    public final int getCursor()
    {
        return this.cursor;
    }

    public final void setCursor(final int cursor)
    {
        this.cursor = cursor;
    }

    public final List<List<Object>> getData()
    {
        return this.data;
    }

    public final void setData(final List<List<Object>> data)
    {
        this.data = data;
    }

    public final Object getId()
    {
        return this.id;
    }

    public final void setId(final Object id)
    {
        this.id = id;
    }

    public final String getServiceName()
    {
        return this.serviceName;
    }

    public final void setServiceName(final String serviceName)
    {
        this.serviceName = serviceName;
    }

    public final int getTotalCount()
    {
        return this.totalCount;
    }

    public final void setTotalCount(final int totalCount)
    {
        this.totalCount = totalCount;
    }

    public final int getVersion()
    {
        return this.version;
    }

    public final void setVersion(final int version)
    {
        this.version = version;
    }
}
