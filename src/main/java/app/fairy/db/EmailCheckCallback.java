/*
 * Delivers the check's outcome through one method, so a lambda fits.
 */
package app.fairy.db;

/**
 * Single-method interface; only a flag is reported, with no payload.
 */
public interface EmailCheckCallback {
    void onEmailChecked(boolean result);
}
