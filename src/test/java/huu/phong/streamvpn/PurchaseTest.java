/*
 * Checks how the main screen turns rewarded ads and in-app purchases into data, and the ticker
 * that animates digit changes. launch() logs in a fresh account of 1 GiB and waits for "1 GB" on
 * screen. Each purchase test then casts the activity's billing client to b_2, sets its fields,
 * queues purchases built by purchase(), and pauses and resumes the activity so the queued
 * purchases are handled. Results are checked on both sides: ApiServer's balance and acknowledged
 * orders, and Setting with the byte view.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import c.a.a.a.b_2;
import c.a.a.a.h;
import c.a.a.a.j;

import com.android.billingclient.api.ProxyBillingActivity;
import com.robinhood.ticker.TickerView;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.setting.Setting;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import ticker.drawing.TickerColumn;
import ticker.drawing.TickerColumns;

public class PurchaseTest extends AppTest {

    /**
     * MIB is 1,048,576 bytes and GIB is 1,073,741,824. GIB + 512 * MIB is 1,610,612,736, which the
     * screen shows as "1.5 GB".
     */
    private static final long MIB = 1L << 20, GIB = 1L << 30;

    /** With no ad loaded the reward button says so and loads ads; a shown ad credits 512 MiB through the server. */
    @Test
    public void rewardedAdCreditsHalfAGigabyte() {
        StreamVPNActivity activity = launch().get();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.reward_button), View.FIND_VIEWS_WITH_TEXT);
        View button = found.get(0);

        // Clearing both ads makes the first click find none, which shows the snackbar and starts
        // loading new ones.
        activity.firstAd = null;
        activity.secondAd = null;
        button.performClick();
        waitFor(() -> activity.getString(R.string.no_reward_ad_available).equals(snackbar(activity)));
        assertTrue(activity.firstAd.a() && activity.secondAd.a());
        snackbarTimesOut();

        button.performClick();
        waitFor(() -> activity.getString(R.string.reward_received).equals(snackbar(activity)));
        // The starting 1 GiB plus the 512 MiB reward must appear both on the server and in
        // Setting.
        assertEquals(GIB + 512 * MIB, (long) ApiServer.balance(Setting.getInstance().getAccountId()));
        assertEquals(GIB + 512 * MIB, Setting.getInstance().getBytes());
        assertEquals("1.5 GB", activity.byteView.getText());
    }

    /** Billing answers unpaid; made ready and paid by the test, a purchase is ordered, credited, shown, consumed and acknowledged. */
    @Test
    public void boughtDataIsCreditedConsumedAndAcknowledged() throws Exception {
        ActivityController<StreamVPNActivity> controller = launch();
        StreamVPNActivity activity = controller.get();
        b_2 billing = (b_2) activity.billingClient;
        assertEquals(0, billing.a);
        activity.buyOne.performClick();
        waitFor(() -> activity.getString(R.string.cannot_create_billing_connection).equals(snackbar(activity)));

        // Prefixing the account id makes the order id unique to this account, so acknowledged()
        // cannot match another test's order.
        String order = "o" + Setting.getInstance().getAccountId();
        billing.a = 2;
        billing.purchases.add(purchase("buy_transfer_data_10gb", order));
        controller.pause().resume();
        // All three must hold: the purchase is gone from the queue, its order is acknowledged on
        // the server, and 1 + 10 = 11 GiB is on screen.
        waitFor(() -> billing.purchases.isEmpty() && acknowledged(order)
                && "11 GB".equals(activity.byteView.getText()));
        assertEquals(11 * GIB, (long) ApiServer.balance(Setting.getInstance().getAccountId()));
        assertEquals(11 * GIB, Setting.getInstance().getBytes());
    }

    /** A purchase seen pending on two resumes, once completed, leaves its package free to buy again. */
    @Test
    public void completedPendingPurchaseCanBeBoughtAgain() throws Exception {
        ActivityController<StreamVPNActivity> controller = launch();
        StreamVPNActivity activity = controller.get();
        b_2 billing = (b_2) activity.billingClient;
        String order = "o" + Setting.getInstance().getAccountId();
        billing.a = 2;
        // This purchase has no order id or token and a purchaseState of 4. It is seen on the two
        // resumes that follow.
        billing.purchases.add(new h("{\"productId\":\"buy_transfer_data_100gb\",\"purchaseState\":4}"));
        controller.pause().resume().pause().resume();
        // Before the next resume, the same product is replaced by a completed purchase carrying
        // this account's order.
        billing.purchases.set(0, purchase("buy_transfer_data_100gb", order));
        controller.pause().resume();
        waitFor(() -> billing.purchases.isEmpty() && acknowledged(order) && activity.pending.isEmpty());

        // The test supplies the product details and a buy intent, so the click can reach the
        // billing flow.
        activity.threeDetails = new j("{\"productId\":\"buy_transfer_data_100gb\",\"type\":\"inapp\"}");
        billing.buyIntent = new Bundle();
        activity.buyThree.performClick();
        // The started ProxyBillingActivity shows the click went on to the billing flow.
        assertEquals(ProxyBillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A product the server does not sell is refused and kept; an order lost on the network offers a retry that resends it. */
    @Test
    public void failedOrdersAreRefusedOrRetried() throws Exception {
        ActivityController<StreamVPNActivity> controller = launch();
        StreamVPNActivity activity = controller.get();
        b_2 billing = (b_2) activity.billingClient;
        String order = "o" + Setting.getInstance().getAccountId();
        billing.a = 2;
        billing.purchases.add(purchase("buy_transfer_data_1tb", order));
        controller.pause().resume();
        // The server refuses this product, so the activity reports it cannot update bytes and the
        // purchase stays queued.
        waitFor(() -> activity.getString(R.string.cannot_update_bytes).equals(snackbar(activity)));
        assertEquals(1, billing.purchases.size());
        snackbarTimesOut();

        // The same order id, now for the 10 GB product, is sent while the server cannot be
        // reached.
        billing.purchases.set(0, purchase("buy_transfer_data_10gb", order));
        unreachable(() -> {
            controller.pause().resume();
            waitFor(() -> activity.getString(R.string.no_network_connection).equals(snackbar(activity)));
        });
        // The balance is still the starting 1 GiB, because neither failed attempt credited
        // anything.
        assertEquals(GIB, (long) ApiServer.balance(Setting.getInstance().getAccountId()));
        // The snackbar's action resends the order, now that the server is reachable again.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> billing.purchases.isEmpty() && acknowledged(order));
        assertEquals(11 * GIB, Setting.getInstance().getBytes());
    }

    /** The ticker gives one column per character, aligned right, each scrolling from its old to its new digit. */
    @Test
    public void tickerScrollsEachColumnToItsDigit() {
        TickerView view = new TickerView(RuntimeEnvironment.getApplication());
        view.setCharacterLists("0123456789");
        view.setPreferredScrollingDirection(TickerView.ScrollingDirection.UP);
        view.setText("98", false);
        // "98" becomes "105". Aligned right, the columns pair empty with 1, 9 with 0 and 8 with 5,
        // which gives three columns.
        view.setText("105");
        TickerColumns columns = TickerView.getColumns(view);
        assertEquals(3, columns.columns.size());

        // Halfway through, the last column is half a text height into its scroll. The first
        // column, growing from nothing, is half the width of '1'.
        columns.updateProgress(0.5f);
        TickerColumn first = columns.columns.get(0), last = columns.columns.get(2);
        assertEquals("557", shown(columns));
        assertEquals(-columns.measurer.textHeight / 2, last.offset, 0.01f);
        assertEquals(0f, first.offset, 0.01f);
        assertEquals(columns.measurer.measureChar('1') / 2, first.currentWidth, 0.01f);

        columns.updateProgress(1f);
        assertEquals("105", shown(columns));
        view.setText("7", false);
        // After "7" is set without animation, the content is one '7' wide and the rightmost column
        // holds it.
        assertEquals(columns.measurer.measureChar('7'), view.getContentWidth(), 0.01f);
        assertEquals('7', last.currentChar);
    }

    private static String shown(TickerColumns columns) {
        StringBuilder text = new StringBuilder();
        // Each column contributes the character at its drawIndex in currentChars, the one drawn at
        // the current progress.
        for (TickerColumn column : columns.columns) text.append(column.currentChars[column.drawIndex]);
        return text.toString();
    }

    /** The main screen behind the activation check with a new account of 1 GiB. */
    private ActivityController<StreamVPNActivity> launch() {
        activate(true);
        Setting setting = Setting.getInstance();
        setting.clearAccount();
        // setup() runs create, start and resume. The wait then covers login and the first balance
        // shown.
        ActivityController<StreamVPNActivity> controller = Robolectric.buildActivity(StreamVPNActivity.class).setup();
        waitFor(() -> setting.isLogged() && "1 GB".equals(controller.get().byteView.getText()));
        return controller;
    }

    private static h purchase(String product, String order) throws Exception {
        // The token is "t" plus the order id, so each order has its own token. acknowledged is
        // false, so the acknowledgement has to come from the app.
        return new h("{\"purchaseToken\":\"t" + order + "\",\"productId\":\"" + product + "\",\"orderId\":\""
                + order + "\",\"acknowledged\":false}");
    }

    private static boolean acknowledged(String order) {
        // Quoting the order id keeps "o12" from matching an order "o123".
        return ApiServer.acknowledged().stream().anyMatch(json -> json.contains("\"" + order + "\""));
    }
}
