/*
 * Exercises the small pieces of the coroutine flow code in one pass: the owner-tagged abort
 * exception, the empty continuation, a one-element exception context and the pre-handler exception
 * handler under two platform levels. Each part only checks the value that comes back or that
 * nothing is thrown.
 */
package coroutines.flow;

import static org.junit.Assert.*;

import android.os.Build;

import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;
import coroutines.abort.AbortToken;
import errorhandling.PreHandlerExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    @Test
    public void abortsContinuationContextAndPreHandler() throws Exception {
        AbortToken mine = new AbortToken();
        AbortException abort = new AbortException(mine);
        assertSame(mine, abort.owner);
        // The abort carries an empty stack trace.
        assertEquals(0, abort.getStackTrace().length);
        // The owner's own token is let through without a throw.
        Aborts.rethrowIfNotOwner(abort, mine);
        // A different token makes it rethrow the very same instance.
        assertSame(abort, assertThrows(AbortException.class, () -> Aborts.rethrowIfNotOwner(abort, new AbortToken())));

        // Resuming the empty continuation with any value has no effect, and its context is the
        // empty one.
        EmptyContinuation.INSTANCE.resumeWith("ignored");
        assertSame(EmptyCoroutineContext.INSTANCE, EmptyContinuation.INSTANCE.getContext());

        Throwable cause = new IllegalStateException();
        // A context built with a null cause, used only as the right-hand side of plus.
        CoroutineContext other = new ExceptionContext(null, EmptyCoroutineContext.INSTANCE);
        ExceptionContext context = new ExceptionContext(cause, EmptyCoroutineContext.INSTANCE);
        // A fresh anonymous key that nothing in the context holds.
        CoroutineContext.Key key = new CoroutineContext.Key() {};
        // For an unknown key this context acts like the empty one: get gives null, minusKey gives
        // the empty context, fold returns the initial value untouched, and plus returns the other
        // context itself.
        assertNull(context.get(key));
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(key));
        assertEquals("initial", context.fold("initial", (acc, element) -> "folded"));
        assertSame(other, context.plus(other));

        // On this platform version (35) the handler does nothing; on 26-27 it looks the platform
        // pre-handler up, which this JVM's Thread lacks, so it does nothing either.
        PreHandlerExceptionHandler handler = new PreHandlerExceptionHandler();
        handler.handleException(context, cause);
        // SDK_INT is saved, set to 27 for one call, and restored in finally so that later tests in
        // the same JVM see the real level.
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
            handler.handleException(context, cause);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
