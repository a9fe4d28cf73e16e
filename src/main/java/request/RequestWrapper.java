/*
 * Carries one Request in a public final field, set once at construction.
 */
package request;

/**
 * Hands a finished request on as a task's result.
 */
public class RequestWrapper {

    public final Request request;

    public RequestWrapper(Request request) {
        this.request = request;
    }
}
