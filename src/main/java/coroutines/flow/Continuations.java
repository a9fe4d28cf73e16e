/*
 * Shared zero-length Continuation array, reusable wherever an empty result is needed.
 */
package coroutines.flow;

import org.jetbrains.annotations.NotNull;

import coroutines.Continuation;

public abstract class Continuations {

    @NotNull
    public static final Continuation[] EMPTY;

    static {
        EMPTY = new Continuation[0];
    }
}
