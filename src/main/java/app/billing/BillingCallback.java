package app.billing;

/**
 * A callback BillingManager keeps for one request until it reports the result.
 */
public interface BillingCallback {
}
