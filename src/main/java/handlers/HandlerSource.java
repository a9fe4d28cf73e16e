package handlers;

/**
 * Takes event handlers to pass events to.
 */
public interface HandlerSource {

    void register(EventHandler handler);
}
