/*
 * Drives StreamVPNService and StreamVPNActivity end to end under Robolectric. It also checks the
 * parts underneath directly: VPNStatus state mapping, the management-line parser, address masks,
 * route sets and the notification flag transformation. Most connection tests start from
 * connected(), which activates the account, opens the main activity and connects. They then act
 * through the notification, the main button, the server list or network callbacks, and wait for
 * the resulting status text, state or notification. Routes given to the VPN builder are read back
 * from ShadowVpnServiceBuilder.lastEstablished. Notifications are found by
 * StreamVPNService.NOTIFICATION_ID in the shadowed NotificationManager.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.dialog.StreamVPNDialog;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.transformation.SquareTransformation;
import huu.phong.streamvpn.view.FloatingView;
import huu.phong.streamvpn.vpn.IPAddress;
import huu.phong.streamvpn.vpn.Management;
import huu.phong.streamvpn.vpn.NetworkSpace;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import host.ShadowVpnServiceBuilder;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class VpnTest extends AppTest {

    private static final String STRATEGY_2_ROUTES = "0.0.0.0/5 8.0.0.0/7 11.0.0.0/8 12.0.0.0/6 16.0.0.0/4"
            + " 32.0.0.0/3 64.0.0.0/3 96.0.0.0/6 100.0.0.0/10 100.128.0.0/9 101.0.0.0/8 102.0.0.0/7"
            + " 104.0.0.0/5 112.0.0.0/4 128.0.0.0/3 160.0.0.0/5 168.0.0.0/6 172.0.0.0/12 172.32.0.0/11"
            + " 172.64.0.0/10 172.128.0.0/9 173.0.0.0/8 174.0.0.0/7 176.0.0.0/4 192.0.0.0/9"
            + " 192.128.0.0/11 192.160.0.0/13 192.169.0.0/16 192.170.0.0/15 192.172.0.0/14"
            + " 192.176.0.0/12 192.192.0.0/10 193.0.0.0/8 194.0.0.0/7 196.0.0.0/6 200.0.0.0/5 208.0.0.0/4";

    @Test
    public void disconnectsAfterConfirm() {
        StreamVPNActivity activity = connected();
        // Tapping the main button while connected asks for confirmation instead of disconnecting
        // at once.
        activity.progressBar.performClick();
        StreamVPNDialog dialog = (StreamVPNDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disconnect_message), dialog.mContentTextView.getText().toString());
        dialog.mConfirmButton.performClick();
        startService(activity);

        // Disconnection counts as done only when the service has stopped itself, the state is
        // disconnected and the button reads GO; the ongoing notification must also be gone.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && VPNStatus.instance.isDisconnected()
                && "GO".equals(text(activity, R.id.status)));
        assertNull(notifications().getNotification(StreamVPNService.NOTIFICATION_ID));
    }

    @Test
    public void pausesFromTheNotificationAndResumesFromTheMainButton() {
        StreamVPNActivity activity = connected();
        // The receiver only exists once the service is running, and the network callbacks used
        // below depend on it.
        waitFor(() -> service.get().mReceiver != null);
        networkAvailable();
        // While connected, the first action of the ongoing notification is pause.
        waitFor(() -> activity.getString(R.string.pause_vpn).equals(action(0).title.toString()));
        // Runs the intent held by the action's PendingIntent, as tapping the notification action
        // would.
        run(shadowOf(action(0).actionIntent).getSavedIntent());

        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.paused_status)));
        assertEquals(VPNStatus.LEVEL_USER_PAUSED, VPNStatus.instance.getState());
        // Once paused, the same action slot switches to resume.
        waitFor(() -> activity.getString(R.string.resume_vpn).equals(action(0).title.toString()));

        activity.progressBar.performClick();
        // While paused, the main button resumes through RESUME_VPN rather than starting a new
        // connection.
        assertEquals(StreamVPNService.RESUME_VPN, shadowOf(activity).peekNextStartedService().getAction());
        startService(activity);
        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.state_connected)));
    }

    @Test
    public void picksChangesAndRepicksAServerFromTheList() {
        activate(true);
        // With the hint off, picking a server goes straight to connecting; it is turned back on
        // before the last pick.
        Setting.getInstance().setImportHint(false);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        networkAvailable();
        activity.showCountry(null);
        // The row only exists once the list has laid it out, hence the wait.
        waitFor(() -> row(activity, 1) != null);
        row(activity, 1).performClick();
        grantAndConnect(activity);
        waitFor(() -> text(activity, R.id.publicAddress).equals("us1.vpnservice.example"));
        assertTrue(((Server) activity.mContents.get(0)).active);

        activity.showCountry(null);
        // Picking a different server while connected asks before changing.
        row(activity, 4).performClick();
        StreamVPNDialog dialog = (StreamVPNDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.change_server_message), dialog.mContentTextView.getText().toString());
        dialog.mConfirmButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        startService(activity);
        // The new tunnel address in the last established builder, the connected status and the new
        // host name together confirm the switch to server 4.
        waitFor(() -> ShadowVpnServiceBuilder.lastEstablished.addresses.contains("10.8.4.2/24")
                && text(activity, R.id.status).equals(activity.getString(R.string.state_connected))
                && text(activity, R.id.publicAddress).equals("de1.vpnservice.example"));
        assertFalse(((Server) activity.mContents.get(0)).active);
        Setting.getInstance().setImportHint(true);

        activity.showCountry(null);
        row(activity, 4).performClick();
        // Picking the server already in use only shows a snackbar, and server 4 stays current.
        waitFor(() -> activity.getString(R.string.same_server).equals(snackbar(activity)));
        assertEquals(4, VPNStatus.instance.getServer().id);
    }

    @Test
    public void statusPanelShowsTheSessionAddresses() {
        StreamVPNActivity activity = connected();
        // The status button becomes visible only after the connection is up.
        waitFor(() -> activity.statusButton.getVisibility() == View.VISIBLE);
        activity.statusButton.performClick();

        assertEquals(View.VISIBLE, activity.statusView.getVisibility());
        assertEquals("Netherlands", text(activity, R.id.serverLocation));
        assertEquals("10.8.7.2", text(activity, R.id.privateAddress));
        assertEquals("10.8.7.1", text(activity, R.id.gatewayAddress));
        assertEquals("10.8.7.1", text(activity, R.id.primaryDNS));
        assertEquals("10.9.0.53", text(activity, R.id.secondDNS));
    }

    @Test
    public void floatingBubbleIsShownAndRemovedByTheService() {
        // The service is only created, not connected; SHOW_FLOATING_VIEW alone is enough to add
        // the bubble.
        service = Robolectric.buildService(StreamVPNService.class).create();
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);

        run(new Intent(StreamVPNService.SHOW_FLOATING_VIEW));
        FloatingView bubble = service.get().floatingView;
        assertTrue(windows.getViews().contains(bubble));
        // No traffic has been counted, so the bubble's rate reads "0 bps".
        assertEquals("0 bps", service.get().downloadView.getText().toString());

        // released on the right half, then removed while it still bounces to the edge
        float right = bubble.screenWidth - 1f;
        bubble.onTouch(bubble, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 10f, 0));
        bubble.onTouch(bubble, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 10f, 0));
        run(new Intent(StreamVPNService.REMOVE_FLOATING_VIEW));
        assertFalse(windows.getViews().contains(bubble));
        // Runs the bounce animation still pending after removal, so any failure from it touching
        // the removed view surfaces in this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The notification's flag is drawn square, centred by the height of each output. */
    @Test
    public void flagIsCentredForEachOutputHeight() {
        // A 100×80 red source drawn square at 100×100 and centred by height fills rows 10 to 89:
        // (100 − 80) / 2 = 10.
        Bitmap source = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        // The first transform uses a different height, so the checked result must follow the
        // second call's height, not the first.
        SquareTransformation.getInstance().transform(pool, source, 100, 60);
        Bitmap flag = SquareTransformation.getInstance().transform(pool, source, 100, 80);
        // Rows 12 and 88 lie inside the red band; row 5 lies in the transparent margin above it.
        assertEquals(Color.RED, flag.getPixel(50, 12));
        assertEquals(Color.RED, flag.getPixel(50, 88));
        assertEquals(0, flag.getPixel(50, 5));
    }

    @Test
    public void networkLossPausesAndANetworkOrScreenOnResumes() {
        StreamVPNActivity activity = connected();
        waitFor(() -> service.get().mReceiver != null);
        networkAvailable();
        // Every registered callback is told the only network is lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // The loss pauses the tunnel and the notification text says reconnecting; a network coming
        // back must reconnect it.
        waitFor(() -> activity.getString(R.string.state_reconnecting).equals(
                notifications().getNotification(StreamVPNService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(VPNStatus.LEVEL_VPNPAUSED, VPNStatus.instance.getState());
        networkAvailable();
        waitFor(() -> VPNStatus.instance.isConnected());

        // with a second network up, losing it leaves the first, so screen-on still resumes
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            // Network 2 appears and disappears while network 1 remains, so the tunnel is expected
            // to stay connected.
            callback.onAvailable(ShadowNetwork.newInstance(2));
            callback.onLost(ShadowNetwork.newInstance(2));
        }
        assertTrue(VPNStatus.instance.isConnected());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> !service.get().mReceiver.isScreenOn());
        // The tunnel is paused directly through management while the screen is off; turning the
        // screen on must resume it.
        service.get().getManagement().pause();
        waitFor(() -> VPNStatus.instance.getState() == VPNStatus.LEVEL_VPNPAUSED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> VPNStatus.instance.isConnected());
    }

    /** Names collapse to levels, a pause or a server change redirects two of them, repeats are dropped. */
    @Test
    public void stateNamesMapToLevels() {
        // Clears state left by earlier tests, so the first update counts as a change.
        resetVpnState();
        VPNStatus status = VPNStatus.instance;
        List<Integer> seen = new ArrayList<>();
        VPNStatus.StateListener listener = seen::add;
        status.addStateListener(listener);
        for (String name : new String[]{"RESOLVE", "TCP_CONNECT", "WAIT", "AUTH", "RECONNECTING"}) {
            status.updateState(name);
        }
        status.setPause(true);
        status.updateState("RECONNECTING");
        // mChange marks a server change, which redirects the level EXITING maps to.
        status.mChange = true;
        status.updateState("EXITING");
        status.mChange = false;
        status.updateState("DISCONNECTED");
        status.updateState("EXITING");
        status.updateState("BOGUS");
        status.removeStateListener(listener);
        // Ten updates give nine levels. The five names give 8, 11, 12, 1, 9. RECONNECTING while
        // paused gives 13, and EXITING during a change gives 1. The DISCONNECTED/EXITING pair
        // yields a single 8 because the repeat is dropped, and the unknown BOGUS gives 0.
        assertEquals(List.of(8, 11, 12, 1, 9, 13, 1, 8, 0), seen);
    }

    /** Lines split over reads join up; ROUTE takes its device from a fifth field; unknown requests get no reply. */
    @Test
    public void managementLinesAreAnsweredAndRoutesRecorded() throws Exception {
        StreamVPNService vpn = Robolectric.buildService(StreamVPNService.class).create().get();
        List<String> sent = new ArrayList<>();
        Management management = new Management(vpn) {
            @Override
            public void sendCommand(String cmd) {
                sent.add(cmd);
            }
        };
        vpn.setLocalIP("10.8.7.2", "255.255.255.0", 1500, "subnet");
        // processInput is private and is reached by reflection; it returns the unterminated tail
        // of its input.
        Method input = Management.class.getDeclaredMethod("processInput", String.class);
        input.setAccessible(true);
        // The input mixes \r\n and \n endings and stops mid-line, so the DNSSERVER request is
        // incomplete after this read.
        String rest = (String) input.invoke(management, ">NEED-OK:Need 'ROUTE' approval:10.20.0.0 255.255.0.0 10.8.7.1\r\n"
                + ">NEED-OK:Need 'ROUTE' approval:10.30.0.0 255.255.0.0 192.168.1.1 0 tun0\n"
                + ">NEED-OK:Need 'ROUTE' approval:10.40.0.0 255.255.0.0 192.168.1.1\n"
                + ">NEED-OK:Need 'FOO' approval:x\n>NEED-OK:Need 'DNSSERVER' appr");
        // Putting the tail in front of the next read completes the line and leaves nothing over.
        assertEquals("", input.invoke(management, rest + "oval:10.8.7.1\n"));

        // Each known request gets one "needok ... ok" reply, while FOO gets none.
        assertEquals(List.of("needok 'ROUTE' ok\n", "needok 'ROUTE' ok\n", "needok 'ROUTE' ok\n",
                "needok 'DNSSERVER' ok\n"), sent);
        assertEquals("[10.8.7.0/24, 10.20.0.0/16, 10.30.0.0/16]", vpn.mRoutes.getNetworks(true).toString());
        assertEquals("[10.40.0.0/16]", vpn.mRoutes.getNetworks(false).toString());
        assertEquals(List.of("10.8.7.1"), vpn.mDNSList);
    }

    @Test
    public void addressesMasksAndRouteSets() {
        assertEquals(24, new IPAddress("10.8.7.2", "255.255.255.0").length);
        assertEquals(0, new IPAddress("0.0.0.0", "0.0.0.0").length);
        assertEquals(32, new IPAddress("10.8.7.2", "255.0.255.0").length);
        IPAddress address = new IPAddress("192.168.1.77", 20);
        // A /20 keeps the top four bits of the third octet, so 1 becomes 0 and .77 is cleared,
        // giving 192.168.0.0. normalise returns true when it changes the address and false once
        // the address is already aligned.
        assertTrue(address.normalise());
        assertEquals("192.168.0.0/20", address.toString());
        assertFalse(address.normalise());

        NetworkSpace space = new NetworkSpace();
        space.addIP(new IPAddress("0.0.0.0", 0), true);
        space.addIP(new IPAddress("10.0.0.0", 8), false);
        space.addIP(new IPAddress("10.1.2.0", 25), true);
        space.addIP(new IPAddress("10.1.2.128", 25), true);
        space.addIP(new IPAddress("32.0.0.0", 3), false);
        space.addIP(new IPAddress("32.0.0.0", 3), true);
        assertEquals("[0.0.0.0/5, 8.0.0.0/7, 10.1.2.0/24, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3,"
                + " 64.0.0.0/2, 128.0.0.0/1]", space.getPositiveIPList().toString());
    }

    @Test
    public void routeStrategiesShapeTheBuilderRoutes() throws Exception {
        StreamVPNService vpn = Robolectric.buildService(StreamVPNService.class).create().get();
        vpn.mServer = new Server();
        // Strategy "1" routes everything; "3" routes only the tunnel subnet and the pushed route.
        assertEquals("0.0.0.0/0", routes(vpn, "1"));
        assertEquals("10.8.7.0/24 10.20.0.0/16", routes(vpn, "3"));
        assertEquals(STRATEGY_2_ROUTES, routes(vpn, "2"));
    }

    private static String routes(StreamVPNService vpn, String strategy) throws Exception {
        // commit writes synchronously, so openTun sees this strategy.
        Setting.getInstance().setting.edit().putString(Setting.ROUTE_STRATEGY, strategy).commit();
        vpn.setLocalIP("10.8.7.2", "255.255.255.0", 1500, "subnet");
        vpn.addRoute("10.20.0.0", "255.255.0.0", "10.8.7.1", null);
        // openTun establishes through the shadowed builder; the returned descriptor is closed, and
        // lastEstablished keeps the routes to read.
        vpn.openTun().close();
        return String.join(" ", ShadowVpnServiceBuilder.lastEstablished.routes);
    }

    private StreamVPNActivity connected() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        connect(activity);
        return activity;
    }

    /** The laid-out row of the server with this id in the server list, or null. */
    private static View row(StreamVPNActivity activity, long id) {
        List<Content> contents = activity.mContents;
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i) instanceof Server && ((Server) contents.get(i)).id == id) {
                // Scrolling first lets the list lay out the row; until it does, the holder is null
                // and callers wait.
                activity.listView.scrollToPosition(i);
                RecyclerView.ViewHolder holder = activity.listView.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    private static Notification.Action action(int index) {
        return notifications().getNotification(StreamVPNService.NOTIFICATION_ID).actions[index];
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
