/*
 * Holds a profile row with an icon, two text views and a checkbox, and reports checkbox toggles to
 * the listener. Taps on the row and on the checkbox both reach onClick, so the listener always
 * receives the checkbox.
 */
package huu.phong.streamvpn.holder;

import android.accounts.Account;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.OnClickListener;

/**
 * RecyclerView.ViewHolder for profile
 */
public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView iconView;
    public TextView applicationName;
    public TextView applicationPackage;
    public CheckBox checkView;

    public OnClickListener mListener;

    public ProfileViewHolder(View itemView, OnClickListener listener) {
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
        // Check view
        if (view.getId() != R.id.checkView) {
            checkView.setChecked(!checkView.isChecked());
            view = checkView;
        }
        // Check listener available
        if (mListener != null) {
            // The listener receives the checkbox, whose isChecked already holds the new state,
            // together with the adapter position, which may be -1 while the row is being removed.
            mListener.onViewClicked(view, getAdapterPosition());
        }
    }

    public void setProfile(Account account) {
    }
}
