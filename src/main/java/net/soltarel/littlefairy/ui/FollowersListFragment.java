/*
 * Shows the current child's followers in a ListView, using the followers collection, paging
 * values, listView and rootView it inherits from BaseListFragment. After the view exists,
 * onActivityCreated wires the add button, list listeners and divider, then resets paging and asks
 * the host activity for the first page. updateFollowers redraws the list from followers, and
 * scrolling feeds onLoadMore, which asks for the next page after the rows already listed. Tapping
 * a row sends that follower's "email" entry to the activity.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.adapters.FollowerAdapter;
import fragments.BaseListFragment;
import app.chart.helpers.AppLog;
import app.manager.UIManager;

import java.util.Hashtable;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;

public class FollowersListFragment extends BaseListFragment
  implements AdapterView.OnItemClickListener
{
  /**
   * The UIManager singleton, fetched in onCreate so it is ready when onCreateView sets the action
   * bar title.
   */
  private UIManager userSession = null;
  private FollowerAdapter adapter = null;
  private OnFollowersListFragmentListener listener;

  public interface OnFollowersListFragmentListener
  {
    void loadFollowers(int offset, int pageSize);
    void openAddFollower();
    void onFollowerSelected(String email);
  }

  static OnFollowersListFragmentListener getListener(FollowersListFragment fragment)
  {
    return fragment.listener;
  }

  public FollowersListFragment() {
  }

  private void loadFollowers() {
    resetState();
    // resetState runs first, and the no-items frame is hidden only when followers exists and is
    // empty. The request uses the offset and pageSize left by resetState, and it assumes the
    // fragment is attached.
    if (followers != null && followers.size() == 0) {
      FrameLayout layoutNoItems = this.rootView.findViewById(R.id.list_none);
      layoutNoItems.setVisibility(View.GONE);
    }
    showLoading();
    listener.loadFollowers(offset, pageSize);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Button btnAddFollower = rootView.findViewById(R.id.btn_add_follower);
    btnAddFollower.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        getListener(FollowersListFragment.this).openAddFollower();
      }
    });

    listView = rootView.findViewById(R.id.list);
    listView.setOnItemClickListener(this);
    // The fragment itself listens for scrolling, which is what leads to onLoadMore calls.
    listView.setOnScrollListener(this);
    Resources res = getActivity().getResources();

    ColorDrawable colorDrawable = new ColorDrawable(res.getColor(R.color.AppMainColor2));
    listView.setDivider(colorDrawable);
    // This gives a 1dp divider rounded to whole pixels: density 2.625 gives 3.125, which becomes
    // 3.
    int dividerHeight = (int) (res.getDisplayMetrics().density * 1 + 0.5);
    listView.setDividerHeight(dividerHeight);

    // The first load is sent only after listView is assigned, so updateFollowers has a list to
    // fill.
    loadFollowers();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // The host activity must implement the interface; a failed cast is rethrown with the
      // activity named in the message.
      listener = (OnFollowersListFragmentListener) activity;
    } catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString()
          + " must implement OnFollowersListFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    userSession = UIManager.getInstance();
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.followers, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    AppLog.verbose("FollowersListFragment", this + " onCreateView [" + this.getFragmentName() + "]");
    rootView = inflater.inflate(R.layout.fragment_followers_list, container, false);
    rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.window_background));

    // The title is the current child's name and the subtitle is the followers label.
    Child child = userSession.getCurrentChild();
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(userSession.getChildName(child, true));
      actionBar.setSubtitle(R.string.title_followers);
    }

    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    this.rootView = null;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.action_person).setVisible(false);
    menu.findItem(R.id.action_animations).setVisible(false);
    menu.findItem(R.id.action_timeline).setVisible(false);
    menu.findItem(R.id.action_list_dentists).setVisible(false);
    menu.findItem(R.id.action_account).setVisible(false);
    menu.findItem(R.id.action_add_person).setVisible(false);
    menu.findItem(R.id.action_store).setVisible(false);
    menu.findItem(R.id.action_settings).setVisible(false);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onLoadMore(int page, int totalItemsCount)
  {
    // The next page starts after the rows already listed.
    listener.loadFollowers(totalItemsCount, pageSize);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onItemClick(AdapterView arg0, View view, int position, long arg3) {
    // position indexes followers directly, and each entry is a Hashtable whose "email" value goes
    // to the activity.
    Hashtable follower = (Hashtable) this.followers.elementAt(position);
    listener.onFollowerSelected((String) follower.get("email"));
  }

  @Override
  public void updateFollowers() {
    FrameLayout layoutNoItems = rootView.findViewById(R.id.list_none);
    // The frame is shown only when no followers are listed.
    layoutNoItems.setVisibility(followers.size() == 0? View.VISIBLE : View.GONE);
    // The first call creates the adapter and later calls swap in the collection and notify. The
    // adapter is set on listView each time.
    if (null == this.adapter)
      this.adapter = new FollowerAdapter(this.getActivity(), followers);
    else
    {
      this.adapter.setFollowers(followers);
      this.adapter.notifyDataSetChanged();
    }
    listView.setAdapter(adapter);
  }

  public void reloadFollowers()
  {
    loadFollowers();
  }

  public String getFragmentName()
  {
    return "FollowersListFragment";
  }
}
