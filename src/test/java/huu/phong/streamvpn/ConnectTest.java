package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import host.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectTest extends AppTest {

    @Test
    public void connectsToTheFastServerFromTheMainButton() {
        activate(true);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        connect(activity);

        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.state_connected)));
        assertEquals("nl1.vpnservice.example", text(activity, R.id.publicAddress));
        assertTrue(ShadowVpnServiceBuilder.lastEstablished.routes.contains("0.0.0.0/5"));
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(StreamVPNService.NOTIFICATION_ID);
        assertEquals("Netherlands", notification.extras.getString(Notification.EXTRA_TITLE));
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
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        waitFor(() -> text(activity, R.id.status).equals(activity.getString(R.string.go_text)));
        assertNull(shadowOf(activity).getNextStartedService());
        activity.progressBar.performClick();
        grantAndConnect(activity);
    }
}
