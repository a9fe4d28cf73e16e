/*
 * Coroutine context that carries a Throwable alongside another context and forwards get, minusKey,
 * fold and plus unchanged to that delegate. The cause lives only on this object, so the results of
 * plus and minusKey come from the delegate and no longer carry it.
 */
package coroutines.flow;

import coroutines.CoroutineContext;
import functions.Function2;

public final class ExceptionContext implements CoroutineContext {

    public final Throwable cause;
    private final CoroutineContext delegate;

    public ExceptionContext(Throwable cause, CoroutineContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return delegate.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return delegate.minusKey(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return delegate.plus(context);
    }
}
