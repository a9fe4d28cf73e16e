/*
 * Declares an index test and a lookup of the continuations held for an index, for subclasses to
 * implement.
 */
package coroutines.flow;

import org.jetbrains.annotations.NotNull;

import coroutines.Continuation;

public abstract class ChildSelector {

    public abstract boolean matches(@NotNull Object index);

    @NotNull
    public abstract Continuation[] children(@NotNull Object index);
}
