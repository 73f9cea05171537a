package huu.phong.streamvpn.activities;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.Order;

import java.util.Collections;

public class ConsumedRunnable implements Runnable {
    public final ConsumeListener listener;
    public ConsumedRunnable(ConsumeListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        final OrderPurchaseThread orderThread = listener.orderThread;
        Order order = orderThread.order;
        String sku = order.sku;
        // Every copy of the SKU leaves the pending list (each resume that saw it pending added one)
        // before the details check, so it is cleared even when no button changes.
        orderThread.activity.pending.removeAll(Collections.singleton(sku));
        // Buttons are reset only once all three product details exist; otherwise their labels stay
        // as they are.
        if (orderThread.activity.oneDetails == null ||
                orderThread.activity.twoDetails == null ||
                orderThread.activity.threeDetails == null) {
            return;
        }
        if ("buy_transfer_data_10gb".equals(sku)) {
            orderThread.activity.buyOne.setText(
                    orderThread.activity.getString(R.string.buy_text));
        }
        if ("buy_transfer_data_50gb".equals(sku)) {
            orderThread.activity.buyTwo.setText(
                    orderThread.activity.getString(R.string.buy_text));
        }
        if ("buy_transfer_data_100gb".equals(sku)) {
            orderThread.activity.buyThree.setText(
                    orderThread.activity.getString(R.string.buy_text));
        }
    }
}
