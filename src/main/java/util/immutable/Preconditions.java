/*
 * Static bounds checks run before indexing; each throws IndexOutOfBoundsException with a message
 * giving the value and the allowed range.
 */
package util.immutable;

/**
 * Index checks that throw IndexOutOfBoundsException, naming the index checked.
 */
final class Preconditions {

    private Preconditions() {}

    /** index must name an element: 0 <= index < size. */
    static void checkElementIndex(int index, int size, String desc) {
        // Example: index 3 with size 3 fails with "index (3) must be in [0, 3)".
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in [0, " + size + ")");
        }
    }

    /** index must name a position: 0 <= index <= size. */
    static void checkPositionIndex(int index, int size, String desc) {
        // Unlike an element index, index == size passes here, naming the slot after the last
        // element.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in [0, " + size + "]");
        }
    }

    /** start and end must name a range of positions: 0 <= start <= end <= size. */
    static void checkPositionIndexes(int start, int end, int size) {
        // start == end is an empty range and passes; start 2 with end 1 fails.
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException("range [" + start + ", " + end + ") must be within [0, " + size + "]");
        }
    }
}
