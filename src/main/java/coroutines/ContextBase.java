/*
 * Abstract with a protected constructor, so only subclasses can be created.
 */
package coroutines;

/**
 * Base of the context classes.
 */
public abstract class ContextBase {

    protected ContextBase() {}
}
