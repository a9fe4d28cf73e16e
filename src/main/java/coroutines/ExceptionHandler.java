package coroutines;

/**
 * Handles an exception that was not caught in the given context. Implementations may fail with
 * the reflective exceptions of the handler they forward to.
 */
public interface ExceptionHandler {

    /** The key an exception handler is stored under in a context. */
    CoroutineContext.Key KEY = new CoroutineContext.Key() {};

    void handleException(CoroutineContext context, Throwable exception) throws ReflectiveOperationException;
}
