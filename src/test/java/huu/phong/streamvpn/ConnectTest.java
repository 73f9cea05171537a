/*
 * Drives connecting from the main screen: the main button picks a server once a network is
 * reported, and the VPN consent result is fed back through the shadow activity. The service the
 * activity started then runs until the status reports CONNECTED. Checks read the status texts, the
 * tunnel the shadow VPN builder recorded and the service's notification. Other tests cover losing
 * one of two networks, a refused consent, and the button's glow animator following attach and
 * detach.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.view.CircleProgressView;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import host.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;

public class ConnectTest extends AppTest {

    @Test
    public void connectsToTheFastServerFromTheMainButton() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        connect(activity);

        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.state_connected)));
        // The public address shown is the host of the server the main button chose.
        assertEquals("nl1.vpnservice.example", text(activity, R.id.publicAddress));
        assertTrue(ShadowVpnServiceBuilder.lastEstablished.routes.contains("0.0.0.0/5"));
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(StreamVPNService.NOTIFICATION_ID);
        // The notification title carries the chosen server's country.
        assertEquals("Netherlands", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** With Wi-Fi and mobile up, losing one still lets the main button connect. */
    @Test
    public void losingOneOfTwoNetworksStillConnects() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        networkAvailable();
        // Each registered callback hears network 2 come up before network 1 is lost, so one
        // network is still up when the button is pressed.
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(2));
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        waitFor(() -> activity.mServer != null);
        activity.progressBar.performClick();
        grantAndConnect(activity);
    }

    /** The main button's endless glow stops while the button is off screen and starts again on it. */
    @Test
    public void mainButtonGlowRunsOnlyWhileAttached() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        CircleProgressView button = activity.progressBar;
        ViewGroup parent = (ViewGroup) button.getParent();
        int index = parent.indexOfChild(button);
        // a fresh glow, as a status change gives; the host ends even an endless one after two turns
        button.setShadow(false);
        button.setShadow(true);
        assertTrue(button.radiusAnimator.isStarted());
        // Detaching the button from its parent is the only step here that stops the animator.
        parent.removeView(button);
        assertFalse(button.radiusAnimator.isStarted());
        // Re-adding the button at its old index reattaches it, and the glow must restart without
        // any other call.
        parent.addView(button, index);
        assertTrue(button.radiusAnimator.isStarted());
    }

    /** A refused VPN consent starts nothing and leaves GO on the button, which asks again. */
    @Test
    public void refusedConsentLeavesTheButtonReady() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        networkAvailable();
        waitFor(() -> activity.mServer != null);
        activity.progressBar.performClick();
        waitFor(() -> VPNStatus.instance.getState() == VPNStatus.LEVEL_USER_VPN_PERMISSION);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED is the answer the system consent dialog gives when the user declines.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.go_text)));
        // No service intent was sent, so the refusal started nothing.
        assertNull(shadowOf(activity).getNextStartedService());
        // A second press asks for consent again, and granting it this time connects as usual.
        activity.progressBar.performClick();
        grantAndConnect(activity);
    }
}
