/*
 * Returns an untyped Object, so callers cast the value they expect.
 */
package app.functional;

/**
 * Supplies a value.
 */
public interface Supplier {

    Object get();
}
