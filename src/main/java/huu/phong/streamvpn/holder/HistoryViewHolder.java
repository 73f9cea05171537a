/*
 * Shows one history entry: the day of month on a sticker background, plus download, upload and
 * total byte counts formatted by StreamVPNUtils. When a listener is set, onClick forwards the
 * clicked view and the adapter position to it. setHistory rewrites every text view on each bind,
 * so recycled holders show only the current entry.
 */
package huu.phong.streamvpn.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.tools.StreamVPNUtils;

/**
 * RecyclerView.ViewHolder for history
 */
public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView dayOfMonth;
    public TextView downloadView;
    public TextView uploadView;
    public TextView totalView;

    public OnClickListener mListener;

    public HistoryViewHolder(View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            itemView.setElevation(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        dayOfMonth = itemView.findViewById(R.id.dayOfMonth);
        // The vector sticker is created once per holder with the current theme and survives
        // recycling, because setHistory never replaces the background.
        dayOfMonth.setBackground(VectorDrawableCompat.create(itemView.getResources(), R.drawable.sticker_icon, itemView.getContext().getTheme()));
        downloadView = itemView.findViewById(R.id.downloadView);
        uploadView = itemView.findViewById(R.id.uploadView);
        totalView = itemView.findViewById(R.id.totalView);
    }

    @Override
    public void onClick(View view) {
        // Check listener available
        if (mListener != null) {
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }

    public void setHistory(History history, boolean last) {
        // Set history to view holder
        dayOfMonth.setText(history.getDayOfMonth());
        downloadView.setText(StreamVPNUtils.formatBytes(history.download));
        uploadView.setText(StreamVPNUtils.formatBytes(history.upload));
        // Only the total passes the extra true argument to formatBytes, so it may be formatted
        // differently from the download and upload figures.
        totalView.setText(StreamVPNUtils.formatBytes(history.getTotal(), true));
    }
}
