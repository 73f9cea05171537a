/*
 * Shows one server row: a flag image, country and address, plus either a signal strength bar for
 * remote servers or a more button for local ones. An animated marker is shown and run only for the
 * active server. Taps on the row and on the more button both go to the listener, which can tell
 * them apart by view id.
 */
package huu.phong.streamvpn.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.view.RoundImageView;
import huu.phong.streamvpn.view.StrengthProgressView;

/**
 * RecyclerView.ViewHolder for server
 */
public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public RoundImageView flagView;
    public ImageView markerView;
    public TextView countryView;
    public TextView addressView;
    public StrengthProgressView progressView;
    public View moreView;
    public AnimationDrawable drawable;

    public OnClickListener mListener;

    public ServerViewHolder(View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            itemView.setElevation(itemView.getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        flagView = itemView.findViewById(R.id.flagView);
        markerView = itemView.findViewById(R.id.marker);
        // The marker's background must be an AnimationDrawable in the layout, or this cast throws
        // ClassCastException; the same drawable instance is started and stopped on every bind.
        drawable = (AnimationDrawable) markerView.getBackground();
        countryView = itemView.findViewById(R.id.countryView);
        addressView = itemView.findViewById(R.id.addressView);
        progressView = itemView.findViewById(R.id.progressView);
        moreView = itemView.findViewById(R.id.moreView);
        moreView.setOnClickListener(this);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Check listener available
        if (mListener != null) {
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }

    public void setServer(Server server) {
        // Set server to view holder
        if (server.isLocal()) {
            // A flag still loading for the server this holder showed before would cover the icon.
            Glide.with(itemView).clear(flagView);
            flagView.setImageResource(R.drawable.server_icon);
            StreamVPNUtils.show(progressView, false);
            StreamVPNUtils.show(moreView, true);
        } else {
            // Starting a new Glide load into flagView cancels any earlier request on that view, so
            // a recycled holder does not end up showing a stale flag.
            Glide.with(itemView).load(server.flag).into(flagView);
            // The percent is set only for remote servers; local rows hide the bar, so its old
            // value never shows.
            progressView.setPercent(server.percent);
            StreamVPNUtils.show(progressView, true);
            StreamVPNUtils.show(moreView, false);
        }
        countryView.setText(server.country);
        addressView.setText(server.address);
        StreamVPNUtils.show(markerView, server.active);
        if (server.active) {
            // The animation starts only when idle, so rebinding an active row leaves the running
            // animation undisturbed.
            if (!drawable.isRunning()) {
                drawable.start();
            }
        } else {
            // Holders are recycled, so a holder that last showed the active server would otherwise
            // keep animating its hidden marker.
            drawable.stop();
        }
    }
}
