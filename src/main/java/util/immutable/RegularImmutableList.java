/*
 * Array-backed ImmutableList that views the first size slots of the array it is given, starting at
 * index 0. The array is kept as passed rather than copied, so it must not change after
 * construction; copyIntoArray uses one System.arraycopy instead of the base class's loop over get.
 */
package util.immutable;

import java.util.Objects;

final class RegularImmutableList extends ImmutableList {
    static final ImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);

    final transient Object[] elements;
    private final transient int size;

    RegularImmutableList(Object[] elements, int size) {
        this.elements = elements;
        this.size = size;
    }

    @Override
    final Object[] internalArray() {
        return elements;
    }

    @Override
    final int internalArrayOffset() {
        return 0;
    }

    @Override
    public final Object get(int index) {
        Preconditions.checkElementIndex(index, size, "index");
        Object object = elements[index];
        // A null slot throws here rather than being returned.
        Objects.requireNonNull(object);
        return object;
    }

    @Override
    final int elementCount() {
        return size;
    }

    @Override
    final boolean isPartial() {
        return false;
    }

    @Override
    final int copyIntoArray(Object[] dst, int offset) {
        // Copies into dst from offset on, like the base version.
        System.arraycopy(elements, 0, dst, offset, size);
        return offset + size;
    }

    @Override
    public final int size() {
        return size;
    }
}
