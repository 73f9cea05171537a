/*
 * Tests the rules driven by the server's option values and how the message dialog renders its
 * text. The first test loads options from the server and then edits the public lists and percent
 * directly. It also puts raw values and calls the private update by reflection, reading ad slots
 * over positions 0 to 10 through slots. The dialog tests show a NotificationDialog in a plain
 * fragment activity and inspect its title, message spans and image.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import huu.phong.streamvpn.dialog.NotificationDialog;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.spanable.GotoUrlSpan;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules behind the server's options: ad slots, the message switch and the message's links. */
public class OptionsTest extends AppTest {

    @Test
    public void serverOptionsSetTheAdSlotsAndTheMessageRule() throws Exception {
        Options options = new Options();
        // Loading has ended once options hold values and the loading thread is cleared.
        waitFor(() -> !options.isEmpty() && options.systemThread == null);
        assertTrue(options.isGoogleAds() && !options.isFacebookAds());
        assertEquals(List.of(101, 102), options.excludes);
        assertTrue(options.hasMessage());
        assertEquals(1, options.getMessageId());

        // Adding 106 to excludes hides the message, and adding it to includes brings it back.
        // Replacing that include with 107 hides it again, so the match is on 106.
        options.excludes.add(106);
        assertFalse(options.hasMessage());
        options.includes.add(106);
        assertTrue(options.hasMessage());
        options.includes.set(0, 107);
        assertFalse(options.hasMessage());

        // Percent 10 gives true here and 0 gives false.
        options.percent = 10;
        assertTrue(options.showGoogleAds());
        options.percent = 0;
        assertFalse(options.showGoogleAds());

        // update is private, so it is called by reflection after each set of raw values.
        Method update = Options.class.getDeclaredMethod("update");
        update.setAccessible(true);
        options.clear();
        options.put(Options.COUNTER, "4");
        options.put(Options.SHOW_AD_AFTER, "2");
        update.invoke(options);
        // A counter of 4 with show-after 2 gives slots 2, 6 and 10, each 4 apart. Retries fall one
        // before the next slot, at 5 and 9. Options left unset take their defaults: percent 5 and
        // delay 1000.
        assertEquals(List.of(2, 6, 10), slots(options, false));
        assertEquals(List.of(5, 9), slots(options, true));
        assertEquals(5, options.percent);
        assertEquals(1000, options.getDelayTime());
        assertFalse(options.isGoogleAds());

        options.clear();
        update.invoke(options);
        // With no values, slots fall every 3 positions from 3.
        assertEquals(List.of(3, 6, 9), slots(options, false));

        // a value that is no number takes its default and the rest still apply; a counter of 0 has no slots
        options.put(Options.COUNTER, "many");
        options.put(Options.EXCLUDE, "101,x");
        options.put(Options.DELAY_TIME, "200");
        update.invoke(options);
        // The bad counter falls back to 3, the unparseable exclude does not stop the rest, and
        // delay 200 still applies.
        assertEquals(List.of(3, 6, 9), slots(options, false));
        assertEquals(200, options.getDelayTime());
        options.put(Options.COUNTER, "0");
        update.invoke(options);
        // A counter of 0 gives neither show nor retry slots.
        assertEquals(List.of(), slots(options, false));
        assertEquals(List.of(), slots(options, true));
    }

    /** A message given without a title, before the dialog is attached, shows the plain title. */
    @Test
    public void messageWithoutTitleKeepsTheNotificationTitle() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        NotificationDialog dialog = new NotificationDialog();
        dialog.init("Hello");
        dialog.show(activity.getSupportFragmentManager(), "message");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notification), dialog.notifyTitle.getText().toString());
        assertEquals("Hello", dialog.notifyMessage.getText().toString());
    }

    /** "[text|url]" becomes a link on the text; the store, settings and home page words link too. */
    @Test
    public void messageLinksLandOnTheirText() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        NotificationDialog dialog = new NotificationDialog();
        // The \\n in the Java literal is a backslash followed by n, which the dialog turns into a
        // real line break.
        dialog.init("Rate us on CH Play, open Setting or the Home page.\\n"
                + "[Docs|https://docs.example/a] cost [$1|https://docs.example/b]", "Title");
        dialog.show(activity.getSupportFragmentManager(), "message");
        shadowOf(Looper.getMainLooper()).idle();

        Spanned text = (Spanned) dialog.notifyMessage.getText();
        assertEquals("Rate us on CH Play, open Setting or the Home page.\nDocs cost $1", text.toString());
        Map<String, String> links = new HashMap<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Keyword spans are keyed by their class name, and URL spans by their mUrl.
            String target = span instanceof GotoUrlSpan ? ((GotoUrlSpan) span).mUrl : span.getClass().getSimpleName();
            links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), target);
        }
        assertEquals(Map.of("CH Play", "CHPlaySpan", "Setting", "SettingSpan",
                "Home page", "https://vpnservice.example/", "Docs", "https://docs.example/a",
                "$1", "https://docs.example/b"), links);
        // No image is given, so the image view is hidden.
        assertEquals(View.GONE, dialog.notifyImage.getVisibility());

        // The last two characters are $1, so this is the second bracket link. Its click starts an
        // activity with that URL as data.
        text.getSpans(text.length() - 2, text.length(), GotoUrlSpan.class)[0].onClick(dialog.notifyMessage);
        assertEquals("https://docs.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Collects the positions 0 to 10 where shouldShowAd holds, or where shouldRetryAd holds when
     * retry is set.
     */
    private static List<Integer> slots(Options options, boolean retry) {
        List<Integer> slots = new ArrayList<>();
        for (int position = 0; position <= 10; position++) {
            if (retry ? options.shouldRetryAd(position) : options.shouldShowAd(position)) slots.add(position);
        }
        return slots;
    }
}
