/*
 * Coroutine exception handler that acts only on API levels 26 and 27. There it looks up
 * Thread.getUncaughtExceptionPreHandler by reflection, invokes it, and passes the exception to the
 * handler it returns. On other API levels it does nothing. The lookup result, including a failed
 * lookup stored as null, is cached in a volatile field.
 */
package errorhandling;

import android.os.Build;

import contexts.BaseContextElement;
import coroutines.CoroutineContext;

import coroutines.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler extends BaseContextElement implements ExceptionHandler {

    // Holds this object until the lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        // Keys this context element with ExceptionHandler.KEY.
        super(ExceptionHandler.KEY);
    }

    private final Method findPreHandler() {
        Object preHandler = _preHandler;
        // Any value other than this is a finished lookup, and null means nothing was found. Using
        // this as the marker lets a null result be cached.
        if (preHandler != this) return (Method) preHandler;
        Method result;
        try {
            result = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // The method is rejected unless it is both public and static, because it is later
            // invoked with a null receiver.
            if ((!Modifier.isPublic(result.getModifiers())) || (!Modifier.isStatic(result.getModifiers()))) result = null;
        } catch (Throwable ex) {
            // Any failure, such as NoSuchMethodException or SecurityException, is stored as null,
            // so the lookup is not retried.
            result = null;
        }
        _preHandler = result;
        return result;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if ((Build.VERSION.SDK_INT >= 26) && (Build.VERSION.SDK_INT < 28)) {
            Method preHandler = findPreHandler();
            Thread.UncaughtExceptionHandler uncaughtExceptionPreHandler;
            if (preHandler != null) {
                Object invokePreHandler = preHandler.invoke(null);
                // A returned value that is not an UncaughtExceptionHandler is treated as if no
                // handler were set.
                uncaughtExceptionPreHandler = (Thread.UncaughtExceptionHandler) ((invokePreHandler instanceof Thread.UncaughtExceptionHandler) ? invokePreHandler : null);
            } else {
                uncaughtExceptionPreHandler = null;
            }
            if (uncaughtExceptionPreHandler != null) {
                uncaughtExceptionPreHandler.uncaughtException(java.lang.Thread.currentThread(), exception);
            }
        }
    }
}
