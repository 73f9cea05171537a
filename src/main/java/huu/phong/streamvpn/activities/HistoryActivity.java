/*
 * Shows the locally stored usage history as a paged, pull-to-refresh list, and offers sign-out and
 * access revoke for the signed-in account. showHistory runs one CancelableThread at a time,
 * tracked in loadingThread, which reads 25 rows for the page named by mPage and hands them to
 * contentLoaded. That posts updateResult to the main thread and moves mPage on to the next page or
 * null. updateResult appends when a page marker existed before the load and otherwise replaces the
 * list. Row 0 shows live totals from the VPNStatus counter, both when a first page lands and
 * through onChange, registered in onCreate and removed in onDestroy.
 */
package huu.phong.streamvpn.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import c.c.b.a.g.SignInClient;
import c.c.b.a.g.b_2;
import c.c.b.a.g.d;

import com.google.android.material.snackbar.Snackbar;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.adapter.HistoryAdapter;
import huu.phong.streamvpn.database.VPNDatabase;
import huu.phong.streamvpn.listener.ScrollListener;
import huu.phong.streamvpn.model.Application;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.Histories;
import huu.phong.streamvpn.model.History;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.thread.CancelableThread;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.vpn.NetworkCounter;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements b_2<Void>,
    View.OnClickListener, OnClickListener,
    SwipeRefreshLayout.OnRefreshListener, VPNStatus.NetworkCountListener {
    public SwipeRefreshLayout refreshList;

    public RecyclerView listView;
    public HistoryAdapter mAdapter;
    /**
     * The same list object HistoryAdapter receives in initView; loads change it in place and then
     * notify the adapter.
     */
    public List<Content> mContents;

    public View container;
    /**
     * Each thread field stays set once started, so repeated taps on logout or revoke are ignored
     * for this activity instance.
     */
    public Thread logoutThread;
    public Thread revokeThread;

    public VPNDatabase database;
    /**
     * Next page to load as a decimal string; null starts from page one, and a load leaves a
     * following page here only when it got a full 25 rows.
     */
    public String mPage;
    /**
     * Set by onRefresh so a first-page load shows the swipe spinner rather than loadingView;
     * updateResult and loadingFailed clear it.
     */
    public boolean refresh;
    /**
     * Non-null while a load runs; showHistory and onRefresh return early while it is set.
     */
    public CancelableThread loadingThread;
    public View loadingView;
    public View loadingErrorView;

    public ScrollListener updateListener;
    public View reloadView;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        setSupportActionBar(toolbar);
        VPNStatus.instance.addNetworkCountListener(this);
        // initView must come first: showHistory uses the adapter, refresh layout and loading views
        // it creates, and the loader thread reads database, which is set just after.
        initView();
        database = VPNDatabase.instance;
        showHistory();
    }

    @Override
    public void onDestroy() {
        VPNStatus.instance.removeNetworkCountListener(this);
        super.onDestroy();
    }

    private void initView() {
        container = findViewById(R.id.container);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.revoke).setOnClickListener(this);
        refreshList = findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(StreamVPNUtils.getColor(this, R.color.colorAccent));
        refreshList.setOnRefreshListener(this);
        int top = getResources().getDimensionPixelSize(R.dimen.account_padding_top);
        refreshList.setProgressViewOffset(false, top, top +
                StreamVPNUtils.convertDpToPixel(30.0F));

        listView = findViewById(R.id.listView);
        LinearLayoutManager manager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setAdapter(mAdapter = new HistoryAdapter(
                mContents = new ArrayList<>(), this));
        // With no item animator, the notifyItemChanged(0) calls from onChange redraw row 0 without
        // a change animation.
        listView.setItemAnimator(null);
        listView.addOnScrollListener(updateListener = new ScrollListener(manager) {
            @Override
            public boolean isLoadMore() {
                // More pages are asked for only while mPage holds a next page number.
                return !StreamVPNUtils.isNull(mPage);
            }

            @Override
            public void onLoadMore() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHistory();
                    }
                });
            }

            // Slides the toolbar out while scrolling down and back in while scrolling up.
            @Override
            public void onScrolled(int dx, int dy) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        toolbar.getLayoutParams();
                int height = getResources().getDimensionPixelSize(
                        R.dimen.appBarSize);
                int margin = params.topMargin;
                // Example with appBarSize 56 px and topMargin 0: dy 40 gives -40, a further dy 40
                // would give -80 and is clamped to -56; scrolling up then adds back until
                // appBarMarginTop caps it.
                if (dy > 0) {
                    if (params.topMargin > -height) {
                        params.topMargin -= dy;
                    }
                    if (params.topMargin < -height) {
                        params.topMargin = -height;
                    }
                } else if (dy < 0) {
                    int appBarMarginTop = getResources().getDimensionPixelSize(R.dimen.appBarMarginTop);
                    if (params.topMargin < appBarMarginTop) {
                        params.topMargin -= dy;
                    }
                    if (params.topMargin > appBarMarginTop) {
                        params.topMargin = appBarMarginTop;
                    }
                }
                // Layout params are reapplied only when the margin moved, so scrolling while fully
                // hidden or fully shown causes no relayout.
                if (margin != params.topMargin) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.setLayoutParams(params);
                        }
                    });
                }
            }
        });
        loadingView = findViewById(R.id.loadingView);
        loadingErrorView = findViewById(R.id.loadingErrorView);
        reloadView = findViewById(R.id.reloadView);
        reloadView.setOnClickListener(this);
    }

    private void logout() {
        if (logoutThread != null) {
            return;
        }
        Snackbar.make(container, R.string.logout_waiting_message, Snackbar.LENGTH_INDEFINITE).show();
        logoutThread = new Thread() {
            @Override
            public void run() {
                // This activity is passed to a(...) as the b_2 target; its onComplete does not
                // look at the task and clears the account and finishes.
                new SignInClient().signOut().a(HistoryActivity.this, HistoryActivity.this);
            }
        };
        logoutThread.start();
    }

    private void revoke() {
        // Without a signed-in account the tap does nothing and no confirmation dialog appears.
        if (!setting.isLogged()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.revoke_text)
                .setMessage(R.string.revoke_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                revokeInThread();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    private void revokeInThread() {
        if (revokeThread != null) {
            return;
        }
        Snackbar.make(container, R.string.revoke_waiting_message, Snackbar.LENGTH_INDEFINITE).show();
        revokeThread = new Thread() {
            @Override
            public void run() {
                new SignInClient().revokeAccess().a(HistoryActivity.this, HistoryActivity.this);
            }
        };
        revokeThread.start();
    }

    /**
     * Shared by sign-out and revoke, which both pass this activity as target; the task result is
     * ignored, so any completion clears the stored account and closes the screen.
     */
    public void onComplete(d<Void> task) {
        clearAccountAndFinish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logout: {
                logout();
                break;
            }
            case R.id.revoke: {
                revoke();
                break;
            }
            case R.id.reloadView: {
                showHistory();
                break;
            }
        }
    }

    @Override
    public void onViewClicked(View v, int position) {
        // NO_POSITION means the row has no adapter position; indexing with it would throw.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Reads the box's current state, adds or removes the app id in the settings filter to
        // match, and mirrors it in app.checked so a rebound row shows the same state.
        Application app = (Application) mContents.get(position);
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            setting.addFilter(app.id);
        } else {
            setting.removeFilter(app.id);
        }
        app.checked = checked;
    }

    private void clearAccountAndFinish() {
        setting.clearAccount();
        finish();
    }

    private void post(Runnable runnable) {
        runOnUiThread(runnable);
    }

    private void showHistory() {
        // Only one load runs at a time; a call during a load, such as a reload tap or a scroll, is
        // dropped, not queued.
        if (loadingThread != null) {
            System.out.println("getting history thread is running");
            return;
        }
        mAdapter.setEmpty(false);
        StreamVPNUtils.show(loadingErrorView, false);
        // A first-page load shows the swipe spinner when refresh is set, else the full-screen
        // loadingView; a later page only turns on the adapter's loading state.
        if (StreamVPNUtils.isNull(mPage)) {
            if (refresh) {
                refreshList.setRefreshing(true);
            } else {
                StreamVPNUtils.show(loadingView, true);
            }
        } else {
            mAdapter.setLoading(true);
        }
        loadingThread = new CancelableThread() {
            @Override
            public void run() {
                try {
                    int page;
                    // Example: mPage "3" gives page 3 and loadPage(25, 50); null gives page 1 at
                    // offset 0. A non-numeric mPage throws and ends in loadingFailed.
                    if (mPage == null) {
                        page = 1;
                    } else {
                        page = Integer.parseInt(mPage);
                    }
                    List<History> histories = database.history()
                            .loadPage(25L, (page - 1) * 25);
                    Histories contents = new Histories();
                    contents.histories = histories;
                    // A full page of 25 may have more behind it, so page 3 with 25 rows sets
                    // nextPage "4"; 12 rows set null and no next page is recorded.
                    contents.nextPage = (histories.size() == 25)
                            ? String.valueOf(page + 1)
                            : null;
                    contentLoaded(contents);
                } catch (Exception exception) {
                    // A cancelled loader stays silent; any other exception, from parsing or the
                    // database, shows the error view.
                    if (!isCancelled()) {
                        loadingFailed();
                    }
                }
                // Clearing the guard lets the next load start; a cancelled loader leaves
                // loadingThread as it is.
                if (!isCancelled()) {
                    loadingThread = null;
                }
            }
        };
        loadingThread.start();
    }

    private void contentLoaded(final Histories histories) {
        // update is read from the old mPage before it is overwritten below; reading it after would
        // make a first page that has a next page append instead of replacing the list.
        final boolean update = !StreamVPNUtils.isNull(mPage);
        post(new Runnable() {
            @Override
            public void run() {
                updateResult(histories == null ? null : histories.histories, update);
            }
        });
        // Set on the loader thread right after posting; a null batch resets mPage so the next load
        // starts again at page one.
        mPage = histories == null ? null : histories.nextPage;
    }

    private void loadingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears every loading indicator and the refresh flag along with showing the
                // error, so a reloadView tap can run showHistory again.
                loadingErrorView.setVisibility(View.VISIBLE);
                mAdapter.setLoading(false);
                refreshList.setRefreshing(false);
                StreamVPNUtils.show(loadingView, false);
                refresh = false;
            }
        });
    }

    private void updateResult(List<History> histories, boolean update) {
        if (update) {
            mAdapter.setLoading(false);
            mContents.addAll(histories);
            mAdapter.notifyDataSetChanged();
        } else {
            // Replacing: the list is emptied and the scroll listener reset even when the new batch
            // is empty or null, so an empty result shows the empty state.
            mContents.clear();
            mAdapter.notifyDataSetChanged();
            updateListener.resetState();
            if (histories != null && !histories.isEmpty()) {
                mContents.addAll(histories);
                // Row 0 takes the counter's live totals instead of its stored ones only when its
                // id equals the counter key.
                History history = histories.get(0);
                NetworkCounter counter = VPNStatus.instance.getCounter();
                if (history.id == counter.getKey()) {
                    history.download = counter.getTodayDownload();
                    history.upload = counter.getTodayUpload();
                }
                mAdapter.notifyDataSetChanged();
                listView.scrollToPosition(0);
            }
            if (mContents.isEmpty()) {
                mAdapter.setEmpty(true);
            }
            mAdapter.setLoading(false);
            refreshList.setRefreshing(false);
            StreamVPNUtils.show(loadingView, false);
            refresh = false;
        }
    }

    @Override
    public void onRefresh() {
        // Restarts from page one, but is ignored while another load is running, which keeps its
        // page marker.
        if (loadingThread != null) {
            refreshList.setRefreshing(false);
            return;
        }
        // refresh picks the swipe spinner in showHistory, and a null mPage forces page one and a
        // replacing update.
        refresh = true;
        mPage = null;
        showHistory();
    }

    @Override
    public void onChange(NetworkCounter counter) {
        // Row 0 is written on the caller's thread; only the redraw is posted to the main thread.
        // It takes the live totals only while it is the counter's current day, as in updateResult.
        if (mContents != null && !mContents.isEmpty() && ((History) mContents.get(0)).id == counter.mKey) {
            History history = (History) mContents.get(0);
            history.download = counter.getTodayDownload();
            history.upload = counter.getTodayUpload();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyItemChanged(0);
                }
            });
        }
    }
}
