/*
 * Acts as the neutral context: a lookup finds nothing, removing a key changes nothing, folding
 * returns the start value and adding returns the other context unchanged. The private constructor
 * keeps INSTANCE as the only instance.
 */
package coroutines;

import functions.Function2;

/**
 * The context with no elements.
 */
public final class EmptyCoroutineContext implements CoroutineContext {

    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {}

    @Override
    public Element get(Key key) {
        return null;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return context;
    }
}
