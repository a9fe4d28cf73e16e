package deferred;

/**
 * Gives an available value.
 */
public interface ValueProvider {

    Object get();
}
