/*
 * Wraps a BillingClient to load the store's in-app products, launch purchases and acknowledge
 * them. It reports back through one pending callback per request kind. fetchSkuDetails and
 * launchPurchaseFlow store a callback under the request's label, then hand their work to
 * runWhenConnected, which builds the client if needed and connects before running the task. A
 * fetch queries owned purchases and asks SyncManager for product ids, queries their details,
 * caches them in skuDetails and sends them to SyncManager before reporting. Results from the
 * purchase flow and from the owned-purchases query both go through onPurchasesResult, which
 * acknowledges new purchases and sends them to SyncManager before completing the BUY callback.
 */
package app.manager;

import android.app.Activity;
import android.content.Context;

import app.billing.BillingCallback;
import app.billing.PurchaseCallback;
import app.billing.SkuCallback;
import app.chart.helpers.AppLog;
import app.fairy.db.ChildListCallback;
import app.fairy.db.CoinsCallback;
import app.fairy.db.ListCallback;
import app.fairy.db.SyncManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.soltarel.littlefairy.core.data.PurchaseItem;
import net.soltarel.littlefairy.core.data.StoreItem;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Error codes passed to callbacks as errCode; 0 is passed both for success and for cancelled
     * or failed purchases.
     */
    public enum SetupError {
        SETUP_FAILED (1),
        PURCHASE_FAILED (2);

        SetupError(int err) {
            code = err;
        }

        private int code;
        public int getCode() { return code; }
    }

    /**
     * Kinds of request; each label is the key under which callbacks stores the pending callback,
     * so at most one callback per kind is held at a time.
     */
    public enum RequestType {
        FETCH ("fetch"),
        BUY ("buy"),
        PURCHASES ("purchases");

        RequestType(String type) {
            this.label = type;
        }

        private final String label;

        @Override
        public String toString() {
            return label;
        }

        /**
         * Compares by label, so two constants match only when their labels are equal, which here
         * means the same constant.
         */
        public boolean matches(RequestType other) {
            return this.toString().equals(other.toString());
        }
    }

    /**
     * Set true only after a successful setup, and false when the service disconnects or a new
     * client is built; runWhenConnected checks it to decide whether to connect first.
     */
    private boolean ready = false;
    private final Context context;
    private BillingClient billingClient;
    /**
     * Product ids last returned by SyncManager.fetchChildren, used to build the details query.
     */
    private List skuIds;
    /**
     * SkuDetails from the last details query; launchPurchaseFlow searches this list, so a fetch
     * has to complete before a purchase is launched.
     */
    private List skuDetails;
    /**
     * Pending callbacks keyed by RequestType label; notifyCallback removes an entry before
     * invoking it, so each registered callback fires at most once.
     */
    private HashMap callbacks = new HashMap();

    private static BillingManager instance;


    /**
     * Creates the shared manager on the first call with that context, and later contexts are
     * ignored. A client is ensured on every call, so one dropped by destroy is rebuilt here.
     */
    public static synchronized BillingManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BillingManager(ctx);
        }
        instance.ensureConnected();
        return instance;
    }

    /**
     * Keeps the context used to build the BillingClient; no client exists until ensureConnected
     * runs.
     */
    public BillingManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * Handler to billing updates
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        // Non-OK results are logged and still passed on, so onPurchasesResult can report
        // cancellation or failure to the BUY callback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            AppLog.warn("BillingManager", "purchase failed: " + billingResult.getDebugMessage());
        }

        onPurchasesResult(billingResult.getResponseCode(), purchases);
    }

    /**
     * Runs once connected for a fetch: owned purchases are queried so any left unacknowledged get
     * handled, then the product id list is requested, which leads to the FETCH callback.
     */
    private void refreshAll() {
        queryPurchases();
        fetchSkuIds();
    }

    /**
     * Runs the task now if a connection is up. Otherwise it connects first, and the task runs only
     * if setup succeeds. A client dropped by destroy (the store screen went away while its view
     * model lives on, as on rotation) is rebuilt first.
     */
    private void runWhenConnected(RequestType request, Runnable task) {
        // Builds a client if destroy dropped it; that also resets ready, so the check below then
        // connects.
        ensureConnected();
        if (ready) {
            task.run();
        } else {
            // If setup fails the task is dropped and the callback stored for this request kind
            // gets SETUP_FAILED.
            connect(request, task);
        }
    }

    /**
     * Queries owned in-app purchases and feeds them through onPurchasesResult, the same path as
     * new purchases, so purchased but unacknowledged items are acknowledged here. A failed query
     * also reports failure to any pending BUY callback.
     */
    private void queryPurchases() {

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(params,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult purchaseResult, List purchases) {
                                BillingManager.this.onPurchasesResult(purchaseResult.getResponseCode(), purchases);
                            }
                        });
            }
        };

        // Nothing is ever stored under the PURCHASES label, so a setup failure here notifies no
        // callback.
        runWhenConnected(RequestType.PURCHASES, queryToExecute);
    }

    /**
     * Starts an asynchronous connection. On OK it sets ready and runs onConnected; otherwise it
     * reports SETUP_FAILED to the callback stored for request. The response code is logged in both
     * cases.
     */
    private void connect(RequestType request, final Runnable onConnected) {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AppLog.debug("BillingManager", "onBillingSetupFinished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AppLog.debug("BillingManager", "The billing client is ready. You can query purchases here.");
                    ready = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    AppLog.debug("BillingManager", "The billing client not ready: "+billingResult.getDebugMessage());
                    notifyCallback(request, false, SetupError.SETUP_FAILED.getCode());
                }
                logBillingResponse(billingResult.getResponseCode());
            }
            @Override
            public void onBillingServiceDisconnected() {
                AppLog.debug("BillingManager", "onBillingServiceDisconnected");
                // Clears ready so the next runWhenConnected reconnects before running its task.
                ready = false;
            }
        });
    }

    /**
     * Only builds the client; the connection itself is started by connect. Pending one-time
     * purchases are enabled and this manager is set as the purchase listener, so purchase flow
     * results arrive in onPurchasesUpdated.
     */
    private void ensureConnected() {
        if (billingClient == null) {

            ready = false;
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                            .enableOneTimeProducts()
                                            .build())
                                                    .setListener(this)
                                                    .build();
        }
    }

    /**
     * Looks up the cached SkuDetails for skuId and launches the billing flow on the activity. It
     * returns without calling callback when skuId is null or empty or is not among the cached
     * details. The callback is completed later: after the purchase is acknowledged and sent to
     * SyncManager, or on cancellation or failure.
     */
    public void launchPurchaseFlow(Activity activity, String skuId, PurchaseCallback callback) {

        if (skuId == null || skuId.equals("")) {
            return;
        }

        SkuDetails skuDetails_ = null;
        Iterator it = skuDetails.iterator();

        while(it.hasNext()) {

            SkuDetails s = (SkuDetails)it.next();
            if (s.getSku().equals(skuId)) {

                skuDetails_ = s;
                break;
            }
        }

        if (skuDetails_ == null) {
            return;
        }

        RequestType request = RequestType.BUY;
        // Stored before connecting so a setup failure can reach it; this replaces any earlier BUY
        // callback.
        callbacks.put(
                request.toString(),
                callback);

        final SkuDetails sku = skuDetails_;

        runWhenConnected(request, new Runnable() {
            @Override
            public void run() {

                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
                BillingResult responseCode = billingClient
                        .launchBillingFlow(activity, flowParams);

                // Only the launch result is logged here; the purchase outcome reaches the callback
                // through onPurchasesResult.
                int res = responseCode.getResponseCode();
                AppLog.info("BillingManager", "RES = " + res);
            }
        });
    }

    /**
     * Ends the connection and drops the client when it reports ready, so the next getInstance or
     * runWhenConnected call builds a new one.
     */
    public void destroy() {
        AppLog.debug("BillingManager", "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Stores callback under FETCH, replacing any earlier one, and runs refreshAll once connected.
     * The callback fires after the product details are sent to SyncManager, or with SETUP_FAILED
     * if setup fails or no id list is available.
     */
    public void fetchSkuDetails(SkuCallback callback) {
        RequestType request = RequestType.FETCH;
        callbacks.put(request.toString(), callback);

        runWhenConnected(request, () -> refreshAll());
    }

    /**
     * Caches the details for launchPurchaseFlow, wraps each one in a StoreItem and sends the list
     * to SyncManager. FETCH reports success only after that send completes, even when the list is
     * empty because the query failed.
     */
    private void handleSkuDetails(List skuDetailsList) {

        skuDetails = skuDetailsList;
        List products = new ArrayList<StoreItem>();

        for (SkuDetails sd : (List<SkuDetails>)skuDetailsList) {
            products.add(new StoreItem(sd));
        }

        SyncManager.getInstance().sendChildren(products, new ChildListCallback() {
            @Override
            public void onComplete() {
                notifyCallback(RequestType.FETCH, true,0);
            }
        });
    }

    /**
     * Maps a response code to a log line only; it changes no state and calls no callback.
     */
    private void logBillingResponse(int resultCode) {

        switch (resultCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                AppLog.warn("BillingManager", "SERVICE_DISCONNECTED TODO TODO");
                break;
            case BillingClient.BillingResponseCode.OK:
                AppLog.info("BillingManager", "Setup successful!");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                AppLog.info("BillingManager", "User has cancelled Purchase!");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                AppLog.warn("BillingManager", "SERVICE_UNAVAILABLE TODO TODO");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                AppLog.info("BillingManager", "Billing unavailable. Make sure your Google Play app is setup correctly");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                AppLog.info("BillingManager", "Product is not available for purchase");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                AppLog.info("BillingManager", "fatal error during API action");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                AppLog.info("BillingManager", "Failure to purchase since item is already owned");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                AppLog.info("BillingManager", "Failure to consume since item is not owned");
                break;
            default:
                AppLog.info("BillingManager", "Billing unavailable. Please check your device");
                break;
        }
    }

    /**
     * Asks SyncManager for the product id list, then queries INAPP details for those ids once
     * connected.
     */
    private void fetchSkuIds() {

        SyncManager.getInstance().fetchChildren(new ListCallback() {

            @Override
            public void onList(List list) {

                skuIds = list;
                // A null list ends the fetch with SETUP_FAILED; an empty list still goes on to the
                // details query.
                if (skuIds == null) {
                    AppLog.error("BillingManager", "No SKU list available");
                    notifyCallback(RequestType.FETCH, false, SetupError.SETUP_FAILED.getCode());
                    return;
                }

                final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);

                // Starts empty, so a failed or empty query still reaches handleSkuDetails with an
                // empty list and the FETCH callback is completed.
                final List results = new ArrayList<>();

                Runnable queryToExecute = new Runnable() {
                    @Override
                    public void run() {
                        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List promoItems) {

                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    AppLog.error("BillingManager", "Unsuccessful query for type: INAPP. Error code: "+billingResult.getDebugMessage());

                                } else if (promoItems != null && promoItems.size() > 0) {
                                    results.addAll(promoItems);
                                }

                                handleSkuDetails(results);
                            }
                        });
                    }
                };

                // If setup fails here, SETUP_FAILED goes to the FETCH callback.
                runWhenConnected(RequestType.FETCH, queryToExecute);
            }
        });
    }

    /**
     * Shared path for purchase-flow updates and owned-purchase queries. An OK code with a list
     * hands each purchase to handlePurchase; for example, two purchases mean two handlePurchase
     * calls and no direct notification. An OK code with a null list falls to the last branch.
     * Cancellation or any other code reports failure, with code 0, to the pending BUY callback.
     */
    public void onPurchasesResult(int responseCode, List purchases) {

        AppLog.info("BillingManager", "onPurchasesUpdated res = "+responseCode);


        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            Iterator it = purchases.iterator();

            while (it.hasNext()) {
                Purchase p = (Purchase) it.next();
                handlePurchase(p);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppLog.warn("BillingManager", String.format("onPurchasesUpdate() - user cancelled the purchase flow - skipping"));
            notifyCallback(RequestType.BUY, false, 0);

        } else {
            AppLog.error("BillingManager", String.format("onPurchasesUpdate() got unknown responseCode: %s", responseCode));
            logBillingResponse(responseCode);
            notifyCallback(RequestType.BUY, false, 0);
        }

    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged get acknowledged;
     * pending or already acknowledged purchases lead to no callback.
     */
    private void handlePurchase(Purchase purchase) {

        AppLog.debug("BillingManager", "Got a verified purchase: " + purchase);
        AppLog.info("BillingManager", "token = "+purchase.getPurchaseToken()+" order id = "+purchase.getOrderId());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                final BillingManager self = this;
                // The acknowledgement completes asynchronously and its result goes to
                // handleAcknowledgeResult.
                billingClient.acknowledgePurchase(params, (billingResult) -> {
                    self.handleAcknowledgeResult(purchase, billingResult);
                });

            } else {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                }
            }
        }
    }

    /**
     * On success this builds a single PurchaseItem from the purchase and sends it to SyncManager;
     * BUY reports success when that send completes. On failure it only logs, so a pending BUY
     * callback is not completed here.
     */
    private void handleAcknowledgeResult(Purchase purchase, BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            final List<PurchaseItem> purchases = new ArrayList<>();
            PurchaseItem p = new PurchaseItem();
            p.purchaseToken = purchase.getPurchaseToken();
            p.orderID = purchase.getOrderId();
            // PurchaseItem.toString turns the purchase's product id list into the single skuID
            // field.
            p.skuID = PurchaseItem.toString(purchase.getProducts());
            p.purchaseTime = purchase.getPurchaseTime();
            AppLog.debug("BillingManager", "purchaseToken = ("+p.purchaseToken+") - orderID = "+p.orderID+" - skuID = "+p.skuID+" - purchaseTime = "+p.purchaseTime);
            purchases.add(p);

            SyncManager.getInstance().sendPictures(purchases, new CoinsCallback() {
                @Override
                public void onComplete() {

                    notifyCallback (RequestType.BUY, true, 0);
                }
            });

        } else {
            AppLog.warn("BillingManager", "purchase acknowledge fail: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Looks up the callback stored under the request's label, removes it so it fires only once,
     * and casts it to the type that kind registers. A PURCHASES request, or a kind with no stored
     * callback, does nothing.
     */
    private void notifyCallback(RequestType type, boolean success, int errCode) {

        BillingCallback callback = (BillingCallback)callbacks.get(type.toString());
        if (callback != null) {

            callbacks.remove(type.toString());
            if (type.matches(RequestType.FETCH)) {

                SkuCallback sc = (SkuCallback)callback;
                sc.onFetchFinished(success, errCode);

            } else if (type.matches(RequestType.BUY)) {

                PurchaseCallback pc = (PurchaseCallback)callback;
                pc.onPurchaseFinished(success, errCode);
            }
        }
    }

}
