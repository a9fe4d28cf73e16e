/*
 * Declares a source that can combine two objects and open disposable scoped sessions.
 */
package app.contracts;

import app.functional.Disposable;

public interface Accumulator
extends Source, Disposable {

    Object combine(final Object a, final Object b);

    Session openScope();

    interface Session extends ItemCallback, Disposable {}

}
