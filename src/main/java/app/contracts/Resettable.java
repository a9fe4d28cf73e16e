package app.contracts;

/**
 * Marks a contract whose state can be reset.
 */
public interface Resettable {}
