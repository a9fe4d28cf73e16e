package viewmodel;

import app.manager.UIManager;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.fairy.db.ListResultCallback;
import app.fairy.db.SyncManager;

import net.soltarel.littlefairy.core.data.Event;

/**
 * ViewModel for a page that loads a list of data.
 */

public class LoadingListViewModel extends ViewModel {
    private MutableLiveData<List<Event>> listData = null;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    /**
     * Bound to the main looper so delayed results are delivered on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void loadList() {

        // Proxy to track server fetch duration.
        final long startTime = System.currentTimeMillis();

        // postValue lets loadList run from any thread. Observers see loading before the fetch
        // begins.
        loading.postValue(true);

        SyncManager.getInstance().getEvents(UIManager.getInstance().getCurrentChild(), 0, 20, new ListResultCallback() {
            @Override
            public void onListResult(boolean success, List result) {
                if (!success) {
                    // On failure only the spinner stops; listData keeps its previous value.
                    handler.post(() -> { finishLoading(); });
                }
                else {
                    // Regardless of how long the server took to return data, this will take at
                    // least 750ms to complete.
                    long duration = System.currentTimeMillis() - startTime;
                    // A fetch taking 200 ms waits a further 550 ms. One taking 900 ms is shown at
                    // once.
                    if (duration <= 750) {
                        duration = 750 - duration;
                    } else {
                        duration = 0;
                    }

                    handler.postDelayed(() -> {
                        finishLoadingWith(result);
                    }, duration);
                }
            }

            private void finishLoading() {
                loading.postValue(false);
            }

            private void finishLoadingWith(List result) {
                loading.postValue(false);
                // Results go into listData, so getList must have created it first.
                listData.postValue(result);
            }
        });
    }

    public LiveData<List<Event>> getList() {
        if (listData == null) {
            listData = new MutableLiveData<>();
            loadList();
        }
        return listData;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * Reloads the list data.
     */
    public void refresh() {
        // Starts a new fetch and loading cycle each call. Earlier delayed results may still arrive
        // afterwards.
        loadList();
    }
}
