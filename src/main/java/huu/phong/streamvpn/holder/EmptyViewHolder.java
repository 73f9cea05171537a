/*
 * Fills an empty-list row's title and hint text from the two string resource ids passed in; the
 * layout must contain emptyTitle and emptyHint.
 */
package huu.phong.streamvpn.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;

/**
 * RecyclerView.ViewHolder for empty
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    /**
     * titleId and hintId must be valid string resource ids, or getString throws.
     */
    public EmptyViewHolder(View itemView, int titleId, int hintId) {
        super(itemView);

        // Build text views
        TextView titleView = itemView.findViewById(R.id.emptyTitle);
        titleView.setText(itemView.getContext().getString(titleId));

        TextView hintView = itemView.findViewById(R.id.emptyHint);
        hintView.setText(itemView.getContext().getString(hintId));
    }
}
