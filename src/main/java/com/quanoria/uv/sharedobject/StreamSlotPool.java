package com.quanoria.uv.sharedobject;

import com.quanoria.uv.message.InvokeMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stream slot pool.
 */
public final class StreamSlotPool {

    // /////////
    // FIELDS
    // /////////

    /**
     * Stream slots.
     */
    private PendingInvoke[] slots = null;

    /**
     * Atomically allocated invoke ID.
     */
    private AtomicInteger nextId = null;

    /**
     * Last allocated ID.
     */
    private volatile int lastAllocated = -1;

    // /////////////
    // CONSTRUCTOR
    // /////////////

    /**
     * Constructor.
     * 
     * @param capacity
     *            pool capacity
     */
    public StreamSlotPool(final int capacity) {
        // IDs start at 1 by default.
        this(capacity, 1);

        return;
    }

    /**
     * Constructor.
     * 
     * @param capacity
     *            pool capacity
     * @param firstId
     *            the first ID to begin with
     */
    public StreamSlotPool(final int capacity, final int firstId) {
        super();

        // Capacity is only the starting slot count; insert doubles it when every slot is taken.
        this.slots = new PendingInvoke[capacity];
        this.nextId = new AtomicInteger(firstId);

        return;
    }

    // //////////////////
    // PUBLIC API
    // //////////////////

    /**
     * Gets the last allocated ID.
     * 
     * @return allocated ID
     */
    public int getLastAllocated() {
        // -1 until allocateId has run once.
        return this.lastAllocated;
    }

    /**
     * Atomically allocates a new ID.
     * 
     * @return allocated ID
     */
    public int allocateId() {
        // getAndIncrement hands out each value once, even across threads: with firstId 1 the calls
        // return 1, 2, 3. After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return this.lastAllocated = this.nextId.getAndIncrement();
    }

    /**
     * Gets the number of pending invokes.
     * 
     * @return number of pending invokes
     */
    public synchronized int size() {
        // Scans the whole array, so the cost grows with capacity, not with the number of pending
        // invokes.
        int count = 0;
        for (final PendingInvoke invoke : this.slots) {
            if (invoke != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Clears the pool.
     */
    public synchronized void clear() {

        // allocate new array
        this.slots = new PendingInvoke[this.slots.length];

        return;
    }

    /**
     * Inserts invocation.
     * 
     * @param invoke
     *            invoke to insert
     */
    public synchronized void insert(PendingInvoke invoke) {
        // Fills the first free slot, so slots freed by removeSlot are reused before the array
        // grows.
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) {
                this.slots[i] = invoke;
                return;
            }
        }

        // no slot found
        final PendingInvoke[] bigger = new PendingInvoke[2 * this.slots.length];
        // When full, the array doubles and the invoke goes into the first new slot. Example: 4
        // full slots become 8, with the invoke at index 4.
        System.arraycopy(this.slots, 0, bigger, 0, this.slots.length);
        bigger[this.slots.length] = invoke;
        this.slots = bigger;

        return;
    }

    /**
     * Removes pending invoke.
     * 
     * @param message
     *            message received
     * @return matching pending invoke, or <code>null</code>
     */
    public synchronized PendingInvoke removeSlot(InvokeMessage message) {
        for (int i = 0; i < this.slots.length; i++) {
            final PendingInvoke invoke = this.slots[i];
            // Matches on invokeId only. With duplicate IDs, the first matching slot is taken and
            // the others stay.
            if (invoke != null && invoke.message.invokeId == message.invokeId) {
                this.slots[i] = null; // free the slot for the next invoke
                return invoke;
            }
        }

        return null;
    }
}
