/*
 * Tests the per-app filter screen and how its saved filters reach the tunnel. Before each test,
 * three packages are installed in the shadow package manager: one is flagged as a system app, and
 * each has its own update time. The saved filters and mode are cleared and the hint row is turned
 * on; the same clearing runs again after each test. The list is read back through mContents,
 * keeping only Application rows. The connect tests read the allowed or disallowed apps the shadow
 * VPN builder recorded.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import huu.phong.streamvpn.activities.FilterActivity;
import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.model.Application;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.setting.Setting;

import host.ShadowVpnServiceBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FilterTest extends AppTest {

    /**
     * Setting is a shared instance, which is why filters and mode are cleared before and after
     * each test.
     */
    private final Setting setting = Setting.getInstance();

    @Before
    public void installApps() {
        install("com.example.mail", "Mail", 0, 3000);
        install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM, 1000);
        install("org.sample.music", "Music", 0, 2000);
        clearFilters();
        setting.setFilterHint(true);
    }

    @After
    public void clearFilters() {
        // Walks a copy of the list, so removing filters does not change the list being walked.
        for (String id : new ArrayList<>(setting.getFilters())) setting.removeFilter(id);
        setting.setFilterMode(0);
    }

    @Test
    public void listsSearchesAndSwitchesInstalledApps() {
        FilterActivity activity = Robolectric.setupActivity(FilterActivity.class);
        // Four rows: the hint row plus the three apps.
        waitFor(() -> activity.mContents.size() == 4);
        assertEquals(Content.FILTER_HINT_TYPE, activity.mContents.get(0).getType());
        // The user apps Mail and Music come before the system app Maps. Mail, updated at 3000,
        // comes before Music at 2000.
        assertEquals(Arrays.asList("Mail", "Music", "Maps"), names(activity));

        ((EditText) activity.findViewById(R.id.searchView)).setText("ma");
        // At 499 ms the search has not run yet. One more millisecond reaches 500 ms, and the list
        // narrows to the hint and the two apps matching "ma".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(4, activity.mContents.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> activity.mContents.size() == 3);
        assertEquals(Arrays.asList("Mail", "Maps"), names(activity));

        // Position 2 is Maps, after the hint at 0 and Mail at 1. One click turns its filter on and
        // a second click turns it off.
        activity.listView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(setting.containFilter("com.example.maps"));
        activity.listView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertFalse(setting.containFilter("com.example.maps"));

        ((Spinner) activity.findViewById(R.id.filterMode)).setSelection(1);
        // Spinner position 1 is allow mode, and the selection is saved to the setting.
        waitFor(() -> setting.isAllow());

        // Closing the hint row turns the hint setting off, and the app rows keep their order.
        activity.listView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.closeHint).performClick();
        assertFalse(setting.showFilterHint());
        assertEquals(Arrays.asList("Mail", "Maps"), names(activity));
    }

    /** Checked apps sort first, then user apps, newest first, then by name; search matches a
     *  name ignoring case or a package id. */
    @Test
    public void sortsCheckedFirstAndSearchesNameOrPackage() {
        // Maps is saved as checked before the screen opens, so it sorts ahead of the user apps.
        setting.addFilter("com.example.maps");
        FilterActivity activity = Robolectric.setupActivity(FilterActivity.class);
        waitFor(() -> activity.mContents.size() == 3);
        assertEquals(Arrays.asList("Maps", "Mail", "Music"), names(activity));

        // "org.sample" matches Music only by package id, and "MAI" matches Mail only by name,
        // ignoring case.
        search(activity, "org.sample");
        waitFor(() -> names(activity).equals(Arrays.asList("Music")));
        search(activity, "MAI");
        waitFor(() -> names(activity).equals(Arrays.asList("Mail")));

        // Notes and Atlas share Music's update time of 2000. After Maps, which is checked, and
        // Mail at 3000, these three fall back to name order: Atlas, Music, Notes.
        install("org.sample.notes", "Notes", 0, 2000);
        install("org.sample.atlas", "Atlas", 0, 2000);
        activity.onRefresh();
        waitFor(() -> activity.mContents.size() == 5);
        assertEquals(Arrays.asList("Maps", "Mail", "Atlas", "Music", "Notes"), names(activity));
    }

    /** Block mode keeps the app itself out of the tunnel; an uninstalled app is dropped. */
    @Test
    public void blockModeLeavesOutFilteredAppsAndTheAppItself() {
        // Block mode is 0, given one installed and one uninstalled filter. The app's own package
        // name is returned so the excluded list can be checked for it.
        String own = connectWithFilters(0, "com.example.mail", "com.example.gone");
        assertEquals(Arrays.asList("com.example.mail", own),
                ShadowVpnServiceBuilder.lastEstablished.disallowedApplications);
        // After connecting, the saved list holds only the installed filter, so the uninstalled one
        // was also removed from the setting.
        assertEquals("[\"com.example.mail\"]", setting.setting.getString(Setting.FILTER_LIST, null));
    }

    /** Allow mode sends only the filtered apps, never the app itself; an uninstalled app is dropped. */
    @Test
    public void allowModeSendsOnlyFilteredApps() {
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // The app's own package is added as a filter here, yet it is left out of the allowed list.
        connectWithFilters(1, "com.example.mail", own, "com.example.gone");
        assertEquals(Arrays.asList("com.example.mail"),
                ShadowVpnServiceBuilder.lastEstablished.allowedApplications);
        assertEquals("[\"com.example.mail\"]", setting.setting.getString(Setting.FILTER_LIST, null));
    }

    /**
     * Sets the mode and filters, connects from a fresh main screen, and returns the app's own
     * package name.
     */
    private String connectWithFilters(int mode, String... filters) {
        activate(true);
        setting.setFilterMode(mode);
        for (String id : filters) setting.addFilter(id);
        connect(Robolectric.setupActivity(StreamVPNActivity.class));
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /**
     * Registers a package with a label, flags and last update time, which the filter screen sorts
     * and names it by.
     */
    private static void install(String id, String name, int flags, long updated) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void search(FilterActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.searchView)).setText(query);
        // 500 ms is the search delay shown in the first test, after which the query applies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static List<String> names(FilterActivity activity) {
        List<String> names = new ArrayList<>();
        for (Content content : activity.mContents) {
            // Skips the hint row and any other content that is not an app.
            if (content instanceof Application) names.add(((Application) content).name);
        }
        return names;
    }
}
