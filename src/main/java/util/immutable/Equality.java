/*
 * equal(null, null) is true, and a null first argument never calls equals.
 */
package util.immutable;

/**
 * Null-safe equality.
 */
final class Equality {

    private Equality() {}

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
