/*
 * Feeds a RecyclerView from a shared list of Content rows that mixes history entries with profile
 * entries, each routed to its own holder by the type the entry reports. It can append one extra
 * row after the entries: a loading row while a non-empty list is being fetched, or an empty-state
 * row with history wording when there are no entries. setLoading and setEmpty keep that row and
 * the view's notifications in step, so the flags should be changed only through them.
 */
package huu.phong.streamvpn.adapter;

import android.accounts.Account;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.holder.EmptyViewHolder;
import huu.phong.streamvpn.holder.HistoryViewHolder;
import huu.phong.streamvpn.holder.LoadingMoreViewHolder;
import huu.phong.streamvpn.holder.ProfileViewHolder;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.model.OnClickListener;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference; the adapter sees later edits to the list but the view does not learn of
     * them unless the owner calls a notify method.
     */
    public List<Content> mContents;
    public boolean mLoading, mEmpty;
    public OnClickListener mListener;

    public HistoryAdapter(List<Content> contents, OnClickListener listener) {
        super();

        mContents = contents;

        mListener = listener;
    }

    private Content getItem(int position) { return mContents.get(position); }

    @Override public int getItemCount() {
        // For example, ten entries with mLoading set give eleven rows; no entries with mEmpty set
        // give one row, which getItemViewType reports as the empty row unless mLoading is also
        // set.
        return ((mLoading && !mContents.isEmpty()) || (mEmpty && mContents.isEmpty())) ? mContents.size() + 1 : mContents.size();
    }

    @Override public int getItemViewType(int position) {
        if (position == mContents.size()) {
            // extra row after the list: loading (3) or empty (2)
            return mLoading ? Content.LOADING_TYPE : Content.EMPTY_TYPE;
        } else {
            return mContents.get(position).getType();
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);

        if (type == Content.CONTENT_TYPE) {
            ((HistoryViewHolder) holder).setHistory((History) mContents.get(position), position == mContents.size() - 1);
        } else if (type == Content.PROFILE_TYPE) {
            ((ProfileViewHolder) holder).setProfile((Account) mContents.get(position));
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Content.CONTENT_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);

            return new HistoryViewHolder(itemView, mListener);
        } else if (viewType == Content.PROFILE_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_item, parent, false);

            return new ProfileViewHolder(itemView, mListener);
        } else if (viewType == Content.EMPTY_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item, parent, false);

            return new EmptyViewHolder(itemView, R.string.empty_history_title, R.string.empty_history_hint);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_item, parent, false);

            return new LoadingMoreViewHolder(itemView);
        }
    }

    public void setEmpty(boolean empty) {
        // Insertion is reported at index 0, the only place the empty row can sit since the list is
        // empty.
        if (empty && mContents.isEmpty()) {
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
            if (!loading && mLoading) {
                // The loading row sat at the current list size, so its removal is reported there,
                // and only if the flag had been on.
                notifyItemRemoved(mContents.size());
            }
        }

        mLoading = loading;
    }
}
