/*
 * Presents a map's interleaved key/value array as a read-only set of entries. Iteration walks the
 * first size pairs and builds a fresh immutable entry for each one, while membership asks the
 * owning map for the key instead of scanning the array.
 */
package com.telnemex;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/** ImmutableHashMap 的只读条目集合。 */
public final class ImmutableEntrySet extends AbstractSet {
    public final ImmutableHashMap map;
    public final Object[] keysAndValues;
    public final int size;

    public ImmutableEntrySet(final ImmutableHashMap map, final Object[] keysAndValues, final int size) {
        this.map = map;
        this.keysAndValues = keysAndValues;
        this.size = size;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public Object next() {
                // Throws once all size pairs have been returned, as the Iterator contract
                // requires.
                if (!hasNext()) throw new java.util.NoSuchElementException();
                // For pair i the key sits at 2*i and the value at 2*i+1; the third pair, for
                // example, reads slots 4 and 5.
                final int i = 2 * next++;
                return new AbstractMap.SimpleImmutableEntry(keysAndValues[i], keysAndValues[i + 1]);
            }
        };
    }

    @Override
    public boolean contains(final Object o) {
        if (!(o instanceof Map.Entry)) return false;
        final Map.Entry entry = (Map.Entry) o;
        final Object value = map.get(entry.getKey());
        // A null value from the map counts as absent, so an entry whose value is null is never
        // reported as contained.
        return value != null && Objects.equals(value, entry.getValue());
    }

    @Override
    public int size() {
        return size;
    }
}
