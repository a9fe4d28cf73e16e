/*
 * getContext gives the context, and resumeWith delivers the untyped result.
 */
package coroutines;

/**
 * Receives the result of a suspended computation in the context it runs in.
 */
public interface Continuation {

    CoroutineContext getContext();

    void resumeWith(Object result);
}
