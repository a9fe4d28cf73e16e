/*
 * Checks that ImmutableList behaves like a read-only java.util.List. The list is built by copyOf,
 * read by index and with iterators in both directions, sliced with subList, and compared with
 * other List types through equals and hashCode. A second test checks copyIntoArray, whose return
 * value is the array index just past the last element written.
 */
package util.immutable;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

public class ImmutableListTest {

    @Test
    public void copiesReadsAndComparesLikeAList() {
        // copyOf rejects a null element, and the exception message names its position.
        NullPointerException npe = assertThrows(NullPointerException.class,
                () -> ImmutableList.copyOf(Arrays.asList("a", "b", null)));
        assertEquals("at index 2", npe.getMessage());

        List<String> source = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));
        ImmutableList list = ImmutableList.copyOf(source);
        // Changing the source after copying does not reach the list, so copyOf holds its own copy
        // of the elements.
        source.set(0, "z");
        assertEquals("a", list.get(0));
        assertEquals("e", list.get(4));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(5));

        StringBuilder forward = new StringBuilder();
        for (Object o : list) forward.append(o);
        StringBuilder back = new StringBuilder();
        // listIterator(5) starts after the last element, so previous() walks back from "e"; 6 is
        // past the end and throws.
        for (ListIterator it = list.listIterator(5); it.hasPrevious(); ) back.append(it.previous());
        assertEquals("abcde", forward.toString());
        assertEquals("edcba", back.toString());
        assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(6));
        assertFalse(ImmutableList.copyOf(new ArrayList<>()).iterator().hasNext());

        ImmutableList sub = list.subList(1, 3);
        assertEquals(Arrays.asList("b", "c"), sub);
        // Equality is checked both ways, and the hash must match a plain List with the same
        // elements.
        assertEquals(sub, Arrays.asList("b", "c"));
        assertEquals(Arrays.asList("b", "c").hashCode(), sub.hashCode());
        assertEquals("c", sub.subList(1, 2).get(0));
        // A sub-list's indexes are bounded by its own size of 2, not by the size of the parent
        // list.
        assertThrows(IndexOutOfBoundsException.class, () -> sub.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(3, 2));
        assertEquals(Arrays.asList("b", "c"), ImmutableList.copyOf(sub));
        // Copying a list that is already an ImmutableList returns the same instance, and an empty
        // slice returns the shared empty list.
        assertSame(list, ImmutableList.copyOf(list));
        assertSame(ImmutableList.of(), list.subList(2, 2));

        assertEquals(list, new LinkedList<>(Arrays.asList("a", "b", "c", "d", "e")));
        assertNotEquals(list, new LinkedList<>(Arrays.asList("a", "b", "c", "d", "x")));
        assertNotEquals(list, Arrays.asList("a", "b", "c", "d"));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e").hashCode(), list.hashCode());
        assertThrows(UnsupportedOperationException.class, () -> list.remove("x"));
        // Mutating calls, including set through an iterator, throw instead of changing the list.
        assertThrows(UnsupportedOperationException.class, () -> list.listIterator().set("x"));
    }

    @Test
    public void copiesIntoAnArrayAfterWhatItHolds() {
        Object[] dst = {"x", null, null, null, null, null};
        ImmutableList list = ImmutableList.copyOf(Arrays.asList("a", "b", "c"));
        // Three elements written from index 1 fill slots 1 to 3, so the returned next free index
        // is 1 + 3 = 4.
        assertEquals(4, list.copyIntoArray(dst, 1));
        // The sub-list "b","c" is written at 4 and 5, so the returned index is 4 + 2 = 6.
        assertEquals(6, list.subList(1, 3).copyIntoArray(dst, 4));
        assertArrayEquals(new Object[] {"x", "a", "b", "c", "b", "c"}, dst);
    }
}
