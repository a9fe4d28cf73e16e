/*
 * Keeps the key public and final, fixed at construction, so a lookup can compare it by identity.
 */
package contexts;

import coroutines.CoroutineContext;

/**
 * Base of a context element, stored under the key it is built with.
 */
public abstract class BaseContextElement {

    public final CoroutineContext.Key key;

    protected BaseContextElement(CoroutineContext.Key key) {
        this.key = key;
    }
}
