/*
 * Shows a fixed import-server hint with a close control and reports taps to the listener. Both the
 * row and the close view are wired to onClick, which reports the close view as itself and any
 * other tap as importView, so the listener can tell the two actions apart by view id.
 */
package huu.phong.streamvpn.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.view.JustifiedTextView;

/**
 * RecyclerView.ViewHolder for import
 */
public class ImportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final JustifiedTextView importView;

    public OnClickListener mListener;

    public ImportViewHolder(View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        importView = itemView.findViewById(R.id.importView);
        // Build close view
        View closeView = itemView.findViewById(R.id.closeImport);
        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Elevation needs API 21; below that, both views stay flat.
            importView.setElevation(itemView.getResources().getDimensionPixelSize(R.dimen.item_elevation));
            closeView.setElevation(itemView.getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        importView.setText(itemView.getContext().getString(R.string.import_server_hint));
        closeView.setOnClickListener(this);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Check view
        if (view.getId() != R.id.closeImport) {
            view = importView;
        }
        // Check listener available
        if (mListener != null) {
            // The position may be NO_POSITION (-1) if the row is being removed.
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }
}
