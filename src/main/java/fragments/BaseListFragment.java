package fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Vector;

import app.fragments.BaseFragment;

/**
 * Base for the paged ListView screens. followers holds the rows shown (Hashtables with an "email"
 * key). Scrolling near the end of a list whose pages so far were all full asks onLoadMore for the
 * next page, once per page.
 */
public abstract class BaseListFragment extends BaseFragment implements AbsListView.OnScrollListener {

    public Vector followers = new Vector();
    protected View rootView = null;
    protected ListView listView = null;
    protected int offset;
    protected int pageSize;
    // Pages asked for after the first one, and the row count when the last page was asked for.
    private int currentPage;
    private int previousTotal;
    private boolean loading = true;

    public abstract void onLoadMore(int page, int totalItemsCount);

    public abstract void updateFollowers();

    /**
     * Starts over from an empty list at offset 0; nothing more is asked for until the first page
     * has arrived.
     */
    protected void resetState() {
        followers = new Vector();
        offset = 0;
        pageSize = 20;
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    /**
     * A page is on its way: no other page is asked for until the list grows.
     */
    protected void showLoading() {
        loading = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && totalItemCount >= (currentPage + 1) * pageSize
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }
}
