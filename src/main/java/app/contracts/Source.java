package app.contracts;

/**
 * Marks a contract that hands out values.
 */
public interface Source {}
