/*
 * Keeps the store screen's state as LiveData: the product list, an error message and a loading
 * flag. checkStore asks the billing manager for SKU details. If they are available it loads the
 * list through SyncManager, and if not it posts the store_not_available text. A load sets loading
 * to true at once, then on the main thread clears it and publishes the list at least 750 ms after
 * the load began. getProducts must be called before a load completes, because the delayed step
 * writes into products, which is created there.
 */
package net.soltarel.littlefairy.models;

import app.manager.BillingManager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.List;

import net.soltarel.elraton.R;

import app.chart.helpers.AppLog;
import app.fairy.db.ListLoadCallback;
import app.fairy.db.SyncManager;
import app.billing.SkuCallback;

public class StoreViewModel extends AndroidViewModel implements LifecycleObserver {
    private BillingManager store = null;
    /**
     * Null until getProducts first creates it; the delayed load step writes into it.
     */
    private MutableLiveData<List> products = null;
    private MutableLiveData<String> errorMessage = new MutableLiveData<String>();
    private MutableLiveData<Boolean> loading = new MutableLiveData<Boolean>();

    private Handler mainHandler;

    public StoreViewModel(Application application) {
        super(application);

        // Bound to the main looper, so the delayed step runs on the main thread, where
        // LiveData.setValue may be called.
        mainHandler = new Handler(Looper.getMainLooper());
        store = BillingManager.getInstance(getApplication());
    }

    private void initProducts() {
        products = new MutableLiveData<List>();
    }

    private void loadProducts() {
        final long startTime = System.currentTimeMillis();

        loading.postValue(true);

        SyncManager.getInstance().fetchEvents(new ListLoadCallback() {
            @Override
            public void onListLoaded(final List items) {
                final long endTime = System.currentTimeMillis();
                long delta = 750;
                long duration = endTime - startTime;

                // Keep the loading state visible for at least 750 ms
                if (duration <= delta) {
                    // Example: a fetch that took 200 ms leaves delta = 750 - 200 = 550 ms of extra
                    // wait.
                    delta = delta - duration;
                } else {
                    // Example: a fetch that took 900 ms is already past the minimum, so the result
                    // is published without delay.
                    delta = 0;
                }

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading.postValue(false);

                        // setValue is used here rather than postValue because this runnable runs
                        // on the main looper.
                        products.setValue(items);
                    }
                }, delta);

            }
        });
    }

    // region [ LifeCycle events ]
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        AppLog.debug("StoreViewModel", "onCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        AppLog.debug("StoreViewModel", "onDestroy");

        if (null != store) {
            // Runs on ON_DESTROY of whatever lifecycle owner this observer is registered with.
            store.destroy();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        AppLog.debug("StoreViewModel", "onResume");
    }
    // endregion

    public void refresh() {
        loadProducts();
    }

    public void checkStore() {
        store.fetchSkuDetails(new SkuCallback() {
            @Override
            public void onFetchFinished(boolean isAvailable, int errorResId) {
                if (isAvailable) {
                    loadProducts();
                } else {
                    // The same store_not_available text is posted for every failure.
                    errorMessage.postValue(getApplication().getString(R.string.store_not_available));
                }
            }
        });
    }

    // region [ Properties ]
    public LiveData getErrorMessage() {
        return errorMessage;
    }

    public LiveData getProducts() {
        if (products == null) {
            initProducts();
        }

        return products;
    }

    public MutableLiveData getLoading() {
        return loading;
    }
    // endregion
}
