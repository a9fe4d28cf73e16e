package deferred;

/**
 * A value that may become available later.
 */
public interface DeferredValue {

    /** Receives the provider of the value once it is available. */
    interface Handler {
        void handle(ValueProvider provider);
    }

    /** Calls handler when the value is available, at once if it already is. */
    void whenAvailable(Handler handler);
}
