/*
 * Lists store items from a StoreViewModel in a RecyclerView and switches between the list, an
 * empty text, a progress view and an error text. onActivityCreated finds the views and attaches a
 * StoreAdapter. It then observes the view model's products, error and loading data, registers the
 * view model for lifecycle events and calls checkStore. Tapping an item opens a detail dialog with
 * this fragment as its listener. onCompleted and onStatusChanged dismiss that dialog, and
 * onStatusChanged then either refreshes or shows a toast after 750 ms.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.chart.helpers.AppLog;

import app.dialog.detail.StoreItemDetailDialog;
import app.ui.adapters.StoreAdapter;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.StoreItem;
import net.soltarel.littlefairy.models.StoreViewModel;

public class StoreFragment extends BaseFragment implements StoreAdapter.StoreItemListener, StoreItemDetailDialog.Listener {

    // VIEWS
    private RecyclerView list = null;
    /**
     * Only ever assigned a StoreAdapter, which onItemsChanged casts back to call setItems.
     */
    private RecyclerView.Adapter adapter = null;
    // HELPERS
    private View progress = null;
    /**
     * Bound to the main looper, so delayed work runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // DATA
    private StoreViewModel viewModel;

    /**
     * FACTORY
     */
    public static StoreFragment newInstance() { return new StoreFragment(); }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        // With no view, nothing is wired: no adapter, no observers and no checkStore call.
        if (view == null) { return; }

        //
        // GET VIEWS BEFORE ANY OTHERS SINCE OBSERVERS WILL BE HOOKED
        //
        list = view.findViewById(R.id.list);
        progress = view.findViewById(R.id.progress);

        // The fragment is passed as StoreItemListener, so taps arrive in onItemSelected.
        adapter = new StoreAdapter(this);
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setItemAnimator(new DefaultItemAnimator());

        //
        // SHOP VIEW MODEL
        //
        viewModel = new ViewModelProvider(this).get(StoreViewModel.class);

        // Observers are tied to getViewLifecycleOwner(), so their callbacks touch the views fetched
        // above.
        viewModel.getProducts().observe(getViewLifecycleOwner(), (items) -> onItemsChanged((List<StoreItem>)items));

        // Messages go to showError, which ignores null and empty strings.
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String value) {
                showError(value);
            }
        });

        // True shows the progress view and hides the list; false does the reverse.
        viewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                setProgressVisible(value);
            }
        });

        // MANAGE STORE
        // noinspection ConstantConditions
        getLifecycle().addObserver(viewModel);
        viewModel.checkStore();
    }

    @Override
    public String getFragmentName() { return "StoreFragment"; }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AppLog.verbose(getFragmentName(), this + " onCreateView [" + getFragmentName() + "]");

        // Needs the host to be an AppCompatActivity that has a support action bar; neither is
        // checked.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setActionBarTitles(R.string.title_store, R.string.app_name);

        return inflater.inflate(R.layout.fragment_store, container, false);
    }
    
    @Override
    public void onStatusChanged(final boolean status) {

        // The dialog closes at once, while the refresh or error waits for the delay below.
        StoreItemDetailDialog.dismissIfShowing(getActivity());

        // small delay before refreshing the store or reporting the error
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (status) {
                    viewModel.refresh();
                } else {
                    final Context context = getActivity();
                    // The null check covers the fragment being detached during the 750 ms wait.
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.alert_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 750);
    }

    @Override
    public void onItemSelected(final StoreItem product) {
        // This fragment is the dialog's listener, so onStatusChanged and onCompleted come back
        // here.
        StoreItemDetailDialog.show(getActivity(), this, product);
    }

    @Override public void onResume() { super.onResume(); }
    
    @Override
    public void onCompleted() {

        StoreItemDetailDialog.dismissIfShowing(getActivity());

    }
    
    private boolean setListVisible(final boolean visible){

        // Returns false only before the list has been found, and onItemsChanged then skips
        // updating the adapter.
        if(list == null) return false;

        list.setVisibility(visible ? View.VISIBLE : View.GONE);

        return true;
    }

    private void onItemsChanged(final List<StoreItem> items){

        // Example: an empty list with the list view present gives hasItems false, shows noItems
        // and hides the list, but setItems still runs because setListVisible returned true.
        final boolean hasItems = items != null && items.size() > 0;

        if(updateItemsVisibility(hasItems)) {

            AppLog.debug(getFragmentName(), "OBSERVER.2 ITEMS changed");

            ((StoreAdapter) adapter).setItems(items);
        }
    }

    private void showError(final String message){

        // A null or empty message leaves the current views as they are.
        if(message == null || message.isEmpty())return;

        final View view = getView();
        if (view == null) { return; }

        final TextView error = view.findViewById(R.id.error);
        if (error != null) {
            error.setText(message);
            error.setVisibility(View.VISIBLE);

            // Order matters: setProgressVisible(false) makes the list visible, so
            // setListVisible(false) must come after it to leave only the error shown.
            setProgressVisible(false);
            setEmptyVisible(false);
            setListVisible(false);
        }
    }

    private boolean updateItemsVisibility(final boolean hasItems){

        // The empty text is shown exactly when there are no items.
        setEmptyVisible(!hasItems);

        return setListVisible(hasItems);
    }

    private void setEmptyVisible(final boolean visible){

        final View view = getView();
        if (view == null) { return; }

        final TextView empty = view.findViewById(R.id.noItems);
        if(empty != null){
            empty.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setProgressVisible(final boolean visible){
        // Uses list and progress without null checks, so it must only run after onActivityCreated
        // has found them.
        list.setVisibility(visible? View.GONE: View.VISIBLE);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
