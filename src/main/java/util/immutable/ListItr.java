/*
 * Bidirectional iterator over any ImmutableList that keeps only a cursor, position, which sits
 * between elements. next reads at the cursor and then advances; previous steps back and then
 * reads. It reads list.size() on every check and does not validate the starting position.
 */
package util.immutable;

import java.util.NoSuchElementException;

/**
 * Walks a list by index in both directions, starting before the element at position.
 */
final class ListItr extends ImmutableListIterator {
    private final ImmutableList list;
    private int position;

    ListItr(ImmutableList list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public boolean hasNext() {
        return position < list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(position++);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Example: with position 2, previous returns get(1) and leaves position at 1, so a
        // following next returns that same element.
        return list.get(--position);
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }
}
