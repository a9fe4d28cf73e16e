package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (no Play store app here): it connects, gives
 * the ids asked their details from its product catalogue (products.json beside it; an id not in it
 * gets none), and completes no purchase: a launched billing flow answers unpaid. The only
 * purchases it knows are those a test's own call to markPurchased records; they are reported to
 * connected clients and can be acknowledged. Results come on the main thread, as Play Billing
 * delivers them.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases here, where Play
         * Billing's build throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The purchases of the store account, in the order they were made. */
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static int orders = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * A test's own call: the purchase of the product is made and paid, not yet acknowledged. Every
     * connected client is told, as Play tells the app when a purchase completes.
     */
    public static Purchase markPurchased(String productId) {
        Purchase purchase;
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            orders++;
            purchase = new Purchase("GPA.0000-" + orders, "token-" + orders + "-" + productId, productId,
                    System.currentTimeMillis(), false);
            purchases.add(purchase);
            clients = new ArrayList<>(connected);
        }
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        for (BillingClient client : clients) {
            if (client.listener != null) {
                client.main.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), updated));
            }
        }
        return purchase;
    }

    /** The purchase with the given token as the store now holds it, or null. */
    public static synchronized Purchase findPurchase(String purchaseToken) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                return p;
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = true;
            if (!connected.contains(this)) {
                connected.add(this);
            }
        }
        // Setup always answers OK here, and onBillingServiceDisconnected is never called.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connected.remove(this);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
            JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String sku : params.getSkusList()) {
                JSONObject product = catalogue.optJSONObject(sku);
                if (product != null) {
                    details.add(new SkuDetails(product.put("productId", sku).put("type", params.getSkuType()).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            // The product type in params is ignored here: every recorded purchase is listed,
            // acknowledged or not.
            owned = new ArrayList<>(purchases);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /** The flow is shown, and no payment is made: the listener hears an error and no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Here activity and params are never read and nothing is displayed; the call returns OK
        // while the listener gets ERROR with a null list.
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "no payment made"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchases.set(i, p.acknowledged());
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = code;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode, "")));
    }
}
