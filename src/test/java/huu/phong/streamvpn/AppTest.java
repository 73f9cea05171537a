package huu.phong.streamvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;

/**
 * Base of the app's tests: the stand-in API server runs on this machine, and the app's static
 * singletons, which outlive one test in the sandbox, are put back to a plain start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The VPN service a test started, stopped again after the test. */
    protected ServiceController<StreamVPNService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start();
    }

    /** A service left as a state listener would answer the next test's states. */
    @After
    public void stopService() {
        if (service != null) {
            if (service.get().mManagement != null) {
                run(new Intent(StreamVPNService.DISCONNECT_VPN));
                waitFor(() -> VPNStatus.instance.isDisconnected() && service.get().mManagement == null);
            }
            service.destroy();
        }
        resetVpnState();
    }

    /**
     * A snackbar still current on an earlier test's screen makes the next test's first one wait,
     * held by the snackbar manager only weakly, so a garbage collection meanwhile drops it.
     */
    @After
    public void forgetSnackbars() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** The shown snackbar times out, so the next shows at once rather than wait its turn, held
     *  only weakly by the snackbar manager, where a garbage collection would drop it. */
    protected static void snackbarTimesOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Hands an intent to the running service, as the system does with startService. */
    protected void run(Intent intent) {
        service.get().onStartCommand(intent, 0, 1);
    }

    /** Connects from the main button to the fast server. */
    protected void connect(StreamVPNActivity activity) {
        networkAvailable();
        waitFor(() -> activity.mServer != null);
        activity.progressBar.performClick();
        grantAndConnect(activity);
    }

    /**
     * The VPN permission the activity asks for is granted, and the service it starts runs until
     * the engine reports CONNECTED.
     */
    protected void grantAndConnect(Activity activity) {
        waitFor(() -> VPNStatus.instance.getState() == VPNStatus.LEVEL_USER_VPN_PERMISSION);
        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
        startService(activity);
        waitFor(() -> VPNStatus.instance.isConnected());
    }

    /** Runs the action while the API address points at a port where nothing listens. */
    protected static void unreachable(Runnable action) {
        String api = System.getProperty("streamvpn.api");
        System.setProperty("streamvpn.api", "127.0.0.1:1");
        try {
            action.run();
        } finally {
            System.setProperty("streamvpn.api", api);
        }
    }

    /** Runs the service intent the activity sent last. */
    protected void startService(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(StreamVPNService.class, intent).create();
        }
        run(intent);
    }

    /** Test code alone begins behind the activation check, as the app's tries do. */
    protected static void activate(boolean activated) {
        StreamVPNAPI.getInstance().mActivated = activated;
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The network callbacks registered by the app learn that a network is up. */
    protected static void networkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** The text of the snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        View view = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void resetVpnState() {
        VPNStatus.instance.mState = VPNStatus.LEVEL_NONETWORK;
        VPNStatus.instance.mChange = false;
        VPNStatus.instance.mPaused = false;
        // the main button reuses the last server
        VPNStatus.instance.mServer = null;
        // bytes a test counted but did not flush would lower the next test's remaining data
        VPNStatus.instance.mCounter.mCount = false;
        VPNStatus.instance.mCounter.mDownload = 0;
        VPNStatus.instance.mCounter.mUpload = 0;
        // the next test's first report starts the 2000 ms spacing of counter updates afresh
        VPNStatus.instance.updateThread.firstTime = 0;
        VPNStatus.instance.updateThread.shouldUpdate = false;
    }
}
