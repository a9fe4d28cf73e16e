/*
 * A one-method completion signal, so a lambda or method reference fits.
 */
package app.fairy.db;

/**
 * Called once the purchases are saved; nothing is passed.
 */
public interface CoinsCallback {
    void onComplete();
}
