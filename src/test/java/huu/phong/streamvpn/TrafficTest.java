/*
 * Exercises traffic accounting from the VPN's byte reports through to what the user and the server
 * see. The first test connects through the main activity and feeds VPNStatus in/out reports. It
 * then waits for the byte label, the rate label, the chart, the ApiServer balance, the low-data
 * notification and finally the disconnect at zero. The second drives a NetworkCounter directly and
 * reads History rows back through Room off the main thread. The third pins down the formatting and
 * reply-check helpers of StreamVPNUtils that those labels and balance updates use.
 */
package huu.phong.streamvpn;

import static huu.phong.streamvpn.tools.StreamVPNUtils.formatBytes;
import static huu.phong.streamvpn.tools.StreamVPNUtils.formatNetworkSpeed;
import static huu.phong.streamvpn.tools.StreamVPNUtils.isNegative;
import static huu.phong.streamvpn.tools.StreamVPNUtils.isNull;
import static huu.phong.streamvpn.tools.StreamVPNUtils.isZero;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.database.VPNDatabase;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.vpn.NetworkCounter;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class TrafficTest extends AppTest {

    /**
     * Binary units (MIB is 1,048,576, GIB is 1,073,741,824) and one day in milliseconds, the step
     * between History day keys.
     */
    private static final long MIB = 1L << 20, GIB = 1L << 30, DAY = 24 * 3600 * 1000L;

    /** Traffic while connected: labels refreshed while reports come in pairs, rates, chart, today's totals, History, the server's balance, the low-data notice and the stop at zero. */
    @Test
    public void trafficIsShownCountedAndStopsTheTunnelAtZero() throws InterruptedException {
        activate(true);
        Setting setting = Setting.getInstance();
        setting.clearAccount();
        // Rate unit "1" puts the rate labels in bits per second, which the "bps" pattern below
        // expects.
        setting.setting.edit().putString(Setting.TRANSFER_RATE_UNIT, "1").commit();
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        // The account starts with 1 GiB, shown as "1 GB"; traffic is only fed in once that balance
        // is on screen.
        waitFor(() -> setting.isLogged() && "1 GB".equals(activity.byteView.getText()));
        connect(activity);
        long account = setting.getAccountId();
        NetworkCounter counter = VPNStatus.instance.getCounter();
        long key = counter.getKey();
        // Download already in today's History row, so the last check can expect exactly GIB more.
        long before = day(key)[0];

        // In/out pairs every 100 ms for 2.2 s, as the engine reports them (only the first carries
        // bytes): the update that comes due during them reaches the labels with no later report.
        for (int i = 0; i < 22; i++) {
            VPNStatus.instance.updateByteIn(i == 0 ? (int) MIB : 0);
            VPNStatus.instance.updateByteOut(0);
            Thread.sleep(100);
        }
        // 1 GiB minus 1 MiB reads "1023 MB".
        waitFor(() -> "1023 MB".equals(activity.byteView.getText())
                && text(activity, R.id.todayDownloadView).equals(formatBytes(counter.getTodayDownload())));

        VPNStatus.instance.updateByteIn((int) (10 * MIB));
        // After 1 + 10 MiB the server's balance must be GIB − 11 MiB, so usage is reported
        // upstream.
        waitFor(() -> ApiServer.balance(account) == GIB - 11 * MIB);
        VPNStatus.instance.updateByteIn((int) (GIB - 16 * MIB));
        // 1024 − 1 − 10 − 1008 MiB leaves 5 MiB locally.
        waitFor(() -> setting.getBytes() == 5 * MIB);
        // A nonzero bps rate and a chart scale above 102400 show the large burst reached both
        // views.
        waitFor(() -> text(activity, R.id.downloadView).matches("[1-9][\\d.]* [KMGT]bps")
                && activity.chartView.maxValue > 102400);

        // Each poll sends one upload byte, so reports keep arriving until the low-data
        // notification is posted.
        waitFor(() -> {
            VPNStatus.instance.updateByteOut(1);
            return lowDataNotice(activity) != null;
        });
        waitFor(() -> text(activity, R.id.todayDownloadView).equals(formatBytes(counter.getTodayDownload())));
        assertEquals("5 MB", activity.byteView.getText());

        // The last 5 MiB brings the balance to zero; the upload nudges keep reports flowing until
        // the tunnel disconnects.
        VPNStatus.instance.updateByteIn((int) (5 * MIB));
        waitFor(() -> {
            VPNStatus.instance.updateByteOut(1);
            return VPNStatus.instance.isDisconnected();
        });
        waitFor(() -> ApiServer.balance(account) == 0 && setting.getBytes() == 0);
        // 1 + 10 + 1008 + 5 MiB makes 1024 MiB, so today's row grows by exactly GIB.
        waitFor(() -> day(key)[0] == before + GIB);
    }

    /** The day counter writes pending bytes past 10 MiB or on flush, adding them to the day's row; a new day starts from what was pending. */
    @Test
    public void dayCounterWritesHistoryRows() {
        NetworkCounter counter = new NetworkCounter();
        // The counter's key is only read once its own startup check has finished.
        waitFor(() -> counter.checked);
        long key = counter.mKey;
        long[] start = day(key);

        // Exactly 10 MiB stays pending. Only the next byte passes the limit, which writes 10 MiB +
        // 1 and resets the pending count to 0.
        counter.updateByteIn((int) (10 * MIB));
        counter.updateByteOut(3);
        assertEquals(10 * MIB, counter.mDownload);
        counter.updateByteIn(1);
        assertEquals(0, counter.mDownload);
        waitFor(() -> day(key)[0] == start[0] + 10 * MIB + 1 && day(key)[1] == start[1] + 3);

        // 5 upload bytes stay under the limit and reach the row only through flush: 3 + 5 = 8.
        counter.updateByteOut(5);
        counter.flush();
        waitFor(() -> day(key)[1] == start[1] + 8);

        // Setting the key back a day makes the next report start a new day. Today's totals restart
        // at 7 and 0, the 7 bytes go into the current day's row (10 MiB + 1 + 7), and no row
        // appears under the earlier key.
        counter.mKey = key - DAY;
        counter.updateByteIn(7);
        assertEquals(7, counter.getTodayDownload());
        assertEquals(0, counter.getTodayUpload());
        waitFor(() -> day(key)[0] == start[0] + 10 * MIB + 8);
        assertNull(row(key - DAY));
        counter.release();
    }

    /** Sizes and rates as the labels show them, and the reply checks the balance updates rest on. */
    @Test
    public void formatsAndChecks() {
        // formatBytes steps by 1024: 1536 gives 1.5 KB, 536,870,912 gives 512 MB, 11 GiB gives 11
        // GB.
        assertEquals("512 B", formatBytes(512));
        assertEquals("1.5 KB", formatBytes(1536));
        assertEquals("512 MB", formatBytes(536870912));
        assertEquals("11 GB", formatBytes(11 * GIB));
        assertEquals("0 bps", formatNetworkSpeed(0, true));
        // In bits, 150,000 bytes/s × 8 = 1,200,000, shown as 1.2 Mbps; in bytes, 150,000 / 1024 ≈
        // 146.48, shown as 146.5 KB/s.
        assertEquals("1.2 Mbps", formatNetworkSpeed(150000, true));
        assertEquals("146.5 KB/s", formatNetworkSpeed(150000, false));
        // null and the empty string both count as null; isZero treats null as zero, while
        // isNegative treats null as not negative.
        assertTrue(isNull((String) null) && isNull("") && !isNull("5"));
        assertTrue(isZero(null) && isZero("0") && !isZero("10"));
        assertTrue(isNegative("-1"));
        assertFalse(isNegative(null) || isNegative("10"));
    }

    /**
     * Looks up a posted notification by its title; gives null when none matches.
     */
    private static Notification lowDataNotice(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.running_out_data_transfer);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }

    /** Download and upload of the day's History row, zero when there is none. */
    private static long[] day(long key) {
        History history = row(key);
        return history == null ? new long[2] : new long[] {history.download, history.upload};
    }

    /** Room refuses queries on the main thread. */
    private static History row(long key) {
        // The query runs on a new thread and get() blocks until it ends; any failure is rethrown
        // as an AssertionError so the test fails.
        FutureTask<History> task = new FutureTask<>(() -> VPNDatabase.instance.history().getHistory(key));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
