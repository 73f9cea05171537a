/*
 * Feeds a RecyclerView from a shared list of Content rows holding server entries and an import
 * entry, creating a holder for each by the type the entry reports. Stable ids are on, so getItemId
 * gives each row an id that lets the view follow rows across data changes. setLoading and setEmpty
 * may add one row after the entries, a loading row for a non-empty list or an empty-state row with
 * server wording for an empty one, and notify the view when it appears or goes.
 */
package huu.phong.streamvpn.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.holder.EmptyViewHolder;
import huu.phong.streamvpn.holder.ImportViewHolder;
import huu.phong.streamvpn.holder.LoadingMoreViewHolder;
import huu.phong.streamvpn.holder.ServerViewHolder;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.model.Server;

import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<Content> mContents;
    public boolean mLoading, mEmpty;
    public OnClickListener mListener;

    public ServerAdapter(List<Content> contents, OnClickListener listener) {
        super();

        mContents = contents;

        mListener = listener;

        // Must run before the adapter is attached to a RecyclerView, which rejects this change
        // once an observer is registered.
        setHasStableIds(true);
    }

    private Content getItem(int position) { return mContents.get(position); }

    @Override public int getItemCount() {
        return ((mLoading && !mContents.isEmpty()) || (mEmpty && mContents.isEmpty())) ? mContents.size() + 1 : mContents.size();
    }

    @Override public long getItemId(int position) {
        // The footer row has no entry, so it gets a fixed id: -1 while loading, 0 when it is the
        // empty row.
        if (position == mContents.size()) {
            return mLoading ? -1 : 0;
        } else {
            final int type = mContents.get(position).getType();

            // servers use their own id, the import row a fixed one
            if (type == Content.CONTENT_TYPE) {
                // A server keeps the same id wherever it moves in the list, so the view can match
                // its row before and after a change.
                return ((Server) mContents.get(position)).id;
            } else if (type == Content.IMPORT_TYPE) {
                // -2 keeps the import row apart from the footer ids -1 and 0.
                return -2;
            } else {
                return System.currentTimeMillis();
            }
        }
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

        // Only server rows are bound to data; import, empty and loading holders need nothing per
        // position.
        if (type == Content.CONTENT_TYPE) {
            ((ServerViewHolder) holder).setServer((Server) mContents.get(position));
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Content.CONTENT_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_item, parent, false);

            return new ServerViewHolder(itemView, mListener);
        } else if (viewType == Content.IMPORT_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.import_item, parent, false);

            return new ImportViewHolder(itemView, mListener);
        } else if (viewType == Content.EMPTY_TYPE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_item, parent, false);

            return new EmptyViewHolder(itemView, R.string.empty_vpn_server_title, R.string.empty_vpn_server_hint);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view_item, parent, false);

            return new LoadingMoreViewHolder(itemView);
        }
    }

    public void setEmpty(boolean empty) {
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
        // For example, with eight servers the loading row is inserted at index 8, just past the
        // last server.
        if (loading && !mContents.isEmpty()) {
            notifyItemInserted(mContents.size());
        } else {
            if (!loading && mLoading) {
                notifyItemRemoved(mContents.size());
            }
        }

        mLoading = loading;
    }
}
