/*
 * Shows a paged list of dentists in a RecyclerView, asking the host activity for each page through
 * loadDentists and receiving rows back in appendDentists. When the view is created it loads
 * straight away if UIManager already has a location; otherwise it sets awaitingLocation, shows the
 * progress spinner and asks the activity for a location search, and onLocationUpdated later
 * reloads from offset 0. scheduleTimeout posts message 1 through a Handler, and if no location has
 * arrived when it fires, the timeout view replaces the progress views. The progress, permission,
 * empty and timeout panels are all found through rootView, which is null between onDestroyView and
 * the next onCreateView, so those helpers return early then. Adapter row actions record the
 * selected dentist before forwarding to the activity.
 */
package net.soltarel.littlefairy.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.DentistAdapter;
import app.fragments.BaseFragment;
import app.fragments.EndlessScrollListener;
import app.chart.helpers.AppLog;
import app.manager.UIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Dentist;

/**
 * A simple BaseFragment subclass.
 * Use the {@link DentistsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DentistsListFragment extends BaseFragment implements Handler.Callback, DentistAdapter.OnDentistActionListener
{
  /**
   * Rows asked for per request; resetState sets it to 40, and appendDentists compares the returned
   * page size against it.
   */
  protected int pageSize;
  /**
   * Start row of the next request: 0 after resetState, and the current row count once onLoadMore
   * runs.
   */
  protected int offset;
  /**
   * Rows received since the last reset, or null before the first page arrives; it drives the empty
   * check, the progress layout and like updates.
   */
  private List dentists = null;
  private  View rootView = null;
  private RecyclerView recyclerView = null;
  private RecyclerView.Adapter adapter = null;
  private RecyclerView.LayoutManager layoutManager = null;
  private OnDentistsListFragmentListener listener;
  /**
   * Turns false once a page comes back shorter than pageSize, which makes onLoadMore stop
   * requesting.
   */
  protected boolean hasMorePages = true;
  private Dentist selectedDentist = null;

  /**
   * Set by requestLocation and cleared only in onLocationUpdated; it gates both the reload on a
   * location update and the timeout message.
   */
  private boolean awaitingLocation = false;

  /**
   * Built with this fragment as its callback, so the delayed timeout message is handled in
   * handleMessage.
   */
  private final Handler handler = new Handler(this);

  /**
   * The host activity must implement this; onAttach throws ClassCastException when it does not.
   */
  public interface OnDentistsListFragmentListener
  {
    void openDentistMap(Dentist dentist);
    void openAddDentist();
    void openSearch();
    void requestLocationPermission();
    void startLocationSearch();
    void loadDentists(int offset, int pageSize);
    void sendDentistEmail(Dentist dentist);
    void toggleDentistLike(Dentist dentist);
    void sendDentistPersonalEmail(Dentist dentist);
  }

  /**
   * Each adapter action stores the dentist first, so getSelectedDentist and showDentistOnMap see
   * it, then forwards to the activity. These calls assume the fragment is attached, because
   * listener is null after onDetach.
   */
  @Override
  public void onDentistMap(Dentist dentist)
  {
    selectedDentist = dentist;
    listener.openDentistMap(dentist);
  }

  @Override
  public void onDentistEmail(Dentist dentist)
  {
    selectedDentist = dentist;
    listener.sendDentistEmail(dentist);
  }

  @Override
  public void onDentistLike(Dentist dentist)
  {
    selectedDentist = dentist;
    listener.toggleDentistLike(dentist);
  }

  @Override
  public void onDentistPersonalEmail(Dentist dentist)
  {
    selectedDentist = dentist;
    listener.sendDentistPersonalEmail(dentist);
  }

  /**
   * Restarts paging from offset 0. With no dentists listed, the empty or timeout view is hidden
   * while loading. Because resetState clears dentists, the progress wrapper then shows centred
   * with its text rather than pinned to the bottom.
   */
  private void reloadDentists()
  {
    if (rootView != null && (dentists == null || dentists.size() == 0)) {
      FrameLayout layoutNoItems = rootView.findViewById(R.id.list_none);
      layoutNoItems.setVisibility(View.GONE);
    }
    resetState();
    setProgressWrapperVisible(true);
    // The listener is null once detached, so no request is sent then; the activity answers through
    // appendDentists.
    if (listener != null)
      listener.loadDentists(offset, pageSize);
  }

  private void requestLocation() {
    // The spinner stays up until onLocationUpdated, showTimeout, showPermissionError or
    // hideProgress hides it.
    awaitingLocation = true;
    setProgressVisible(true);
    listener.startLocationSearch();
  }

  private void askLocationPermission() {
    // State 1 shows the ask-permission text and button before the activity's permission request.
    setPermissionState(true, 1);
    listener.requestLocationPermission();
  }

  private void onAddDentistClick(View v) {
    listener.openAddDentist();
  }

  /**
   * The search button and the ask-permission button both start a location request, while the
   * go-to-settings button asks for permission again.
   */
  private void onSearchDentistClick(View v) {
    requestLocation();
  }

  private void onAskPermissionClick(View v) {
    requestLocation();
  }

  private void onGotoSettingsClick(View v) {
    askLocationPermission();
  }

  /**
   * Lets the anonymous scroll listener reach the listener; it returns null after onDetach.
   */
  static OnDentistsListFragmentListener getListener(DentistsListFragment fragment)
  {
    return fragment.listener;
  }

  public static DentistsListFragment newInstance()
  {
    return new DentistsListFragment();
  }

  /**
   * Clears both progress views and the permission panel, then shows the no-items frame with the
   * timeout text instead of the add button. awaitingLocation stays set, so a late location update
   * still triggers a reload.
   */
  private void showTimeout() {
    setProgressWrapperVisible(false);
    setProgressVisible(false);
    setPermissionState(false, 0);
    updateEmptyViews(0, true);
  }

  /**
   * @param show whether the permission panel is shown
   * @param state 0 - none, 1 - ask, 2- go to settings
   */
  private void setPermissionState(boolean show, int state) {
    if (rootView == null) return;
    FrameLayout layout = rootView.findViewById(R.id.list_nopermissions);
    if (layout == null) return;
    TextView askPermissionView = rootView.findViewById(R.id.ask_location_permission_text);
    TextView settingsPermissionView = rootView.findViewById(R.id.goto_settings_text);
    Button askPermissionButton = rootView.findViewById(R.id.btn_ask_location_permission);
    Button settingsPermissionButton = rootView.findViewById(R.id.btn_goto_settings);
    // For example, state 2 shows only the settings text and button; show false hides the whole
    // panel whatever the state.
    askPermissionView.setVisibility(state == 1? VISIBLE : GONE);
    settingsPermissionView.setVisibility(state == 2? VISIBLE : GONE);
    askPermissionButton.setVisibility(state == 1? VISIBLE : GONE);
    settingsPermissionButton.setVisibility(state == 2? VISIBLE : GONE);
    layout.setVisibility(show? VISIBLE : GONE);
  }

  /**
   * timeout picks which message and whether the add button is shown, and the frame itself appears
   * only when size is 0. For example, a first page of 0 rows shows the frame with the none text
   * and the add button.
   */
  private void updateEmptyViews(int size, boolean timeout) {
    if (rootView == null) return;
    TextView dentistListNoneView = rootView.findViewById(R.id.dentist_list_none);
    TextView dentistListTimeoutView = rootView.findViewById(R.id.dentist_list_timeout);
    Button btnAddDentistView = rootView.findViewById(R.id.btn_add_dentist);
    FrameLayout layoutNoItems = rootView.findViewById(R.id.list_none);

    dentistListNoneView.setVisibility(timeout? GONE : VISIBLE);
    dentistListTimeoutView.setVisibility(timeout? VISIBLE : GONE);
    btnAddDentistView.setVisibility(timeout? GONE : VISIBLE);
    layoutNoItems.setVisibility((size == 0)? VISIBLE : GONE);
  }

  /**
   * This spinner covers the location wait, while progress_wrapper covers page loads.
   */
  private void setProgressVisible(boolean show) {
    if (rootView == null) return;
    RelativeLayout layout = rootView.findViewById(R.id.progress);
    if (layout == null) return;
    layout.setVisibility(show? VISIBLE : GONE);
  }

  public Dentist getSelectedDentist() {
    return selectedDentist;
  }

  public DentistsListFragment() {
    // Required empty public constructor
  }

  @Override
  public String getFragmentName()
  {
    return "DentistsListFragment";
  }

  /**
   * Called before every reload. Setting dentists to null makes the next appendDentists start a
   * fresh list and makes the progress wrapper show centred.
   */
  protected void resetState()
  {
    AppLog.debug("DentistsListFragment", "init");
    offset = 0;
    pageSize = 40;
    hasMorePages = true;
    dentists = null;
  }

  /**
   * Runs after onCreateView, so rootView is already set when the buttons are wired here.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    selectedDentist = null;
    Button btnAddDentist = rootView.findViewById(R.id.btn_add_dentist);
    btnAddDentist.setOnClickListener(this::onAddDentistClick);
    Button btnSearchDentist = rootView.findViewById(R.id.btn_search_dentist);
    btnSearchDentist.setOnClickListener(this::onSearchDentistClick);
    Button btnAskPermission = rootView.findViewById(R.id.btn_ask_location_permission);
    btnAskPermission.setOnClickListener(this::onAskPermissionClick);
    Button btnGotoSettings = rootView.findViewById(R.id.btn_goto_settings);
    btnGotoSettings.setOnClickListener(this::onGotoSettingsClick);
  }

  @Override
  public void onAttach(Activity activity)
  {
    AppLog.debug("DentistsListFragment", "onAttach");
    super.onAttach(activity);
    try
    {
      listener = (OnDentistsListFragmentListener) activity;
    } catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString()
          + " must implement OnDentistsListFragmentListener");
    }
  }

  public void appendDentists(Dentist[] list, int totalCount, int pageCount, int distanceMax) {
    // With pageSize 40, a page of 40 rows keeps paging on, while a page of 25 turns it off.
    this.hasMorePages = pageCount == pageSize;
    // The subtitle shows distanceMax followed by the unit "km".
    setActionBarTexts(null, String.format(getString(R.string.subtitle_dentists), distanceMax, "km"));
    setProgressWrapperVisible(false);
    // The new rows go to the adapter as they are, while dentists keeps the running total that is
    // passed to updateEmptyViews.
    List updatedItemsList = new ArrayList<>(Arrays.asList(list));
    if (dentists == null) dentists = new ArrayList<>(updatedItemsList);
    else dentists.addAll(updatedItemsList);
    updateEmptyViews(dentists.size(), false);
    ((DentistAdapter)adapter).addDentists(updatedItemsList);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
    setHasOptionsMenu(true);
  }

  public void onLocationUpdated() {
    AppLog.info("DentistsListFragment", "onCoreLocationChanged");
    if (awaitingLocation) {
      // The flag is cleared before reloading, so a second location update does not load again.
      awaitingLocation = false;
      setProgressVisible(false);
      setPermissionState(false, 0);
      reloadDentists();
    }
  }

  /**
   * state takes the values of setPermissionState: 1 shows the ask prompt and 2 shows the settings
   * prompt.
   */
  public void showPermissionError(int state) {
    setProgressWrapperVisible(false);
    setProgressVisible(false);
    setPermissionState(true, state);
  }

  public void hideProgress() {
    setProgressVisible(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    AppLog.debug("DentistsListFragment", "onCreateOptionsMenu");
    inflater.inflate(R.menu.dentist_list, menu);
  }

  // Shows the timeout view if the location has not arrived after 15 seconds
  public void scheduleTimeout() {
    // Message 1 fires after 15000 ms. onDestroyView removes it, and handleMessage ignores it
    // unless a location is still awaited. Each call queues one more message.
    handler.sendEmptyMessageDelayed(1, 15000);
  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      AppLog.verbose("DentistsListFragment", this + " onCreateView [" + this.getFragmentName() + "]");
      rootView = inflater.inflate(R.layout.fragment_dentists_list, container, false);

      // Set the adapter
      Context context = rootView.getContext();
      recyclerView = rootView.findViewById(R.id.list);
      // Optimization for fixed size items
      recyclerView.setHasFixedSize(true);
      // Assign layout manager
      layoutManager = new LinearLayoutManager(context.getApplicationContext());
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      // Specify the adapter
      adapter = new DentistAdapter(getActivity().getApplicationContext(), new ArrayList<>(), this);
      recyclerView.setAdapter(adapter);
      // Pagination
      recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) layoutManager) {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
          AppLog.debug("DentistsListFragment", "onLoadMore (page = " + page + ") (totalItemsCount = " + totalItemsCount + ")");
          // Once a short page has arrived, further scrolling sends no request.
          if (!DentistsListFragment.this.hasMorePages) return;
          // The next page starts after the rows listed: page 2 with totalItemsCount 80 gives offset 80.
          offset = totalItemsCount;
          getListener(DentistsListFragment.this).loadDentists(offset, pageSize);
        }
      });
      setActionBarTitle(R.string.action_list_dentists, "");

      return rootView;
    }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Drops any pending timeout message. With rootView set to null, the view helpers do nothing
    // until the view is inflated again.
    handler.removeMessages(1);
    this.rootView = null;
  }

  /**
   * Shows the page-load indicator. With rows already listed it is pinned to the bottom without
   * text, as in loading more; with none it is centred with its text. Passing 0 to addRule removes
   * that rule.
   */
  protected void setProgressWrapperVisible(boolean show) {
    if (rootView == null) return;
    RelativeLayout wrapper = rootView.findViewById(R.id.progress_wrapper);
    if (wrapper == null) return;
    if (show) {
      TextView progressTextView = rootView.findViewById(R.id.tv_progress_text);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
      if (dentists != null && dentists.size() > 0) {
        progressTextView.setVisibility(View.GONE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      }
      else {
        progressTextView.setVisibility(View.VISIBLE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      }
      // The single-argument addRule adds the rule, so horizontal centring applies in both layouts.
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      wrapper.setLayoutParams(layoutParams);
    }
    wrapper.setVisibility(show? VISIBLE : GONE);
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Only reloadDentists and the password callbacks check for null; the other forwarding methods
    // assume the fragment is attached.
    listener = null;
  }

  public void showDentistOnMap()
  {
    // selectedDentist must already be set by an adapter action. The title becomes the map name and
    // the subtitle the address.
    setActionBarTexts(selectedDentist.getNameForMap(), selectedDentist.address);
  }

  public void updateDentistLike(Dentist dentist) {
    if (dentists == null) return;
    // Matches on id and copies the like flag into the first matching row only. appendDentists
    // passed these same instances to the adapter, and the adapter is refreshed even when nothing
    // matched.
    for (Object value : dentists) {
      Dentist item = (Dentist)value;
      if (item.id == dentist.id) {
        item.like = dentist.like;
        break;
      }
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    AppLog.debug("DentistsListFragment", "onPrepareOptionsMenu");
    super.onPrepareOptionsMenu(menu);
    // Each id must exist in the menu, or findItem returns null.
    menu.findItem(R.id.action_person).setVisible(false);
    menu.findItem(R.id.action_animations).setVisible(false);
    menu.findItem(R.id.action_timeline).setVisible(false);
    menu.findItem(R.id.action_account).setVisible(false);
    menu.findItem(R.id.action_list_dentists).setVisible(false);
    menu.findItem(R.id.action_add_person).setVisible(false);
    menu.findItem(R.id.action_store).setVisible(false);
    menu.findItem(R.id.action_settings).setVisible(false);
    menu.findItem(R.id.action_capture_screen).setVisible(false);
  }

  @Override
  public boolean handleMessage(@NonNull Message msg) {
    // Only the timeout message matters, and only while a location is still awaited. Returning true
    // marks every message as handled.
    if (msg.what == 1 && awaitingLocation) {
      showTimeout();
    }
    return true;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    UIManager appManager = UIManager.getInstance();
    // The location decides the start: with none, the fragment waits for one first; with one, it
    // starts paging at once.
    if (appManager.getLocation() == null) {
      requestLocation();
    }
    else {
      reloadDentists();
    }
  }

}
