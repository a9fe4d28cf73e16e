package coroutines;

import functions.Function2;

/**
 * An indexed set of elements, each found under its key.
 */
public interface CoroutineContext {

    /** Key under which an element is found; compared by identity. */
    interface Key {}

    /** One entry of a context, itself a context. */
    interface Element extends CoroutineContext {}

    /** The element stored under key, or null. */
    Element get(Key key);

    /** This context without the element stored under key. */
    CoroutineContext minusKey(Key key);

    /** Combines initial with each element in turn through operation. */
    Object fold(Object initial, Function2 operation);

    /** This context with the elements of context added. */
    CoroutineContext plus(CoroutineContext context);
}
