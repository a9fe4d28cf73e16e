/*
 * Cancellation signal that a flow stopped because no more elements are needed, tagged with the
 * AbortToken that raised it.
 */
package coroutines.flow;

import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.NotNull;

import coroutines.abort.AbortToken;

public final class AbortException extends CancellationException {

    @NotNull
    public final transient AbortToken owner;

    public AbortException(@NotNull AbortToken owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    @Override
    public java.lang.Throwable fillInStackTrace() {
        // Records an empty trace instead of capturing the stack, which keeps each throw cheap.
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
