/*
 * Signals an HTTP response without a success code; the message is the requested address.
 */
package app.fairy.db;

public class BadResponseException extends Exception {
    public BadResponseException(String url) {
        super(url);
    }
}
