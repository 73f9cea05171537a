/*
 * Tests the daily history screen: its paged list of stored days, the live row for today, the error
 * view with reload, and logout and revoke. storeDays fills the database on a worker thread once
 * the counter's start-up check has run. The screen is built through a controller kept in a field,
 * and that controller destroys it after each test. Paging is observed through mContents, mPage and
 * loadingThread, which is null once a page load ends.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import huu.phong.streamvpn.activities.HistoryActivity;
import huu.phong.streamvpn.database.VPNDatabase;
import huu.phong.streamvpn.holder.HistoryViewHolder;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.vpn.NetworkCounter;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTest {

    /**
     * One day in milliseconds, the step between stored day keys.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private ActivityController<HistoryActivity> controller;

    /** Destroys the screen as the system does after it finishes, which hides its snackbar. */
    @After
    public void destroy() {
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDaysInPagesWithTheLiveTodayRow() {
        storeDays(30);
        NetworkCounter counter = VPNStatus.instance.getCounter();
        HistoryActivity activity = open();
        // The first page holds 25 of the 30 days. Row 0 must show the counter's live download for
        // today.
        waitFor(() -> activity.mContents.size() == 25 && activity.loadingThread == null);
        assertEquals(StreamVPNUtils.formatBytes(counter.getTodayDownload()), download(activity, 0));

        // Scrolling to the last row loads the next page, here the remaining 5, after which mPage
        // is null because no page is left.
        activity.listView.scrollToPosition(24);
        waitFor(() -> activity.mContents.size() == 30 && activity.loadingThread == null);
        assertNull(activity.mPage);
        // Row 29 is the oldest day, 29 days before today's key.
        assertEquals(counter.getKey() - 29 * DAY, ((History) activity.mContents.get(29)).id);

        // The 4096 bytes added to the counter and reported through onChange must show in today's
        // row once it is scrolled back into view.
        counter.updateByteIn(4096);
        activity.onChange(counter);
        activity.listView.scrollToPosition(0);
        waitFor(() -> download(activity, 0).equals(StreamVPNUtils.formatBytes(counter.getTodayDownload())));

        // Refresh reloads from the first page, leaving 25 rows again.
        activity.onRefresh();
        waitFor(() -> activity.mContents.size() == 25 && !activity.refreshList.isRefreshing());
    }

    /** Exactly 25 days load as one full page, then an empty one ends the paging. */
    @Test
    public void pagingEndsAfterAShortOrEmptyPage() {
        storeDays(25);
        HistoryActivity activity = open();
        waitFor(() -> activity.mContents.size() == 25 && activity.loadingThread == null);
        // With exactly 25 days the first page is full, so page 2 is still expected. Loading it
        // comes back empty, which sets mPage to null and leaves the 25 rows.
        assertEquals("2", activity.mPage);
        activity.listView.scrollToPosition(24);
        waitFor(() -> activity.mPage == null && activity.loadingThread == null);
        assertEquals(25, activity.mContents.size());
    }

    /** A failed load shows the error view; reload reads the days again. */
    @Test
    public void reloadsAfterAFailedLoad() {
        storeDays(3);
        // Renaming the table makes the screen's query fail; renaming it back lets the reload
        // succeed.
        sql("ALTER TABLE History RENAME TO Hidden");
        HistoryActivity activity = open();
        waitFor(() -> activity.loadingErrorView.getVisibility() == View.VISIBLE);
        sql("ALTER TABLE Hidden RENAME TO History");
        activity.reloadView.performClick();
        waitFor(() -> activity.mContents.size() == 3);
        assertEquals(View.GONE, activity.loadingErrorView.getVisibility());
    }

    @Test
    public void logoutClearsTheAccountAndCloses() {
        logIn();
        HistoryActivity activity = open();
        activity.findViewById(R.id.logout).performClick();
        assertEquals(activity.getString(R.string.logout_waiting_message), waitingMessage(activity));
        waitFor(activity::isFinishing);
        assertFalse(Setting.getInstance().isLogged());
        assertEquals(0, Setting.getInstance().getAccountId());
    }

    /** Revoke is offered only when logged in, and only after the user confirms. */
    @Test
    public void revokeAsksFirstAndOnlyWhenLoggedIn() {
        // With no account, the revoke button opens no dialog.
        Setting.getInstance().clearAccount();
        HistoryActivity activity = open();
        activity.findViewById(R.id.revoke).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        logIn();
        activity.findViewById(R.id.revoke).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog alone does nothing yet; only its positive button starts the revoke.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.revoke_waiting_message), waitingMessage(activity));
        waitFor(activity::isFinishing);
        assertFalse(Setting.getInstance().isLogged());
        // Revoke clears the device as well as the login flag.
        assertNull(Setting.getInstance().getDevice());
    }

    private HistoryActivity open() {
        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        return controller.get();
    }

    /** The snackbar shown once an earlier screen's snackbar has made way for it. */
    private static String waitingMessage(HistoryActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return snackbar(activity);
    }

    private static void logIn() {
        Setting.getInstance().setLogged(true);
        // Marks the account as logged in with id 1000 and a device, which logout and revoke act
        // on.
        Setting.getInstance().setAccount(1000, "device");
    }

    /** Replaces the stored days by the given number of days up to today; today's row holds 1 GiB. */
    private static void storeDays(int count) {
        // The counter's start-up check inserts today's row too; the table is cleared after it.
        NetworkCounter counter = VPNStatus.instance.getCounter();
        waitFor(() -> counter.checked);
        // Today's key is the id of today's row, and older days step back from it by DAY.
        long today = counter.getKey();
        inBackground(() -> {
            VPNDatabase.instance.clearAllTables();
            for (int i = 0; i < count; i++) {
                History history = new History();
                history.id = today - i * DAY;
                // Day 0 gets 1 GiB; each older day i gets i * 1000 bytes, so day 3 holds 3000.
                history.download = i == 0 ? 1L << 30 : i * 1000;
                VPNDatabase.instance.history().insert(history);
            }
        });
    }

    private static void sql(String statement) {
        // Runs the statement on a worker thread, like storeDays.
        inBackground(() -> VPNDatabase.instance.getOpenHelper().getWritableDatabase().execSQL(statement));
    }

    /**
     * Starts a new thread and joins it, so the database work runs off the main thread but is
     * finished before the test goes on.
     */
    private static void inBackground(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String download(HistoryActivity activity, int position) {
        HistoryViewHolder holder =
                (HistoryViewHolder) activity.listView.findViewHolderForAdapterPosition(position);
        // Returns an empty string when the row is not bound, so waitFor keeps polling instead of
        // failing.
        return holder == null ? "" : holder.downloadView.getText().toString();
    }
}
