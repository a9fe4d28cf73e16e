/*
 * Receives a success flag together with an integer result value.
 */
package app.fairy.db;

public interface IntResultCallback {
    void onIntResult(boolean success, int result);
}
