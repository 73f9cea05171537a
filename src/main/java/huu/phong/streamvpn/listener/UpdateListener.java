/*
 * Single-method callback that is told when some work has finished.
 */
package huu.phong.streamvpn.listener;

public interface UpdateListener {
    void onDone();
}
