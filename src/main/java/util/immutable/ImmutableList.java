/*
 * Base for read-only random-access lists in which contains, indexOf, lastIndexOf, equals, hashCode
 * and copyIntoArray rest only on size() and get(int) from the subclass. The index-based mutators
 * here all throw UnsupportedOperationException. copyOf and of produce RegularImmutableList
 * instances and share its EMPTY instance for zero length, and subList likewise returns this or
 * EMPTY when it can before building a SubList view.
 */
package util.immutable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {

    /**
     * Handed out for every empty list instead of a new ListItr each time.
     */
    private static final ImmutableListIterator EMPTY_ITR = new ListItr(RegularImmutableList.EMPTY, 0);

    ImmutableList() {}

    /**
     * Returns an immutable list containing the elements of the specified collection, in the
     * order they are returned by the collection's iterator.
     *
     * @throws NullPointerException if any of the collection elements is null
     */
    public static ImmutableList copyOf(Collection elements) {
        // An immutable collection's list view is reused as is, so copying an ImmutableList that is
        // not partial returns that same list.
        if (elements instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) elements).asList();
            // When isPartial() reports true, the elements are copied into a new array holding
            // exactly them and wrapped anew.
            if (list.isPartial()) {
                Object[] array = list.toArray();
                list = asImmutableList(array, array.length);
            }
            return list;
        }
        Object[] array = elements.toArray();
        int length = array.length;
        for (int i = 0; i < length; i++) {
            // Nulls are rejected before any list is built: for [a, null] the message reads "at
            // index 1".
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        return asImmutableList(array, length);
    }

    /**
     * Views the first {@code length} elements of the array as an immutable list.
     */
    static ImmutableList asImmutableList(Object[] elements, int length) {
        // Zero length always maps to the shared EMPTY; otherwise the array is wrapped without
        // copying, and only its first length slots count as elements.
        if (length == 0) {
            return RegularImmutableList.EMPTY;
        }
        return new RegularImmutableList(elements, length);
    }

    /**
     * Returns the empty immutable list.
     */
    public static ImmutableList of() {
        return RegularImmutableList.EMPTY;
    }

    @Override
    public final ImmutableListIterator listIterator(int start) {
        Preconditions.checkPositionIndex(start, size(), "index");
        if (isEmpty()) {
            return EMPTY_ITR;
        }
        return new ListItr(this, start);
    }

    @Override
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object object) {
        // Goes through indexOf, so null yields false.
        return indexOf(object) >= 0;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Any List can be equal: sizes are compared first, then elements by index when the other
        // list is RandomAccess, otherwise by walking both iterators; the final hasNext check
        // catches another list yielding more elements than its size reported.
        if (object instanceof List) {
            List that = (List) object;
            int size = size();
            if (size != that.size()) {
                return false;
            } else if (that instanceof RandomAccess) {
                for (int i = 0; i < size; i++) {
                    if (!Equality.equal(get(i), that.get(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                Iterator otherItr = that.iterator();
                for (Object element : this) {
                    if (!otherItr.hasNext() || !Equality.equal(element, otherItr.next())) {
                        return false;
                    }
                }
                return !otherItr.hasNext();
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = 1;
        int size = size();
        for (int i = 0; i < size; i++) {
            // Same formula as List.hashCode, so equal lists of other kinds hash alike: for element
            // hashes 2 and 5, 31*1+2 = 33, then 31*33+5 = 1028.
            hashCode = 31 * hashCode + get(i).hashCode();
        }
        return hashCode;
    }

    @Override
    public final int indexOf(Object object) {
        // Null answers -1 at once without scanning; matching calls object.equals on each element.
        if (object == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (object.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(Object object) {
        if (object == null) {
            return -1;
        }
        for (int i = size() - 1; i >= 0; i--) {
            if (object.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableList asList() {
        return this;
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    // Copies all elements into dst from offset on and returns the index after the last one.
    @Override
    int copyIntoArray(Object[] dst, int offset) {
        int size = size();
        for (int i = 0; i < size; i++) {
            // dst needs room for offset + size() slots: offset 2 and size 3 fill dst[2] to dst[4]
            // and return 5.
            dst[offset + i] = get(i);
        }
        return offset + size;
    }

    @Override
    public ImmutableList subList(int from, int to) {
        Preconditions.checkPositionIndexes(from, to, size());
        int length = to - from;
        // For a list of size 5, subList(0, 5) returns this, subList(2, 2) returns EMPTY, and
        // subList(1, 4) returns a SubList of length 3 starting at index 1.
        return (length == size()) ? this
                : (length == 0) ? RegularImmutableList.EMPTY
                        : new SubList(this, from, length);
    }
}
