/*
 * Reads every other slot of a shared array as a fixed-size, read-only list, so one interleaved
 * key/value array can serve as a key list without copying.
 */
package com.telnemex;

import java.util.AbstractList;

/** 交错键值数组的只读视图：第 i 个元素为 array[offset + 2*i]。 */
public final class SubArrayList extends AbstractList {
    public final Object[] array;
    public final int offset;
    public final int size;

    public SubArrayList(final Object[] array, final int offset, final int size) {
        this.array = array;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public Object get(final int index) {
        // Bounds are checked against size, not the array length. For example, offset 0 with size 3
        // reads slots 0, 2 and 4.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return array[offset + 2 * index];
    }

    @Override
    public int size() {
        return size;
    }
}
