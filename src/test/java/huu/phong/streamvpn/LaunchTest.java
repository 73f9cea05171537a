package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.api.StreamVPNAPI;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launchWithoutActivationShowsDisabledView() {
        StreamVPNAPI.getInstance().mActivated = false;
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disableView).getVisibility());
    }
}
