/*
 * A one-method completion signal, so a lambda or method reference fits.
 */
package app.fairy.db;

/**
 * Called once the list is stored; nothing is passed.
 */
public interface ChildListCallback {
    void onComplete();
}
