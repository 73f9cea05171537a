/*
 * Checks that the settings screen writes through to the shared Setting object. Each test opens
 * SettingActivity, changes preferences on its SettingFragment, and reads the result back from
 * Setting or from its preferences. A fresh Setting replaces Setting.instance before each test, and
 * the earlier one is put back afterwards, so values do not carry over between tests. The
 * floating-view tests toggle Robolectric's overlay permission. With it off they drive the refusal
 * path, and with it on they drive the path that starts StreamVPNService.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import huu.phong.streamvpn.activities.SettingActivity;
import huu.phong.streamvpn.fragments.SettingFragment;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class SettingTest extends AppTest {

    /**
     * Setting.instance as it was before the test, put back by restoreSettings.
     */
    private Setting saved;
    private Setting setting;
    /**
     * Set only by open(); restoreSettings destroys it unconditionally, so every test has to call
     * open() first.
     */
    private ActivityController<SettingActivity> controller;

    /** Robolectric makes a new Application per test; the settings are bound to its preferences,
     *  as in the app's single process. */
    @Before
    public void bindSettingsToThisApp() {
        saved = Setting.instance;
        setting = Setting.instance = new Setting(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreSettings() {
        // The activity is destroyed and the main looper drained first, so its teardown work runs
        // before this test's Setting is detached and replaced.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        setting.unregister();
        Setting.instance = saved;
    }

    @Test
    public void changedPreferencesApplyToTheSettings() {
        SettingFragment fragment = open();
        ((ListPreference) fragment.findPreference(Setting.TRANSFER_RATE_UNIT)).setValue("0");
        ((ListPreference) fragment.findPreference(Setting.CHART_UPDATE_TIME)).setValue("1000");
        ((ListPreference) fragment.findPreference(Setting.ROUTE_STRATEGY)).setValue("4");
        // performClick flips each switch, so the assertions below expect the opposite of each
        // switch's starting value.
        fragment.findPreference(Setting.FILL_CHART).performClick();
        fragment.findPreference(Setting.SHOW_RATE).performClick();
        fragment.findPreference(Setting.ANIMATE_NOTIFICATION_ICON).performClick();
        fragment.findPreference(Setting.SHOW_IMPORT_HINT).performClick();

        assertFalse(setting.isBit());
        assertEquals(1000, setting.getUpdateTime());
        assertEquals(4, setting.getStrategy());
        assertFalse(setting.isFilled());
        assertFalse(setting.showTransferRate());
        assertTrue(setting.isAnimated());
        assertFalse(setting.isImportHint());
    }

    /** Without the overlay permission the switch turns back off and asks for it; with it, the
     *  running VPN service is told to show the floating view. */
    @Test
    public void floatingSwitchNeedsTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingFragment fragment = open();
        SwitchPreferenceCompat floating = fragment.findPreference(Setting.SHOW_FLOATING);
        floating.performClick();
        // One simulated second lets the snackbar and the switch's reset run on the main looper
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(fragment.getString(R.string.need_overlay_permission), snackbar(fragment.requireActivity()));
        assertFalse(floating.isChecked());
        assertFalse(setting.isFloating());

        ShadowSettings.setCanDrawOverlays(true);
        // The service is only expected to receive SHOW_FLOATING_VIEW once the VPN counts as
        // connected.
        VPNStatus.instance.mState = VPNStatus.LEVEL_CONNECTED;
        floating.performClick();
        assertTrue(setting.isFloating());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StreamVPNService.SHOW_FLOATING_VIEW, intent.getAction());
    }

    /** A floating view switched on whose overlay permission is gone is off from the start. */
    @Test
    public void floatingViewWithoutThePermissionStartsOff() {
        open();
        // commit writes synchronously, so the Setting built below reads the stored true.
        setting.setting.edit().putBoolean(Setting.SHOW_FLOATING, true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        // Built after the permission is withdrawn: it must report the floating view off and also
        // write false back into the preferences.
        Setting started = new Setting(RuntimeEnvironment.getApplication());
        // Detached at once, because restoreSettings only cleans up the test's own Setting, not
        // this extra one.
        started.unregister();
        assertFalse(started.isFloating());
        assertFalse(started.setting.getBoolean(Setting.SHOW_FLOATING, true));
    }

    private SettingFragment open() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and its preferences are inflated by the time it is looked up.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return (SettingFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settingContent);
    }
}
