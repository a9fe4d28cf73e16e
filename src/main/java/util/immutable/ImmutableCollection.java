/*
 * Base for read-only collections on top of AbstractCollection. Subclasses supply size, iterator,
 * asList, isPartial and copyIntoArray. Every single and bulk mutator is final and throws, so no
 * subclass can make the collection writable. toArray is built from size and copyIntoArray.
 */
package util.immutable;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Fixed collection: every mutator throws UnsupportedOperationException.
 */
public abstract class ImmutableCollection extends AbstractCollection {

    ImmutableCollection() {}

    /** A list of the same elements in the same order. */
    public abstract ImmutableList asList();

    /** True when this is a view over part of a larger collection. */
    abstract boolean isPartial();

    /** Copies the elements into dst from offset on and returns the index after the last one. */
    abstract int copyIntoArray(Object[] dst, int offset);

    /** The array holding the elements, or null when there is none to share. */
    Object[] internalArray() {
        return null;
    }

    /**
     * Throws unless a subclass overrides it; with the default internalArray of null there is no
     * offset to report.
     */
    int internalArrayOffset() {
        throw new UnsupportedOperationException();
    }

    int elementCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        // The array is sized from size() first, so copyIntoArray must fit within that many slots
        // starting at 0, or it runs past the end.
        Object[] result = new Object[size()];
        copyIntoArray(result, 0);
        return result;
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection oldElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection elementsToKeep) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
