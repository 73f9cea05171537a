/*
 * Covers the server list of StreamVPNActivity: paging from the API server, the error view and
 * reload, importing OpenVPN files, and the item menu of saved servers. plainList runs before and
 * after each test, so every test starts and ends with the import hint on and no saved servers.
 * Tests open the list through click(), read rows through row() and pick menu entries through
 * menu(). With the hint on, position 0 is the import row and servers start at position 1.
 */
package huu.phong.streamvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.adapter.FilterAdapter;
import huu.phong.streamvpn.adapter.HistoryAdapter;
import huu.phong.streamvpn.adapter.ServerAdapter;
import huu.phong.streamvpn.holder.ImportViewHolder;
import huu.phong.streamvpn.holder.ServerViewHolder;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.dialog.StreamVPNDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class ServerListTest extends AppTest {

    private final Setting setting = Setting.getInstance();

    @Before
    @After
    public void plainList() {
        activate(true);
        setting.setImportHint(true);
        // saveServer writes the emptied list, so the stored copy is cleared as well as the one in
        // memory.
        setting.getServers().clear();
        setting.saveServer();
    }

    /** The loading row that one row gains is announced to the list, as the adapter counts it. */
    @Test
    public void loadingRowAfterASingleRowIsAnnounced() {
        List<Content> rows = new ArrayList<>(List.of(new Server()));
        for (RecyclerView.Adapter<?> adapter : List.of(new ServerAdapter(rows, null),
                new HistoryAdapter(rows, null), new FilterAdapter(rows, null))) {
            // The count starts from the adapter's own count with one row, then follows the insert
            // and remove notices. For example, 1 row with loading on should become 2, and loading
            // off should bring it back to 1.
            int[] announced = {adapter.getItemCount()};
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override public void onItemRangeInserted(int start, int count) { announced[0] += count; }
                @Override public void onItemRangeRemoved(int start, int count) { announced[0] -= count; }
            });
            for (boolean loading : new boolean[]{true, false}) {
                if (adapter instanceof ServerAdapter) ((ServerAdapter) adapter).setLoading(loading);
                if (adapter instanceof HistoryAdapter) ((HistoryAdapter) adapter).setLoading(loading);
                if (adapter instanceof FilterAdapter) ((FilterAdapter) adapter).setLoading(loading);
                // If an adapter added or removed its loading row without notifying, or notified
                // the wrong range, the tracked count would drift from getItemCount.
                assertEquals(adapter.getItemCount(), announced[0]);
            }
        }
    }

    /** Page 1 under the import hint, load more up to all 14 servers, then pull to refresh. */
    @Test
    public void pagesLoadsMoreAndRefreshes() {
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        openList(activity);
        // The 11 rows are the import hint at position 0 and a first page of 10 servers.
        assertEquals(11, activity.mAdapter.getItemCount());
        assertTrue(activity.listView.findViewHolderForAdapterPosition(0) instanceof ImportViewHolder);
        assertEquals("United States", row(activity, 1).countryView.getText().toString());
        assertEquals(View.VISIBLE, activity.countryView.getVisibility());

        // Scrolling far past the end loads the next page. 15 rows are the hint plus all 14
        // servers.
        activity.listView.scrollBy(0, 100000);
        waitFor(() -> activity.loadingThread == null && activity.mContents.size() == 15);
        // With everything loaded, scrolling to the end starts no new loading thread.
        activity.listView.scrollBy(0, 100000);
        assertNull(activity.loadingThread);
        assertEquals(15, activity.mAdapter.getItemCount());

        activity.onRefresh();
        // Refresh drops back to the hint plus page 1 and stops the refresh indicator.
        waitFor(() -> activity.loadingThread == null && activity.mContents.size() == 11);
        assertFalse(activity.refreshList.isRefreshing());
    }

    /** An unreachable API server shows the error view; reload then fills the list. */
    @Test
    public void failedLoadShowsErrorViewAndReloads() {
        setting.setImportHint(false);
        // With bytes at -1, the wait can tell when the account balance has come back, along with
        // the other start-up threads. Only then is the server made unreachable, so just the list
        // load fails.
        setting.setBytes(-1);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        waitFor(() -> activity.gettingThread == null && Options.getInstance().systemThread == null
                && setting.getBytes() >= 0);
        unreachable(() -> {
            click(activity, R.string.servers_button);
            waitFor(() -> activity.loadingErrorView.getVisibility() == View.VISIBLE);
        });
        // The error view can show before the loading thread has cleared itself.
        waitFor(() -> activity.loadingThread == null);
        assertTrue(activity.mContents.isEmpty());

        activity.reloadView.performClick();
        // There is no hint row here, so position 0 is already a server.
        waitFor(() -> activity.loadingThread == null && activity.mContents.size() >= 10);
        assertEquals(View.GONE, activity.loadingErrorView.getVisibility());
        assertEquals("United States", row(activity, 0).countryView.getText().toString());
    }

    /** A chosen OpenVPN file becomes a saved local server and a row below the import hint. */
    @Test
    public void importsChosenServerFile() throws Exception {
        // The permission is granted up front, so the chosen file is read without a permission
        // request.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        openList(activity);

        activity.findViewById(R.id.importButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = serverFile("client\ndev tun\nremote office.vpnservice.example 1194\n");
        // The chooser's own intent is answered with RESULT_OK and the file as data, as if the user
        // picked it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));

        waitFor(() -> activity.getString(R.string.import_server_successful).equals(snackbar(activity)));
        Server saved = setting.getServers().get(0);
        // The imported server gets a negative id, and its address is the host from the remote
        // line.
        assertTrue(saved.id < 0);
        assertEquals("office.vpnservice.example", saved.address);
        assertEquals(activity.getString(R.string.imported_server_name), row(activity, 1).countryView.getText().toString());
        // The 12 rows are the hint, the imported server and a page of 10.
        assertEquals(12, activity.mContents.size());
    }

    /** A file shared at launch needs the read permission; denial and a file without remote are told. */
    @Test
    public void sharedFileNeedsPermissionAndValidContent() throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The permission is denied before launch, so opening the shared file must ask for it.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW, serverFile("client\ndev tun\nproto udp\n"));
        StreamVPNActivity activity = Robolectric.buildActivity(StreamVPNActivity.class, view).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 102 is the request code the activity uses for this permission. The same code is passed
        // back below.
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        waitFor(() -> activity.getString(R.string.no_read_file_permission).equals(snackbar(activity)));
        snackbarTimesOut();

        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // With the permission granted the file is read, but it has no remote line, so it is
        // refused and nothing is saved.
        waitFor(() -> activity.getString(R.string.invalid_import).equals(snackbar(activity)));
        assertTrue(setting.getServers().isEmpty());
    }

    /** The item menu of a saved server renames it and, after confirming, deletes it. */
    @Test
    public void renamesAndDeletesSavedServer() {
        Server office = new Server();
        office.id = -7;
        office.country = "Office";
        office.address = "office.vpnservice.example";
        office.client = "remote office.vpnservice.example 1194\n";
        setting.addServer(office);
        StreamVPNActivity activity = Robolectric.setupActivity(StreamVPNActivity.class);
        openList(activity);

        menu(activity, 1, R.string.edit_server);
        assertEquals(View.VISIBLE, activity.editView.getVisibility());
        assertEquals("Office", activity.contentText.getText().toString());
        activity.contentText.setText("Home");
        click(activity, R.string.save_button);
        // Idling the main looper lets the posted list update run before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.editView.getVisibility());
        assertEquals("Home", row(activity, 1).countryView.getText().toString());
        // The stored list under LIST_OF_SERVER now holds the new name as a JSON string.
        assertTrue(setting.servers.getString(Setting.LIST_OF_SERVER, "").contains("\"Home\""));

        menu(activity, 1, R.string.delete_server);
        ((StreamVPNDialog) ShadowDialog.getLatestDialog()).mConfirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setting.getServers().isEmpty());
        // With the saved server gone, position 1 is the first server from the API again.
        assertEquals("United States", row(activity, 1).countryView.getText().toString());
    }

    private static void openList(StreamVPNActivity activity) {
        click(activity, R.string.servers_button);
        waitFor(() -> activity.loadingThread == null && !activity.mContents.isEmpty());
    }

    private static ServerViewHolder row(StreamVPNActivity activity, int position) {
        // The result is null when no view holder is bound at that position.
        return (ServerViewHolder) activity.listView.findViewHolderForAdapterPosition(position);
    }

    /** Opens the item menu of a row and picks the entry with the given title. */
    private static void menu(StreamVPNActivity activity, int position, int title) {
        row(activity, position).moreView.performClick();
        // Idling after the click lets the popup menu show before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing exactly the given text. */
    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // the loop keeps only an exact match.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(activity.getString(text))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + activity.getString(text));
    }

    private static Uri serverFile(String content) throws Exception {
        // Each call gets its own temp file, which is deleted when the JVM exits.
        File file = File.createTempFile("server", ".ovpn");
        file.deleteOnExit();
        Files.writeString(file.toPath(), content);
        return Uri.fromFile(file);
    }
}
