/*
 * Placeholder screen shown while the app loads. It inflates a layout with a progress panel and
 * shows that panel once the activity is created. It also sets the action bar to the app name with
 * an empty subtitle and no up navigation, and hides every listed options menu item.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoadingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    /**
     * Does nothing while getView() gives no view or the layout has no R.id.progress panel.
     */
    public void setProgressVisible(boolean visible) {
        View fragView = getView();
        if (fragView == null)
            return;
        RelativeLayout prgPanelLayout = fragView.findViewById(R.id.progress);
        if (prgPanelLayout != null)
            prgPanelLayout.setVisibility( (visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Casting getActivity() assumes an AppCompatActivity host.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // An empty subtitle, not a null one, is passed, so any subtitle left by a previous screen
        // is cleared.
        setActionBarTitle(R.string.app_name, "");
        // Runs after onCreateView, so getView() already returns the inflated layout here.
        setProgressVisible(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.verbose("LoadingFragment", this + " onCreateView [" + getFragmentName() + "]");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem returns null for an id absent from the menu. Each of these eleven ids must
        // therefore exist in the host's menu, or this throws a NullPointerException.
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_capture_screen).setVisible(false);
        menu.findItem(R.id.action_force_crash).setVisible(false);
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
    }

    @Override
    public String getFragmentName() {
        // The host logs this name in onFragmentReady, and onCreateView above logs it as well.
        return "LoadingFragment";
    }

}
