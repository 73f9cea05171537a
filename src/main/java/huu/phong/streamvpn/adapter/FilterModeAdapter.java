/*
 * Supplies filter-mode choices to an ArrayAdapter, backed by one static list that every instance
 * shares and that the static block fills with a block mode and an allow mode. The collapsed view
 * shows only the mode's icon from a compact layout, while each drop-down row shows icon, title and
 * summary from the fuller layout.
 */
package huu.phong.streamvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.FilterMode;

import java.util.ArrayList;
import java.util.List;

public class FilterModeAdapter extends ArrayAdapter<FilterMode> {
    /**
     * Static, so any change to it is seen by every adapter built on it.
     */
    public static List<FilterMode> filters = new ArrayList<>();

    public FilterModeAdapter(Context context) {
        super(context, R.layout.filter_mode_item, 0, filters);
    }

    @Override public int getCount() {
        return filters.size();
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final FilterMode mode = filters.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.filter_mode_item, parent, false);
        }

        final ImageView imageView = convertView.findViewById(R.id.imageView);
        final TextView titleView = convertView.findViewById(R.id.titleView);
        final TextView summaryView = convertView.findViewById(R.id.summaryView);

        imageView.setImageResource(mode.image);
        titleView.setText(mode.mode);
        summaryView.setText(mode.summary);

        // Set on every call, since a recycled row keeps whatever visibility it had before.
        convertView.findViewById(R.id.textView).setVisibility(View.VISIBLE);

        System.out.println("get dropdown view=============");

        return convertView;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final FilterMode mode = filters.get(position);

        if (convertView == null) {
            // Inflated only when there is no view to reuse; the compact layout holds just the
            // icon, so only the image is set.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.small_filter_mode_item, parent, false);
        }

        final ImageView imageView = convertView.findViewById(R.id.imageView);

        imageView.setImageResource(mode.image);

        System.out.println("get view===========================");

        return convertView;
    }

    static {
        filters.add(FilterMode.from(0, R.string.block_filter_mode, R.string.block_filter_mode_summary, R.drawable.app_block_icon));
        filters.add(FilterMode.from(1, R.string.allow_filter_mode, R.string.allow_filter_mode_summary, R.drawable.app_allow_icon));
    }
}
