package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.vpn.StreamVPNService;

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
}
