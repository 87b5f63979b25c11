/*
 * Checks ImmutableHashMap against a java.util.HashMap holding the same pairs, using a helper that
 * builds the byte probe table by hand with AbiHashes.smear. Keys and values sit alternately in one
 * flat array, and each table slot holds the array index of a key. A slot value of 4, for example,
 * points at the key at index 4, with its value at index 5.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ImmutableHashMapTest {
    /** Lays out a byte[] table the way the map probes it: smeared hash, linear probing, 0xFF empty. */
    private static ImmutableHashMap mapOf(final Object... keysAndValues) {
        // The table has eight slots filled with -1 as the empty mark, and the probe loop needs a
        // free slot, so this helper takes at most eight pairs.
        final byte[] table = new byte[8];
        Arrays.fill(table, (byte) -1);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A taken slot moves the probe on by one, and & 7 wraps it, so a key whose smeared
            // hash ends in 7 goes to slot 0 when slot 7 is taken.
            int h = AbiHashes.smear(keysAndValues[i].hashCode());
            while (table[h & 7] != -1) h++;
            table[h & 7] = (byte) i;
        }
        return new ImmutableHashMap(table, keysAndValues, keysAndValues.length / 2);
    }

    @Test
    public void answersLikeAMapOfTheSamePairs() {
        final ImmutableHashMap map = mapOf("a", 1, "b", 2, "c", 3);
        final Map<Object, Object> same = new HashMap<>();
        same.put("a", 1);
        same.put("b", 2);
        same.put("c", 3);
        assertEquals(2, map.get("b"));
        assertNull(map.get("z"));
        assertTrue(map.containsKey("c"));
        assertFalse(map.containsKey("z"));
        assertTrue(map.containsValue(3));
        assertFalse(map.containsValue(4));
        assertEquals(same.keySet(), map.keySet());
        assertTrue(map.keySet().contains("a"));
        // values() and toString follow the order of the flat array, not the order of the probe
        // table.
        assertEquals(Arrays.asList(1, 2, 3), map.values());
        assertEquals(same.entrySet(), map.entrySet());
        assertTrue(map.equals(same));
        assertTrue(same.equals(map));
        assertEquals(same.hashCode(), map.hashCode());
        assertEquals("{a=1, b=2, c=3}", map.toString());
        assertThrows(UnsupportedOperationException.class, () -> map.put("d", 4));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().add("d"));
    }

    @Test
    public void singleEntryAndEmptyMapsProbeNoTable() {
        // A one-pair map built with a null table still answers get.
        assertEquals("v", new ImmutableHashMap(null, new Object[] {"k", "v"}, 1).get("k"));
        assertNull(ImmutableHashMap.EMPTY.get("k"));
        assertEquals("{}", ImmutableHashMap.EMPTY.toString());
    }
}
