/*
 * Retry action that starts a new OrderPurchaseThread for the same activity and order, since a
 * finished Thread cannot be started again.
 */
package huu.phong.streamvpn.activities;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final OrderPurchaseThread orderThread;
    public RetryClickListener(OrderPurchaseThread orderThread) {
        this.orderThread = orderThread;
    }
    @Override
    public void onClick(View v) {
        new OrderPurchaseThread(orderThread.activity, orderThread.order).start();
    }
}
