package handlers;

/**
 * Used while there is no analytics connection: there are no events yet, so handlers are not kept.
 */
public class InitialHandlerSource implements HandlerSource {

    @Override
    public void register(EventHandler handler) {}
}
