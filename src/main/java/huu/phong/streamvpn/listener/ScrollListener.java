/*
 * Asks for more list data when a RecyclerView nears its end, or its start when mTop is set.
 * Subclasses decide, through isLoadMore and onLoadMore, whether more data exists and how to fetch
 * it. The previousCount and mLoading fields carry state from one scroll event to the next.
 */
package huu.phong.streamvpn.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollListener extends RecyclerView.OnScrollListener {

    public static final int VISIBLE_THRESHOLD = 5;

    public LinearLayoutManager mLayoutManager;
    public int previousCount = 0;
    /**
     * Starts true, so nothing is requested until the list first holds more than 5 items.
     */
    public boolean mLoading = true;
    public boolean mTop = false;

    public ScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public ScrollListener(LinearLayoutManager layoutManager, boolean top) {
        this.mLayoutManager = layoutManager;
        this.mTop = top;
    }

    public abstract boolean isLoadMore();
    public abstract void onLoadMore();

    public void onScrolled(int dx, int dy) {
        // empty
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        onScrolled(dx, dy);

        int itemCount = mLayoutManager.getItemCount();
        int last = mTop ? mLayoutManager.findFirstVisibleItemPosition() : mLayoutManager.findLastVisibleItemPosition();
        // A count smaller than the stored one resets the baseline, so growth is measured from zero
        // again.
        if (itemCount < previousCount) {
            previousCount = 0;
        }

        // A load counts as finished once the list grows past the baseline plus 5; for example, 20
        // items after a baseline of 10 clears the flag and stores 20.
        if (mLoading && itemCount > previousCount + VISIBLE_THRESHOLD) {
            mLoading = false;
            previousCount = itemCount;
        }

        // With 40 items, a last visible position of 36 gives 41 > 40 and fires; in mTop mode it
        // fires when the first visible position is below 5.
        if (isLoadMore() && !mLoading && (mTop ? last < VISIBLE_THRESHOLD : last + VISIBLE_THRESHOLD > itemCount)) {
            mLoading = true;
            onLoadMore();
        }
    }

    public void resetState() {
        mLoading = true;
        previousCount = 0;
    }

    /**
     * Passing false lets onLoadMore fire on the next scroll near the edge without waiting for the
     * list to grow.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }
}
