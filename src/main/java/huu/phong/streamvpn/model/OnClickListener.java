/*
 * Callback for a click, passed the view and its position.
 */
package huu.phong.streamvpn.model;

import android.view.View;

public interface OnClickListener {
    void onViewClicked(View view, int position);
}
