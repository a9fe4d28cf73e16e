/*
 * Receives a single integer count from an operation.
 */
package app.fairy.db;

public interface CountCallback {
    void onCount(int count);
}
