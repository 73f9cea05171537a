/*
 * Exercises four app parts directly, outside any app flow: fullscreen ad pacing against Options
 * loaded from the server, Pinger against a local host and an unresolvable host, PagerAdapter
 * inside a ViewPager on a Robolectric activity, and ChartTextureView drawing into a bitmap through
 * the Surface subclass. Each test builds its own objects, and the first test replaces the shared
 * Options.instance.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import huu.phong.streamvpn.adapter.PagerAdapter;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.tools.FullscreenManager;
import huu.phong.streamvpn.tools.Pinger;
import huu.phong.streamvpn.view.ChartTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Parts nothing in the app calls yet, called the way their code expects. */
public class PartsTest extends AppTest {

    /** With the server's options (an ad after 3 chances, then every 3), the third shows one. */
    @Test
    public void fullscreenShowsTheInterstitialOnTheOptionsSlot() {
        // A fresh Options replaces any instance left by earlier tests. The wait lets it fill from
        // the server before FullscreenManager reads the ad slots.
        Options.instance = new Options();
        waitFor(() -> !Options.instance.isEmpty());
        FullscreenManager.init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        FullscreenManager.getInstance().setListener(new FullscreenManager.FullscreenListener() {
            @Override public void onAdOpened() { events.add("opened"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        List<Boolean> shown = new ArrayList<>();
        // Four calls are chances 1 to 4. The first ad falls on chance 3 and the next on chance 6,
        // so only the third call returns true.
        for (int i = 0; i < 4; i++) shown.add(FullscreenManager.getInstance().showFullscreen());
        assertEquals(Arrays.asList(false, false, true, false), shown);
        assertEquals(Arrays.asList("opened", "closed"), events);
    }

    /** The host's ping answers for this machine and fails for a name that cannot resolve. */
    @Test
    public void pingerReachesOnlyHostsThatAnswer() {
        assertTrue(Pinger.getInstance().ping("127.0.0.1", 1));
        // Names under the .invalid domain never resolve, so this ping has no host to reach.
        assertFalse(Pinger.getInstance().ping("no-such-host.invalid", 1));
    }

    /**
     * After the pager shows the two titled fragments, the adapter reports both in order and the
     * first page's fragment is resumed.
     */
    @Test
    public void pagerAdapterShowsItsFragmentsWithTitles() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PagerAdapter adapter = new PagerAdapter(activity.getSupportFragmentManager());
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        adapter.addFragment("Servers", first);
        adapter.addFragment("History", second);
        ViewPager pager = new ViewPager(activity);
        // The pager gets an id and becomes the activity's content before the adapter is set, so
        // the fragments it adds have a container in the view tree.
        pager.setId(R.id.container);
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        waitFor(second::isAdded);
        assertTrue(first.isResumed());
        assertEquals(2, adapter.getCount());
        assertSame(second, adapter.getItem(1));
        assertEquals("History", adapter.getPageTitle(1));
    }

    /** The chart draws the download line at the sample's height and leaves the space above clear. */
    @Test
    public void chartDrawsTheSamplesAgainstTheMaximum() {
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        ChartTextureView chart = new Surface(RuntimeEnvironment.getApplication(), bitmap);
        chart.layout(0, 0, 240, 120);
        // With a maximum of 1200, a sample of 600 is half of the 120-pixel height, so the line
        // sits at y = 60, the middle row.
        chart.setMaximumValue(1200);
        for (int i = 0; i < 30; i++) chart.addBytes(600, 0);
        // Thirty samples were added, but the chart holds only 25 of them.
        assertEquals(25, chart.mDownload.size());
        assertEquals(Color.WHITE, bitmap.getPixel(60, 60));
        // A pixel value of 0 is fully transparent, so nothing is drawn 40 pixels above the line.
        assertEquals(0, bitmap.getPixel(60, 20));
    }

    /** Robolectric has no surface behind a TextureView: the chart draws into a bitmap here. */
    private static class Surface extends ChartTextureView {
        private final Bitmap bitmap;

        Surface(Context context, Bitmap bitmap) {
            super(context, null);
            this.bitmap = bitmap;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
