/*
 * Drives StreamVPNActivity through the prompts it can show at start and the pop-ups on its main
 * screen, reading popups, dialogs and started activities through Robolectric shadows. quietStart
 * resets the shared Setting before each test, so no prompt appears unless the test turns it on: no
 * flagged bug, no auto-start, a reset open count, and the server's current message id already
 * marked as seen. Results are read through the helpers at the end: the latest popup's hint text,
 * the message fragment found by tag, and the newest StreamVPNDialog once it shows.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.dialog.NotificationDialog;
import huu.phong.streamvpn.dialog.StreamVPNDialog;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.spanable.GotoUrlSpan;
import huu.phong.streamvpn.view.JustifiedTextView;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

/** The main screen's pop-ups and the prompts shown at start. */
public class PromptTest extends AppTest {
    private Setting setting;

    @Before
    public void quietStart() {
        activate(true);
        setting = Setting.getInstance();
        setting.setHasBug(false);
        setting.setAutoStart(false);
        setting.resetNumberOfOpen();
        // The message id can only be copied once Options has loaded from the server. Marking it as
        // seen keeps the message dialog out of tests that do not expect it.
        waitFor(() -> !Options.getInstance().isEmpty());
        setting.setMessageId(Options.getInstance().getMessageId());
    }

    @Test
    public void hintsPopUpAndTheGuideHides() {
        setting.updateGuide(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);

        // The hint trigger is taken as the last view in the row that holds the value view.
        // Clicking it opens a popup, whose text hint() reads.
        lastChild(activity.todayUploadView).performClick();
        assertEquals(activity.getString(R.string.today_history_hint_text), hint());
        lastChild(activity.byteView).performClick();
        assertEquals(activity.getString(R.string.remaining_data_hint_text), hint());

        // a hint laid out narrower than one character takes a character a line
        JustifiedTextView narrow = new JustifiedTextView(activity, null);
        narrow.setText("ab c");
        // An exact width of 0 leaves no room for even one character, so each character takes its
        // own line and the space yields no line: "ab c" becomes a, b, c.
        narrow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(List.of("a", "b", "c"), narrow.mLines);

        assertEquals(View.VISIBLE, activity.guideView.getVisibility());
        activity.findViewById(R.id.hideGuide).performClick();
        // Advancing the main looper by a second lets any delayed work posted by the click run
        // before the guide's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.guideView.getVisibility());
        assertFalse(setting.isGuide());
    }

    /** The server's message shows once, its [text|url] link made clickable. */
    @Test
    public void serverMessageShowsOnceWithItsLink() {
        // An id of 0 differs from the server's message id, so the activity treats the message as
        // unseen.
        setting.setMessageId(0);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        waitFor(() -> message(activity) != null && message(activity).isResumed());

        NotificationDialog dialog = message(activity);
        assertEquals("Welcome", dialog.notifyTitle.getText().toString());
        // The [text|url] markup is removed from the shown text. Only "help page" remains, and it
        // carries a GotoUrlSpan.
        Spanned text = (Spanned) dialog.notifyMessage.getText();
        assertEquals("New servers are online. Read the help page for setup tips.", text.toString());
        GotoUrlSpan[] links = text.getSpans(0, text.length(), GotoUrlSpan.class);
        assertEquals("https://vpnservice.example/help", links[0].mUrl);
        assertEquals("help page", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Showing the message stores its id, 1 here, in Setting. The activity started next finds
        // it already seen and adds no message fragment.
        assertEquals(1, setting.messageId);

        assertNull(message(Robolectric.setupActivity(StreamVPNActivity.class)));
    }

    /** A crash flagged last time is offered as a report; confirming sends bug.txt. */
    @Test
    public void pendingBugReportIsSentOnConfirm() throws Exception {
        // nanoTime makes the report unique, so contains() below can only match the report written
        // in this run.
        String report = "java.lang.IllegalStateException: crash " + System.nanoTime();
        File bug = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bug.txt");
        Files.writeString(bug.toPath(), report);
        setting.setHasBug(true);

        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        StreamVPNDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.report_bug_title), dialog.mTitleTextView.getText().toString());
        dialog.mConfirmButton.performClick();

        // Sending clears the flag, deletes bug.txt and ends with a success snackbar. The three
        // checks that follow wait or assert on each in turn.
        waitFor(() -> !setting.hasBug());
        assertTrue(ApiServer.reports().contains(report));
        assertFalse(bug.exists());
        waitFor(() -> activity.getString(R.string.report_bug_success).equals(snackbar(activity)));
    }

    /** The sixth open asks for a review; once confirmed it opens the store and asks no more. */
    @Test
    public void reviewIsRequestedAfterFiveOpens() {
        setting.reviewed = false;
        // quietStart reset the count to start from. Four increases plus the start below make 5,
        // and a start at that count shows no dialog.
        for (int i = 0; i < 4; i++) setting.increaseNumberOfOpen();

        Robolectric.setupActivity(StreamVPNActivity.class);
        assertEquals(5, setting.getNumberOfOpen());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        StreamVPNDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.review_title), dialog.mTitleTextView.getText().toString());
        dialog.mConfirmButton.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.app_market_url), market.getDataString());

        // After the review was confirmed, a seventh start adds no dialog, so the shown dialogs
        // still hold only the review.
        Robolectric.setupActivity(StreamVPNActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** With a vendor auto-start screen present, the main button first asks to open it. */
    @Test
    public void autoStartPromptOpensTheVendorScreen() {
        ComponentName vendor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The manufacturer name and a resolvable auto-start component are both set before the
        // activity starts.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(vendor);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        networkAvailable();

        activity.progressBar.performClick();
        StreamVPNDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.require_auto_start_permission), dialog.mTitleTextView.getText().toString());
        dialog.mConfirmButton.performClick();

        // Confirming records auto-start as on and opens the vendor screen instead of starting the
        // VPN. No service starts, and the state does not reach the user-permission level.
        assertTrue(setting.isAutoStart());
        assertEquals(vendor, shadowOf(activity).getNextStartedActivity().getComponent());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(VPNStatus.instance.getState() == VPNStatus.LEVEL_USER_VPN_PERMISSION);
        setting.setAutoStart(false);
    }

    /** An uncaught exception is written to bug.txt and flagged for the report. */
    @Test
    public void crashIsLoggedForTheReport() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // join returns only after the thread has ended. The uncaught exception is handled on that
        // thread before it ends, so bug.txt is written by then.
        crashing.join();

        File bug = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bug.txt");
        assertTrue(Files.readString(bug.toPath()).startsWith("java.lang.IllegalStateException: crash"));
        assertTrue(setting.hasBug());
        setting.setHasBug(false);
    }

    private static View lastChild(View view) {
        ViewGroup row = (ViewGroup) view.getParent();
        // The view is assumed to sit directly in a ViewGroup whose last child is the hint trigger.
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static String hint() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((JustifiedTextView) popup.getContentView().findViewById(R.id.hintView)).mText;
    }

    private static NotificationDialog message(StreamVPNActivity activity) {
        // "System Message" is the tag the activity gives the server message fragment. The call
        // returns null when no such fragment was added.
        return (NotificationDialog) activity.getSupportFragmentManager().findFragmentByTag("System Message");
    }

    private static StreamVPNDialog shownDialog() {
        // Both conditions are needed because the latest dialog may still be an earlier one, or not
        // yet showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof StreamVPNDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (StreamVPNDialog) ShadowDialog.getLatestDialog();
    }
}
