/*
 * Exposes a map's keys as a read-only set: iteration and size come from the SubArrayList view,
 * while contains goes to the map's own key lookup.
 */
package com.telnemex;

import java.util.AbstractSet;
import java.util.Iterator;

/** ImmutableHashMap 的只读键集合。 */
public final class ImmutableKeySet extends AbstractSet {
    public final ImmutableHashMap map;
    public final SubArrayList keys;

    public ImmutableKeySet(final ImmutableHashMap map, final SubArrayList keys) {
        this.map = map;
        this.keys = keys;
    }

    @Override
    public Iterator iterator() {
        return keys.iterator();
    }

    @Override
    public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    @Override
    public int size() {
        return keys.size();
    }
}
