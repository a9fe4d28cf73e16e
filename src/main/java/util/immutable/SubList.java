/*
 * Read-only window onto an ImmutableList. get checks the index against length, then forwards to
 * parent shifted by from, so no elements are copied.
 */
package util.immutable;

/**
 * View of length elements of parent, starting at from.
 */
final class SubList extends ImmutableList {
    private final ImmutableList parent;
    private final int from;
    private final int length;

    SubList(ImmutableList parent, int from, int length) {
        this.parent = parent;
        this.from = from;
        this.length = length;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public Object get(int index) {
        Preconditions.checkElementIndex(index, length, "index");
        // Example: from 2, length 3: get(0) reads parent.get(2), and get(3) throws before parent
        // is reached.
        return parent.get(from + index);
    }

    @Override
    boolean isPartial() {
        return true;
    }
}
