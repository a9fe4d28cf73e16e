/*
 * One-method callback reporting the product fetch, so a lambda can take it.
 */
package app.billing;

/**
 * Result of fetching the store's products: whether the store is available, and the setup error
 * code (0 when none).
 */
public interface SkuCallback extends BillingCallback {
    void onFetchFinished(boolean success, int errorCode);
}
