package com.quanoria.uv.amf;

/**
 * Simple reference class storing reference index and all necessary information
 * for resolve reference object from reference table.
 */
public final class Reference
{
	/**
     * Index of owner of reference.
     */
    public final int ownerIndex;

	/**
     * Index of reference.
     */
    public final int index;

	/**
	 * This may be null; resolve then returns "".
	 */
	private final ReferenceTable table;

	/**
     * Creates a new reference object.
     * @param ownerIndex the index of owner of reference
     * @param index the index of reference
     * @param table the reference table from where reference resolving
	 */
    public Reference(final int ownerIndex, final int index, final ReferenceTable table)
	{
		this.ownerIndex = ownerIndex;
		this.index  = index;
		this.table  = table;
	}

	/**
     * Creates a new reference object for top-level reference index (index of owner
     * equals to zero).
     * @param index the index of reference
     * @param table the reference table from where reference resolving
	 */
    public Reference(final int index, final ReferenceTable table)
	{
		// Owner index 0 is the top-level table; the AMF0 readers create references this way.
		this.ownerIndex = 0;
		this.index  = index;
		this.table  = table;
	}

	/**
     * Creates a new top-level reference object without reference table.
     * @param index the index of reference
	 */
    public Reference(final int index)
	{
		this(index, null);
    }

	/**
     * Resolves reference value from reference table.
     * @return the object resolved from reference table, or an empty string if there is no table
	 */
    public Object resolve()
    {
    	// Without a table the result is "" rather than null, so callers cannot tell it from a
    	// resolved empty string.
    	return (this.table == null) ? "" : this.table.get(this.ownerIndex, this.index);
	}

    @Override
    public String toString()
    {
    	// The owner index is not shown.
    	return "Reference [" + this.index + "]";
    }
}
