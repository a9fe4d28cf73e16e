package handlers;

/**
 * Receives analytics events as breadcrumbs.
 */
public interface EventHandler {

    void handleBreadcrumb(String breadcrumb);
}
