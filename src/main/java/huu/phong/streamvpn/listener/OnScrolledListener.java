/*
 * Callback that receives the horizontal and vertical scroll deltas.
 */
package huu.phong.streamvpn.listener;

public interface OnScrolledListener {

    void onScrolled(int dx, int dy);
}
