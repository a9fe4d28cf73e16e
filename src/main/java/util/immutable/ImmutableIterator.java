package util.immutable;

import java.util.Iterator;

/**
 * An Iterator that does not support removal.
 */
public abstract class ImmutableIterator implements Iterator {

    protected ImmutableIterator() {}

    @Override
    public final void remove() {
        // Final, so no subclass can enable removal.
        throw new UnsupportedOperationException();
    }
}
