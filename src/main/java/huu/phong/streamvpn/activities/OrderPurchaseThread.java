/*
 * Sends an order as JSON to StreamVPNAPI.createOrder off the main thread. A reply that isNegative
 * accepts only shows a snackbar; any other reply is parsed as the byte balance, stored in setting
 * and shown through UpdateBytesRunnable, then the purchase token goes in f to
 * activity.billingClient.a with a ConsumeListener. Any exception, including a non-numeric reply or
 * a missing token, ends in an indefinite snackbar whose retry action starts a new thread for the
 * same order.
 */
package huu.phong.streamvpn.activities;

import c.a.a.a.f;

import com.google.android.material.snackbar.Snackbar;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.model.Order;
import huu.phong.streamvpn.tools.StreamVPNUtils;

public class OrderPurchaseThread extends Thread {
    public final Order order;
    public final StreamVPNActivity activity;

    public OrderPurchaseThread(StreamVPNActivity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }
    @Override
    public void run() {
        try {
            String string = StreamVPNAPI.getInstance()
                    .createOrder(StreamVPNUtils.toJson(order));
            if (StreamVPNUtils.isNegative(string)) {
                Snackbar.make(activity.container, R.string.cannot_update_bytes,
                        Snackbar.LENGTH_LONG).show();
            } else {
                long bytes = Long.parseLong(string);
                activity.setting.setBytes(bytes);
                activity.runOnUiThread(new UpdateBytesRunnable(OrderPurchaseThread.this, bytes));
                String token = order.token;
                if (token == null) {
                    // Thrown after the balance is already stored, and caught below, so a missing
                    // token ends in the retry snackbar.
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                f consumeParams = new f();
                consumeParams.a = token;
                activity.billingClient.a(consumeParams,
                        new ConsumeListener(OrderPurchaseThread.this));
            }
        } catch (Exception exception) {
            Snackbar snackbar = Snackbar.make(activity.container,
                    R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry_button,
                    new RetryClickListener(OrderPurchaseThread.this));
            snackbar.show();
        }
    }
}
