/*
 * Delivers a single int count to the caller once a result arrives.
 */
package app.fairy.db;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ApiCallback {
    void onResult(int count);
}
