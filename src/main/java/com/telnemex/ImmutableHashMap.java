/*
 * Read-only Map over a flat array of alternating keys and values, plus an index table whose
 * element width (byte, short or int) comes with the constructor arguments. get hashes the key with
 * AbiHashes.smear and probes the table linearly until it reaches the empty marker or a matching
 * key; containsKey and getOrDefault both build on get. The key set, value list and entry set are
 * created on first use and cached in transient fields. Every mutator throws
 * UnsupportedOperationException.
 */
package com.telnemex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 不可变的开放寻址哈希映射。 */
public final class ImmutableHashMap implements Map, Serializable {
    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsKey(Object key) {
        // Absence is judged only by a null result from get.
        return get(key) != null;
    }

    public transient SubArrayList values;

    @Override
    public final boolean containsValue(Object value) {
        SubArrayList v = values;
        if (v == null) {
            // Built on first use and then reused here and by values().
            v = new SubArrayList(keysAndValues, 1, size);
            values = v;
        }
        return v.contains(value);
    }

    public transient ImmutableEntrySet entries;

    @Override
    public final Set entrySet() {
        ImmutableEntrySet es = entries;
        if (es == null) {
            es = new ImmutableEntrySet(this, keysAndValues, size);
            entries = es;
        }
        return es;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Map) {
            Map that = (Map)obj;
            // Comparing entry sets follows the Map contract, so any Map with the same mappings is
            // equal, whatever its class.
            return entrySet().equals(that.entrySet());
        }
        return false;
    }

    @Override
    public final Object get(Object key) {
        Object result = null;
        final Object[] keysAndValues = this.keysAndValues;
        int size = this.size;
        if (key != null) {
            // A single mapping needs no index table: its key is at slot 0 and its value at slot 1.
            if (size == 1) {

                if (Objects.requireNonNull(keysAndValues[0]).equals(key)) {
                    result = Objects.requireNonNull(keysAndValues[1]);
                }
            } else {
                final Object keyTable = table;
                // A null table with a size other than 1 always yields null, as for EMPTY.
                if (keyTable != null) {
                    int i;
                    if (keyTable instanceof byte[]) {
                        final byte[] table = (byte[]) keyTable;
                        // The mask only wraps correctly when table.length is a power of two; e.g.
                        // length 8 gives mask 7, so hash 13 starts at slot 5 and probing runs 5,
                        // 6, 7, 0.
                        final int mask = table.length - 1;
                        // 线性探测
                        for (int h = AbiHashes.smear(key.hashCode()); ; h++) {
                            // Masking with 0xFF turns the stored byte -1 into 255, the empty
                            // marker, so a byte table can only point at array positions 0 to 254.
                            i = table[h & mask] & 0xFF;
                            if (i == 0xFF) {
                                // 空槽（-1 以 0xFF 存储）
                                break;
                            }
                            if (key.equals(keysAndValues[i])) {
                                // Stored indices point at keys, which sit at even positions; i ^ 1
                                // moves to the following value, e.g. key at 6 gives value at 7.
                                result = keysAndValues[i ^ 1];
                                break;
                            }
                        }
                    } else if (keyTable instanceof short[]) {
                        final short[] table = (short[]) keyTable;
                        final int mask = table.length - 1;
                        // 线性探测
                        for (int h = AbiHashes.smear(key.hashCode()); ; h++) {
                            // Same probe with 16-bit entries; 0xFFFF is the empty marker here.
                            i = table[h & mask] & 0xFFFF;
                            if (i == 0xFFFF) {
                                break;
                            }
                            if (key.equals(keysAndValues[i])) {
                                result = keysAndValues[i ^ 1];
                                break;
                            }
                        }
                    } else {
                        final int[] table = (int[]) keyTable;
                        final int mask = table.length - 1;
                        // 线性探测
                        for (int h = AbiHashes.smear(key.hashCode()); ; h++) {
                            // int entries hold -1 directly as the empty marker.
                            i = table[h & mask];
                            if (i == -1) {
                                break;
                            }
                            if (key.equals(keysAndValues[i])) {
                                result = keysAndValues[i ^ 1];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        Object v = get(key);
        return v != null ? v : defaultValue;
    }

    @Override
    public final int hashCode() {
        // Sums the entry hash codes as the Map.hashCode contract requires, and caches the entry
        // set just as entrySet does.
        ImmutableEntrySet es = entries;
        if (es == null) {
            es = new ImmutableEntrySet(this, keysAndValues, size);
            entries = es;
        }
        int result = 0;
        for (Object o : es) {
            result += o != null ? o.hashCode() : 0;
        }
        return result;
    }

    @Override
    public final boolean isEmpty() {
        return size() == 0;
    }

    public transient ImmutableKeySet keys;

    @Override
    public final Set keySet() {
        ImmutableKeySet ks = keys;
        if (ks == null) {
            ks = new ImmutableKeySet(this, new SubArrayList(keysAndValues, 0, size));
            keys = ks;
        }
        return ks;
    }

    @Override
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void putAll(Map m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
        return size;
    }

    /**
     * 空映射。
     */
    public static final ImmutableHashMap EMPTY = new ImmutableHashMap(null, new Object[0], 0);

    /*
      * 字节：将索引存储到keysAndValues .
      * short: 16 bit:索引存到keysAndValues.
      * 整数：32位:索引keysAndValues .
      */
    public final transient Object table;
    /*
      * 偶数下标为键，奇数下标为值
      */
    public final transient Object[] keysAndValues;

    /**
     * Counts mappings, not array slots; each mapping takes two positions in keysAndValues.
     */
    public final transient int size;

    /**
     * Stores the arrays as given, without copying, so the table must already match keysAndValues
     * and neither may change afterwards.
     */
    public ImmutableHashMap(Object table, Object[] keysAndValues, int size) {
        this.table = table;
        this.keysAndValues = keysAndValues;
        this.size = size;
    }

    @Override
    public final String toString() {
        int numEntries = size;
        ConsentUtils.checkNonNegative("size", size);
        // Reserves about 8 characters per entry; the product is computed as a long and capped at
        // 2^30 so a large size cannot overflow int, e.g. 3 entries reserve 24.
        StringBuilder result = new StringBuilder((int) Math.min(numEntries * 8L, 1 << 30));
        result.append('{');
        boolean first = true;
        for (Object entry : entrySet()) {
            if (!first) {
                result.append(", ");
            }

            Map.Entry mapEntry = (Map.Entry) entry;
            result.append(mapEntry.getKey());
            result.append('=');
            result.append(mapEntry.getValue());
            first = false;
        }
        result.append('}');
        return result.toString();
    }

    @Override
    public final Collection values() {
        SubArrayList v = values;
        if (v == null) {
            v = new SubArrayList(keysAndValues, 1, size);
            values = v;
        }
        return v;
    }

}
