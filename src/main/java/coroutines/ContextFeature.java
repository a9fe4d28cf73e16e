package coroutines;

/**
 * Marks a type as a part of a context.
 */
public interface ContextFeature {}
