/*
 * Runs on the main thread after a successful order: scrolls the activity's scroll view to the top
 * and shows the new byte balance formatted by StreamVPNUtils.formatBytes.
 */
package huu.phong.streamvpn.activities;

import huu.phong.streamvpn.tools.StreamVPNUtils;

public class UpdateBytesRunnable implements Runnable {
    public final long bytes;
    public final OrderPurchaseThread orderThread;
    public UpdateBytesRunnable(OrderPurchaseThread orderThread, long bytes) {
        this.orderThread = orderThread;
        this.bytes = bytes;
    }
    @Override
    public void run() {
        orderThread.activity.scrollView.smoothScrollTo(0, 0);
        orderThread.activity.byteView.setText(StreamVPNUtils.formatBytes(bytes));
    }
}
