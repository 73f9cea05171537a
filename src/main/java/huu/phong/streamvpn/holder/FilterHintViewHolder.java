/*
 * Binds a hint row showing a fixed filter hint message, with a close view that forwards clicks to
 * the supplied listener along with the row's adapter position. Only the close view gets a click
 * listener, so taps elsewhere on the row report nothing.
 */
package huu.phong.streamvpn.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.view.JustifiedTextView;

/**
 * RecyclerView.ViewHolder for hint
 */
public class FilterHintViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public OnClickListener mListener;

    public FilterHintViewHolder(View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        JustifiedTextView textView = itemView.findViewById(R.id.hintView);
        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from API 21, so older devices draw these views flat.
            textView.setElevation(itemView.getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        textView.setText(itemView.getContext().getString(R.string.filter_hint_message));
        // Build close view
        View closeView = itemView.findViewById(R.id.closeHint);
        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            closeView.setElevation(itemView.getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        closeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Check listener available
        if (mListener != null) {
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed, and the
            // listener receives that value unchanged.
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }
}
