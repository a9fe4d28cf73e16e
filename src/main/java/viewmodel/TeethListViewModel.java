/*
 * Supplies a list of teeth for the current child through LiveData. The first getItems call creates
 * the holder and asks SyncManager for rows 0 to 20, filtered by the erupted flag. A successful
 * response is posted as the whole list.
 */
package viewmodel;

import app.manager.UIManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.fairy.db.ListsResultCallback;
import app.fairy.db.SyncManager;

/**
 * ViewModel for the erupted or lost teeth list, fetched once (its first 20 rows).
 */

public class TeethListViewModel extends ViewModel {
    private MutableLiveData<List> pagedData = null;
    /**
     * false with the no-arg constructor, and there is no setter, so it stays fixed for the
     * ViewModel's life.
     */
    private boolean erupted = false;

    public TeethListViewModel() {
        super();
    }

    public TeethListViewModel(boolean erupted) {
        super();
        this.erupted = erupted;
    }

    private void loadPage() {
        // Only the fixed window (0, 20) is requested. No further pages are loaded here.
        SyncManager.getInstance().fetchTeeth(UIManager.getInstance().getCurrentChild(), erupted, 0, 20, new ListsResultCallback() {
            @Override
            public void onListsResult(boolean success, List response) {
                // A failed fetch posts nothing, so observers keep their previous state.
                if (!success) {
                    return;
                }
                // postValue hands the list to the main thread, so the callback may run on any
                // thread.
                pagedData.postValue(response);
            }
        });
    }

    public LiveData<List> getItems() {
        // The first call creates the holder and starts a single fetch. Later calls return the same
        // LiveData without fetching again.
        if (pagedData == null) {
            pagedData = new MutableLiveData<>();
            loadPage();
        }
        return pagedData;
    }
}
