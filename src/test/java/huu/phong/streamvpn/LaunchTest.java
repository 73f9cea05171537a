package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.api.StreamVPNAPI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    @Test
    public void launchWithoutActivationShowsDisabledView() {
        StreamVPNAPI.getInstance().mActivated = false;
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disableView).getVisibility());
    }
}
