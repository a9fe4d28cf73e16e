package app.functional;

/**
 * Marks a type that holds resources to be disposed of.
 */
public interface Disposable {}
