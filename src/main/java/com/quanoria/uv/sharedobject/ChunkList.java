/*
 * Keeps chunks in insertion order in an array that grows by doubling, with a separate count of the
 * slots in use. add writes at the count and first grows the array if it is full, and clear only
 * resets the count. get, size and the iterator all read the same array and count. The iterator
 * reads the count afresh at each step and refuses removal.
 */
package com.quanoria.uv.sharedobject;

import com.quanoria.uv.rtmp.chunk.Chunk;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of chunks.
 */
public final class ChunkList extends AbstractList<Chunk> {

    // /////////
    // FIELDS
    // /////////

    /**
     * Chunk storage.
     */
    private Chunk[] chunks = null;

    /**
     * The number of containing list elements.
     */
    private int size = 0;

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * Constructor.
     */
    public ChunkList() {
        // The default capacity lets sixteen chunks fit before the first growth.
        this(16);

        return;
    }

    /**
     * Constructor.
     * 
     * @param initialCapacity
     *            initial capacity
     */
    public ChunkList(final int initialCapacity) {
        super();

        // Capacity must be above zero. A negative value throws NegativeArraySizeException here.
        // With zero, the doubled array is still empty, so the first add throws
        // ArrayIndexOutOfBoundsException.
        this.chunks = new Chunk[initialCapacity];
        this.size = 0;

        return;
    }

    // ////////////////
    // LIST OVERRIDES
    // ////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(final Chunk chunk) {
        // The array grows only when every slot is used. With 16 slots, the 17th add copies all 16
        // into a new 32-slot array.
        if (this.size >= this.chunks.length) {
            final Chunk[] bigger = new Chunk[2 * this.chunks.length];
            System.arraycopy(this.chunks, 0, bigger, 0, this.chunks.length);
            this.chunks = bigger;
        }

        // Post-increment stores the chunk at the old count and then counts it. A null chunk is
        // stored like any other.
        this.chunks[this.size++] = chunk;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Only the count goes to zero. The array keeps its capacity and its old entries, which
        // later adds overwrite from index 0.
        this.size = 0;

        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Chunk get(int index) {
        // Only the array's own bound is checked, so callers must keep index below size(). Slots
        // past the count may hold cleared entries or null.
        return this.chunks[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Chunk> iterator() {
        return new ChunkIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return this.size;
    }

    // ////////////
    // INTERNALS
    // ////////////

    /**
     * Chunk iterator.
     */
    private final class ChunkIterator
        implements
            Iterator<Chunk> {

        // /////////
        // FIELDS
        // /////////

        /**
         * The index of the next chunk to be returned.
         */
        private int index = 0;

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * Constructor.
         */
        public ChunkIterator() {
            super();

            return;
        }

        // //////////////////
        // PUBLIC API
        // //////////////////

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            return (this.index < ChunkList.this.size);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Chunk next() {
            if (this.index < ChunkList.this.size) {
                return ChunkList.this.chunks[this.index++];
            }

            throw new NoSuchElementException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove() {
            // Removal through the iterator is not supported, so this always throws.
            throw new UnsupportedOperationException();
        }
    }
}
