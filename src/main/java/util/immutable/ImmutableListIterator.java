package util.immutable;

import java.util.ListIterator;

/**
 * A ListIterator that does not support modification.
 */
public abstract class ImmutableListIterator extends ImmutableIterator implements ListIterator {

    /**
     * Subclasses supply only navigation. add, set and remove are final and always throw.
     */
    protected ImmutableListIterator() {}

    /**
     * Operation is not supported by this implementation.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    public final void add(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Operation is not supported by this implementation.
     *
     * @throws UnsupportedOperationException always.
     */
    @Override
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }
}
