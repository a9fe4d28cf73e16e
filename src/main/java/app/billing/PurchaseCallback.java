/*
 * One-method callback, so the purchase result can be passed as a lambda.
 */
package app.billing;

/**
 * Result of a purchase: whether it was paid, acknowledged and recorded, and the error code (0
 * when none).
 */
public interface PurchaseCallback extends BillingCallback {
    void onPurchaseFinished(boolean success, int errorCode);
}
