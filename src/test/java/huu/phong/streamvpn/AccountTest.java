/*
 * Checks the main screen's account handling against the local API server. A first launch with no
 * saved account creates one, and a later launch fetches that same account. A failed or refused
 * account call covers the screen with the disabled view and shows a snackbar. Each test clears the
 * saved account first and polls with waitFor, because the account calls finish off the main
 * thread.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.setting.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

public class AccountTest extends AppTest {

    /** The first launch creates the account, a later one fetches it; the ticker shows its data. */
    @Test
    public void firstLaunchCreatesTheAccountAndLaterLaunchesFetchIt() {
        activate(true);
        Setting setting = Setting.getInstance();
        setting.clearAccount();

        StreamVPNActivity first = Robolectric.setupActivity(StreamVPNActivity.class);
        // Waits for both the login flag and the ticker. 1 GB is the 1L << 30 bytes the server
        // holds for the new account, as the balance check below confirms.
        waitFor(() -> setting.isLogged() && first.byteView.getText().equals("1 GB"));
        long id = setting.getAccountId();
        assertEquals(Long.valueOf(1L << 30), ApiServer.balance(id));

        // Zeroing the local byte count means the later screen can only show 1 GB again by reading
        // it from the server.
        setting.setBytes(0);
        StreamVPNActivity later = Robolectric.setupActivity(StreamVPNActivity.class);
        waitFor(() -> later.byteView.getText().equals("1 GB"));
        // The id is unchanged, so the later launch fetched the stored account rather than creating
        // another.
        assertEquals(id, setting.getAccountId());
        assertEquals(1L << 30, setting.getBytes());
        assertEquals(View.GONE, later.findViewById(R.id.disableView).getVisibility());
    }

    /** An unreachable server offers a retry that creates the account; an unknown one is refused. */
    @Test
    public void failedAccountCallsDisableTheScreen() {
        activate(true);
        Setting setting = Setting.getInstance();
        setting.clearAccount();
        // The options are loaded before the address is pointed at the closed port, so the account
        // call is the one that fails.
        waitFor(() -> !Options.getInstance().isEmpty());

        // An array cell lets the lambda hand the activity out, since a lambda cannot assign a
        // local variable.
        StreamVPNActivity[] launched = new StreamVPNActivity[1];
        unreachable(() -> {
            launched[0] = Robolectric.setupActivity(StreamVPNActivity.class);
            // The wait stays inside the unreachable block, because the real address is put back
            // once the block returns.
            waitFor(() -> snackbar(launched[0]) != null);
        });
        StreamVPNActivity offline = launched[0];
        assertEquals(offline.getString(R.string.no_network_connection), snackbar(offline));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.disableView).getVisibility());
        assertFalse(setting.isLogged());

        // The snackbar action retries with the real address restored, so the account is created
        // and the disabled view goes away.
        offline.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> offline.findViewById(R.id.disableView).getVisibility() == View.GONE);
        assertTrue(setting.isLogged());

        // Keeping the id but changing the device makes the server refuse the account, which gives
        // the no-account message.
        setting.setAccount(setting.getAccountId(), "another-device");
        StreamVPNActivity refused = Robolectric.setupActivity(StreamVPNActivity.class);
        waitFor(() -> snackbar(refused) != null
                && refused.findViewById(R.id.disableView).getVisibility() == View.VISIBLE);
        assertEquals(refused.getString(R.string.no_account), snackbar(refused));
    }
}
