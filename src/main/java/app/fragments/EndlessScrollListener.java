package app.fragments;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * When you create an object of class EndlessScrollListener, pass the object of LinearLayoutManager/GridLayoutManager
 * to the constructor of that class.
 * <p/>
 * GridView Example :
 * <br/>
 * GridLayoutManager grid = new GridLayoutManager(this , 2);
 * <br/>
 * <p/>
 * Linear View Example :
 * <p/>
 * LinearLayoutManager linear = new LinearLayoutManager(this);
 */

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    RecyclerView.LayoutManager layoutManager;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPage = 0;

    /**
     * Only a LinearLayoutManager is accepted here. The type checks in onScrolled test the field as
     * stored.
     */
    public EndlessScrollListener(LinearLayoutManager layoutManager) { this.layoutManager = layoutManager; }

    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * Returns the largest position across spans, or 0 for an empty array. For example, [7, 9, 8]
     * gives 9.
     */
    public int findMaxPosition(int[] lastPositions) {
        int maxPosition = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) maxPosition = lastPositions[i];
            else if (lastPositions[i] > maxPosition) maxPosition = lastPositions[i];
        }
        return maxPosition;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        // Item count according to the layout manager.
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMaxPosition(lastPositions);
        } else if (layoutManager instanceof LinearLayoutManager)
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        else if (layoutManager instanceof GridLayoutManager)
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotal) {
            // A shrinking count means the data was replaced, so paging restarts at startingPage.
            // At zero items it waits for the first load again.
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) this.loading = true;
        }
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotal)) {
            // loading starts true, so nothing is requested until the first data raises the count
            // above previousTotal.
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // Example: 20 items with the last visible at 16. Since 16 + 5 = 21 > 20, page 1 is
            // requested and loading stays true until the count grows.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }
}
