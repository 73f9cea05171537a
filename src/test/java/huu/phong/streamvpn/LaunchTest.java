/*
 * Checks that a failing signature check leaves the main screen disabled with the not-activated
 * snackbar. The package's signatures are replaced, then the API singleton is cleared and created
 * again so its activation is worked out anew.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.api.StreamVPNAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    /** The signature check refuses, so the main screen opens disabled and says so. */
    @Test
    public void launchWithoutActivationShowsDisabledView() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] { new Signature("3082") };
        // Clearing the instance makes init build the API again, instead of keeping the one earlier
        // tests activated.
        StreamVPNAPI.instance = null;
        StreamVPNAPI.init(app);
        assertFalse(StreamVPNAPI.getInstance().isActivated());

        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        // Idling runs the posted work that shows the disabled view and the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disableView).getVisibility());
        assertEquals(activity.getString(R.string.app_is_not_activated), snackbar(activity));
    }
}
