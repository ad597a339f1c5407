/*
 * Checks that Key sorts by numeric value whether built from a number or a zero-padded digit
 * string, so 9, "0000000010" and 100 come out in that order. A Key reused through setValue finds
 * the matching entry and hashes like a new Key, and a non-numeric name matches no numeric key.
 */
package nop.ndsc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

public class KeyTest {

    @Test
    public void keysSortNumericallyAndMatchByValue() {
        TreeMap<Key, String> map = new TreeMap<Key, String>();
        map.put(new Key("0000000010"), "ten");
        map.put(new Key(9), "nine");
        map.put(new Key(100), "hundred");
        assertEquals(Arrays.asList("nine", "ten", "hundred"), Arrays.asList(map.values().toArray()));
        Key search = new Key(0);
        assertEquals("ten", map.get(search.setValue(10)));
        assertEquals(new Key(10).hashCode(), search.hashCode());
    }

    @Test
    public void nonNumericNameMatchesNoRecord() {
        TreeMap<Key, String> map = new TreeMap<Key, String>();
        map.put(new Key(1), "one");
        assertFalse(map.containsKey(new Key("legacyColumn")));
    }
}
