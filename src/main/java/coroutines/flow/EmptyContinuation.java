/*
 * Singleton continuation whose resumeWith discards every result and whose context is the empty
 * coroutine context; the private constructor leaves INSTANCE as the only instance.
 */
package coroutines.flow;

import org.jetbrains.annotations.NotNull;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {
    private static final CoroutineContext context;

    @NotNull
    public CoroutineContext getContext() {
        return context;
    }

    public void resumeWith(@NotNull Object result) {
    }

    private EmptyContinuation() {
    }

    static {
        INSTANCE = new EmptyContinuation();
        context = EmptyCoroutineContext.INSTANCE;
    }

    public static final EmptyContinuation INSTANCE;
}
