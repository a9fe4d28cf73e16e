/*
 * Joins Source and Supplier, giving get() a plain Object result.
 */
package app.contracts;

import app.functional.Supplier;

public interface ValueProvider extends Source, Supplier {

    Object get();

}
