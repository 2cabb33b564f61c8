/*
 * Checks that setting index 5 on an array of capacity 2 keeps the earlier values and stores the
 * new one. It also checks that reading far past the end returns null instead of throwing.
 */
package app.collections;

import static org.junit.Assert.*;

import org.junit.Test;

public class GrowableArrayTest {
    @Test public void setPastCapacityKeepsValuesAndGetPastEndIsNull() {
        GrowableArray array = new GrowableArray(2);
        array.set(0, "a");
        array.set(1, "b");
        array.set(5, "c");
        assertEquals("a", array.get(0));
        assertEquals("b", array.get(1));
        assertEquals("c", array.get(5));
        assertNull(array.get(100));
    }
}
