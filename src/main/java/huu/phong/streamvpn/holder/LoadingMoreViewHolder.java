/*
 * Wraps a loading-more row view with no binding or click handling.
 */
package huu.phong.streamvpn.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.ViewHolder for loading more
 */
public class LoadingMoreViewHolder extends RecyclerView.ViewHolder {

    public LoadingMoreViewHolder(View itemView) {
        super(itemView);
    }
}
