/*
 * Drives the buy and cancel buttons of a store item panel and reports the outcome through one
 * Integer LiveData. setItem stores the chosen StoreItem. onActionClick switches on the clicked
 * view's id. For buy, it marks the flow as started, launches BillingManager's purchase flow with
 * the item's id and turns the PurchaseCallback result into a status code. Cancel only sets its
 * code, and any other view id is ignored.
 */
package viewmodel;

import app.billing.PurchaseCallback;
import app.manager.BillingManager;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.StoreItem;

/**
 * ViewModel for the item details panel
 */

public class StoreItemViewModel extends AndroidViewModel {

    /**
     * Obtained once in the constructor, using the Application rather than an Activity.
     */
    private BillingManager billing;
    private MutableLiveData<StoreItem> selectedItem;
    /**
     * Created in the constructor, so getStatus can be observed before any click.
     */
    private MutableLiveData<Integer> statusData;

    public StoreItemViewModel(Application application) {
        super(application);
        statusData = new MutableLiveData<>();
        billing = BillingManager.getInstance(getApplication());
    }

    /**
     * Status of the buy flow: -1 while purchasing, 0 on success, 1 on failure, 2 when cancelled.
     */
    public LiveData<Integer> getStatus() {
        return statusData;
    }

    public void onActionClick(View view) {

        int viewId = view.getId();

        switch (viewId) {

            case R.id.action_buy: {
                // item must be non-null, because its id is passed to billing below.
                StoreItem item = selectedItem.getValue();

                // setValue runs on the click's main thread and marks the flow as in progress
                // before billing starts.
                statusData.setValue(-1);
                // The billing flow needs an Activity, so the view's context must be a
                // ContextWrapper whose base context is that Activity.
                billing.launchPurchaseFlow((Activity) ((ContextWrapper) view.getContext()).getBaseContext(), item.id, new PurchaseCallback() {
                    @Override
                    public void onPurchaseFinished(boolean success, int responseCode) {
                        // postValue can be called from any thread. Every unsuccessful result maps
                        // to 1, and responseCode is not passed on.
                        statusData.postValue(!success ? 1 : 0);
                    }
                });
            }
            break;

            case R.id.action_cancel:
                // setValue rather than postValue: cancel is handled on the click's thread, so
                // active observers see 2 right away.
                statusData.setValue(2);
                break;
        }
    }

    public void setItem(StoreItem item) {
        // selectedItem exists only after the first setItem, so a buy click needs setItem to have
        // run first.
        if (selectedItem == null) {
            selectedItem = new MutableLiveData<>();
        }

        selectedItem.setValue(item);
    }
}
