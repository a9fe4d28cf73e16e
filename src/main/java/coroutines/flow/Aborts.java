/*
 * Rethrows a caught AbortException unless its owner is the very same token object passed in; the
 * check is by identity, not equals.
 */
package coroutines.flow;

import org.jetbrains.annotations.NotNull;

import coroutines.abort.AbortToken;

public abstract class Aborts {
    public static final void rethrowIfNotOwner(@NotNull AbortException $this$rethrowIfNotOwner, @NotNull AbortToken owner) {
        if ($this$rethrowIfNotOwner.owner != owner) {
            throw $this$rethrowIfNotOwner;
        }
    }
}
