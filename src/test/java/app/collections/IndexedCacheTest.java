/*
 * Checks that IndexedCache keeps the first value put for a key and keeps its entries linked in
 * insertion order when one is removed.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IndexedCacheTest {

    @Test
    public void keepsFirstValueAndLinksEntries() {
        IndexedCache<String, Integer> cache = new IndexedCache<>();
        assertNull(cache.put("a", 1));
        assertNull(cache.put("b", 2));
        assertNull(cache.put("c", 3));
        // A second put keeps the first value and returns it.
        assertEquals(Integer.valueOf(1), cache.put("a", 9));
        // The entry before "b" is "a", still holding 1 after the put of 9.
        assertEquals(Integer.valueOf(1), cache.getPreviousEntry("b").getValue());
        // The first entry has no predecessor.
        assertNull(cache.getPreviousEntry("a"));

        // Removing a node links its neighbours.
        assertEquals(Integer.valueOf(2), cache.remove("b"));
        assertFalse(cache.contains("b"));
        // Removing "b" links "c" directly back to "a".
        assertEquals("a", cache.getPreviousEntry("c").getKey());
        // A removed key has no entry, so the lookup gives null.
        assertNull(cache.getPreviousEntry("b"));
    }
}
