/*
 * Handles the consume callback for an order sent by OrderPurchaseThread: shows a success snackbar,
 * posts ConsumedRunnable to clear the pending SKU and reset its buy button, copies billingResult.a
 * into order.code, then passes the order to activity.acknowledge.
 */
package huu.phong.streamvpn.activities;

import c.a.a.a.e;
import c.a.a.a.g;

import com.google.android.material.snackbar.Snackbar;

import huu.phong.streamvpn.R;

public class ConsumeListener implements g {
    public final OrderPurchaseThread orderThread;
    public ConsumeListener(OrderPurchaseThread orderThread) {
        this.orderThread = orderThread;
    }
    @Override
    public void onConsumeResponse(e billingResult,
                                  String outToken) {
        Snackbar.make(orderThread.activity.container,
                R.string.last_payment_successful, Snackbar.LENGTH_LONG).show();
        orderThread.activity.runOnUiThread(new ConsumedRunnable(ConsumeListener.this));
        orderThread.order.code = billingResult.a;
        orderThread.activity.acknowledge(orderThread.order);
    }
}
