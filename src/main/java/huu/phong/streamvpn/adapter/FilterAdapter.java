/*
 * Feeds a RecyclerView from a shared list of Content rows, showing application entries as filter
 * items and hint entries as hint rows. Two flags, set through setLoading and setEmpty, may add one
 * extra row after the list: a loading row while a non-empty list is being fetched, or an
 * empty-state row when the list has nothing. Those setters also tell the view that the row was
 * inserted or removed, so the flags should be changed through them and not by writing the fields.
 */
package huu.phong.streamvpn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.holder.EmptyViewHolder;
import huu.phong.streamvpn.holder.FilterHintViewHolder;
import huu.phong.streamvpn.holder.FilterViewHolder;
import huu.phong.streamvpn.holder.LoadingMoreViewHolder;
import huu.phong.streamvpn.model.Application;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.OnClickListener;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so callers that add or remove entries must notify this
     * adapter themselves.
     */
    public List<Content> mContents;
    public boolean mLoading, mEmpty;
    public OnClickListener mListener;

    public FilterAdapter(List<Content> contents, OnClickListener listener) {
        super();

        mContents = contents;

        mListener = listener;
    }

    private Content getItem(int position) { return mContents.get(position); }

    @Override public int getItemCount() {
        // For example, five entries with mLoading set give six rows, and zero entries with mEmpty
        // set give one row, which sits at position 0.
        return ((mLoading && !mContents.isEmpty()) || (mEmpty && mContents.isEmpty())) ? mContents.size() + 1 : mContents.size();
    }

    @Override public int getItemViewType(int position) {
        // When both flags are set on an empty list, that single row is the loading row because
        // mLoading is checked first.
        if (position == mContents.size()) {
            // extra row after the list: loading (3) or empty (2)
            return mLoading ? Content.LOADING_TYPE : Content.EMPTY_TYPE;
        } else {
            return mContents.get(position).getType();
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);

        // Only application rows take data; hint, empty and loading rows show fixed layouts.
        if (type == Content.CONTENT_TYPE) {
            ((FilterViewHolder) holder).setApplication((Application) mContents.get(position));
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Content.CONTENT_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);

            return new FilterViewHolder(itemView, mListener);
        } else if (viewType == Content.FILTER_HINT_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_hint_item, parent, false);

            return new FilterHintViewHolder(itemView, mListener);
        } else if (viewType == Content.EMPTY_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item, parent, false);

            return new EmptyViewHolder(itemView, R.string.empty_filter_title, R.string.empty_filter_hint);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_item, parent, false);

            return new LoadingMoreViewHolder(itemView);
        }
    }

    public void setEmpty(boolean empty) {
        if (empty && mContents.isEmpty()) {
            // The empty row goes at index mContents.size(), which is 0 here, matching getItemCount
            // once the flag is set.
            notifyItemInserted(mContents.size());
        } else {
            if (!empty && mEmpty) {
                notifyItemRemoved(mContents.size());
            }
        }

        mEmpty = empty;
    }

    public void setLoading(boolean loading) {
        if (loading && !mContents.isEmpty()) {
            notifyItemInserted(mContents.size());
        } else {
            // Removal is reported at the current list size, where the loading row sat, and only if
            // loading had been on.
            if (!loading && mLoading) {
                notifyItemRemoved(mContents.size());
            }
        }

        mLoading = loading;
    }
}
