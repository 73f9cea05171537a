/*
 * Shows one application's icon, name and package id next to a switch, and reports toggles to the
 * listener. Taps on the row and on the switch both reach onClick, which normalises them so the
 * listener always receives the switch view with its updated checked state.
 */
package huu.phong.streamvpn.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.Application;
import huu.phong.streamvpn.model.OnClickListener;

/**
 * RecyclerView.ViewHolder for filter
 */
public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView iconView;
    public TextView applicationName;
    public TextView applicationPackage;
    public Switch checkView;

    public OnClickListener mListener;

    public FilterViewHolder(View itemView, OnClickListener listener) {
        super(itemView);

        mListener = listener;

        iconView = itemView.findViewById(R.id.iconView);
        // Check Android API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            itemView.setElevation(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        applicationName = itemView.findViewById(R.id.applicationName);
        applicationPackage = itemView.findViewById(R.id.applicationPackage);
        checkView = itemView.findViewById(R.id.checkView);
        checkView.setOnClickListener(this);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Check view and update state
        if (view.getId() != R.id.checkView) {
            checkView.setChecked(!checkView.isChecked());
            view = checkView;
        }
        // Check listener available
        if (mListener != null) {
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }

    /**
     * Rebinds all four views from the model, so a recycled holder keeps nothing from its previous
     * row.
     */
    public void setApplication(Application application) {
        // Set application to view holder
        iconView.setImageDrawable(application.icon);
        applicationName.setText(application.name);
        applicationPackage.setText(application.id);
        checkView.setChecked(application.checked);
    }
}
