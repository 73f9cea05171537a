/*
 * Lists the installed apps with a switch on each, so the user can choose which package ids Setting
 * keeps in its filter and which filter mode applies. Loading runs on a CancelableThread that
 * refills mApplications and hands its results to the UI thread through updateResult. Search text
 * is debounced on the main-thread handler and then filtered on a separate search thread, against a
 * copy of mApplications taken under its lock. mContents backs the adapter and may start with a
 * FilterHint ahead of the apps. onCreate creates mApplications before anything can load or search,
 * because both worker threads lock on it.
 */
package huu.phong.streamvpn.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.adapter.FilterAdapter;
import huu.phong.streamvpn.adapter.FilterModeAdapter;
import huu.phong.streamvpn.listener.ScrollListener;
import huu.phong.streamvpn.model.Application;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.FilterHint;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.model.PendingRunnable;
import huu.phong.streamvpn.thread.CancelableThread;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// ------------------------------
//  class: FilterActivity
// ------------------------------

public class FilterActivity extends BaseActivity implements View.OnClickListener, OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener, TextWatcher {

    public SwipeRefreshLayout refreshList;
    public RecyclerView listView;
    public FilterAdapter mAdapter;
    public Handler handler;
    public Toolbar toolbar;
    public ScrollListener updateListener;
    public PendingRunnable pendingThread;
    public CancelableThread searchThread;
    public boolean instant;
    /**
     * Adapter rows: the FilterHint at index 0 when it is shown, then Application entries.
     */
    public List<Content> mContents;
    /**
     * Full set from the last load, in the package manager's order; its own monitor guards the swap
     * in getInstalled and the copy in executeSearch.
     */
    public List<Application> mApplications;
    /**
     * Query of the most recent search, set by the search thread; onTextChanged compares new text
     * against it.
     */
    public String mQuery;
    public View reloadView;
    public View loadingView;
    public View loadingErrorView;
    public View container;
    /**
     * Non-null while a load runs, which stops a second load from starting.
     */
    public CancelableThread loadingThread;
    /**
     * Set by pull-to-refresh so that loading shows the swipe spinner instead of loadingView;
     * cleared when results or a failure arrive.
     */
    public boolean refresh;
    public FilterHint filterHint = new FilterHint();

    private void executeSearch(String query) {
        // The older search sees the cancel flag and skips posting its results if it has not posted
        // them yet.
        if (searchThread != null) {
            searchThread.cancel(true);
        }
        searchThread = new CancelableThread() {
            @Override
            public void run() {
                FilterActivity.this.mQuery = query;
                List<Application> apps = new ArrayList<>();
                // A copy taken under the lock that a reload holds while it refills the list.
                List<Application> installed;
                synchronized (mApplications) {
                    installed = new ArrayList<>(mApplications);
                }
                for (Application application : installed) {
                    // A null or empty query keeps every app; otherwise the name is matched without
                    // regard to case and the package id with case, so "Cam" finds the name
                    // "Camera" but not an id that contains only "cam".
                    if (query != null && !query.isEmpty() && !application.name.toLowerCase().contains(query.toLowerCase()) && !application.id.contains(query)) {
                        continue;
                    }
                    if (setting.containFilter(application.id)) {
                        application.checked = true;
                    }
                    apps.add(application);
                }
                // Sorting uses Application's own ordering.
                Collections.sort(apps);
                if (!this.isCancelled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateResult(apps, false);
                        }
                    });
                }
                // A newer search may already be in the field; it stays there to be cancelled.
                if (searchThread == this) {
                    searchThread = null;
                }
            }
        };
        searchThread.start();
    }

    /**
     * Rebuilds mApplications from scratch and returns a sorted copy of the same entries. It runs
     * on the loading thread, and swaps the entries in at once under the list's lock.
     */
    private List<Application> getInstalled() {
        ApplicationInfo info;
        Application application;
        List applications = new ArrayList();
        PackageManager pm = getPackageManager();
        Iterator iterator = pm.getInstalledApplications(PackageManager.GET_META_DATA).iterator();
        while (iterator.hasNext()) {
            info = (ApplicationInfo) iterator.next();
            // The app's own package is skipped, so it never appears as a row to filter.
            if (info.packageName.equals(this.getPackageName())) {
                continue;
            }
            application = new Application();
            application.id = info.packageName;
            // Label and icon are loaded one app at a time through the package manager, here on the
            // loading thread.
            application.name = info.loadLabel(this.getPackageManager()).toString();
            application.icon = info.loadIcon(pm);
            boolean system = false;
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                system = true;
            }
            application.system = system;
            // A package that vanishes between the listing and this lookup keeps the default
            // updateTime, and the load carries on.
            try {
                application.updateTime = pm.getPackageInfo(info.packageName, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (setting.containFilter(application.id)) {
                application.checked = true;
            }
            applications.add(application);
        }
        synchronized (mApplications) {
            mApplications.clear();
            mApplications.addAll(applications);
        }
        // Sorting happens after the swap, so mApplications keeps the package manager's order while
        // the caller gets a sorted list.
        Collections.sort(applications);
        return applications;
    }

    private void initView() {
        container = this.findViewById(R.id.container);
        ((EditText) this.findViewById(R.id.searchView)).addTextChangedListener(this);
        refreshList = findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(StreamVPNUtils.getColor(this, R.color.colorAccent));
        refreshList.setOnRefreshListener(this);
        int height = getResources().getDimensionPixelSize(R.dimen.account_padding_top);
        // The refresh spinner starts at account_padding_top and travels to 30dp below it.
        refreshList.setProgressViewOffset(false, height, StreamVPNUtils.convertDpToPixel(30f) + height);
        listView = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        mContents = new ArrayList<>();
        listView.setAdapter(mAdapter = new FilterAdapter(mContents, this));
        // Load-more is switched off; this listener only moves the toolbar.
        listView.addOnScrollListener(updateListener = new ScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
            }

            @Override
            public boolean isLoadMore() {
                return false;
            }

            // Slides the toolbar by the scroll delta, clamped between -appBarSize and
            // appBarMarginTop. With height 56, margin 0 and dy 20 it moves to -20; a further 50
            // clamps it to -56.
            @Override
            public void onScrolled(int dx, int dy) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                int height = getResources().getDimensionPixelSize(R.dimen.appBarSize);
                int init = params.topMargin;
                if (dy > 0) {
                    if (params.topMargin > -height) {
                        params.topMargin -= dy;
                    }
                    if (params.topMargin < -height) {
                        params.topMargin = -height;
                    }
                } else if (dy < 0) {
                    int margin = getResources().getDimensionPixelSize(R.dimen.appBarMarginTop);
                    if (params.topMargin < margin) {
                        params.topMargin -= dy;
                    }
                    if (params.topMargin > margin) {
                        params.topMargin = margin;
                    }
                }
                if (init != params.topMargin) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.setLayoutParams(params);
                        }
                    });
                }
            }
        });
        loadingView = this.findViewById(R.id.loadingView);
        loadingErrorView = this.findViewById(R.id.loadingErrorView);
        reloadView = this.findViewById(R.id.reloadView);
        reloadView.setOnClickListener(this);
        Spinner filterMode = this.findViewById(R.id.filterMode);
        filterMode.setAdapter(new FilterModeAdapter(this));
        // The saved mode is selected before the listener is attached.
        filterMode.setSelection(this.setting.getFilterMode());
        filterMode.setOnItemSelectedListener(this);
    }

    private void loadingFailed() {
        // Posted to the UI thread because failures are reported from the loading thread.
        this.post(new Runnable() {
            @Override
            public void run() {
                loadingErrorView.setVisibility(View.VISIBLE);
                refreshList.setRefreshing(false);
                StreamVPNUtils.show(loadingView, false);
                refresh = false;
            }
        });
    }

    private void loadingStarted() {
        mAdapter.setEmpty(false);
        StreamVPNUtils.show(this.loadingErrorView, false);
        // A pull-to-refresh already has its own spinner, so loadingView is shown only for other
        // loads.
        if (refresh) {
            refreshList.setRefreshing(true);
        } else {
            StreamVPNUtils.show(this.loadingView, true);
        }
    }

    private void post(Runnable runnable) {
        this.runOnUiThread(runnable);
    }

    private void showApplication() {
        // While a load is in flight, reload, refresh and the initial call all return here without
        // starting another.
        if (loadingThread != null) {
            System.out.println("getting app thread is running");
            return;
        }
        loadingThread = new CancelableThread() {
            @Override
            public void run() {
                try {
                    // This body runs on the worker thread, so each view change is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingStarted();
                        }
                    });
                    final List<Application> applications = getInstalled();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateResult(applications, false);
                        }
                    });
                } catch (Exception e) {
                    // A cancelled load reports nothing.
                    if (!isCancelled()) {
                        loadingFailed();
                    }
                }
                // Clearing the field lets the next reload or refresh start a new load.
                if (!isCancelled()) {
                    loadingThread = null;
                }
            }
        };
        loadingThread.start();
    }

    private void updateResult(List<Application> results, boolean addition) {
        if (addition) {
            mAdapter.setLoading(false);
            mContents.addAll(results);
            mAdapter.notifyDataSetChanged();
        } else {
            mContents.clear();
            mAdapter.notifyDataSetChanged();
            updateListener.resetState();
            if (results != null) {
                // The hint leads the list only while no app is filtered and the hint has not been
                // dismissed; onViewClicked relies on it sitting at index 0.
                if (!setting.hasFilter() && setting.showFilterHint()) {
                    mContents.add(filterHint);
                }
                mContents.addAll(results);
                mAdapter.notifyDataSetChanged();
                listView.scrollToPosition(0);
            }
            // A search with no matches, or a null list, switches the adapter to its empty state.
            if (mContents.isEmpty()) {
                mAdapter.setEmpty(true);
            }
            mAdapter.setLoading(false);
            // Both loading indicators are cleared, whichever one started the load.
            refreshList.setRefreshing(false);
            StreamVPNUtils.show(loadingView, false);
            refresh = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reloadView) {
            showApplication();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.item_elevation));
        }
        setSupportActionBar(toolbar);
        handler = new Handler(Looper.getMainLooper());
        mApplications = new ArrayList<>();
        this.initView();
        showApplication();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is saved as the filter mode, so FilterModeAdapter's item order
        // defines the mode values.
        setting.setFilterMode(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRefresh() {
        // Set before showApplication so that loadingStarted picks the swipe spinner.
        refresh = true;
        showApplication();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = s.toString();
        // Goes on only if the text differs from the last searched query or a delayed search is
        // waiting.
        if (!query.equals(mQuery) || pendingThread != null) {
            // If the waiting search is already for exactly this text, it is left to run.
            if (pendingThread == null || !pendingThread.isMatch(query)) {
                // In instant mode, any waiting search is dropped and the search runs at once.
                if (instant) {
                    if (pendingThread != null) {
                        handler.removeCallbacks(pendingThread);
                        pendingThread = null;
                    }
                    instant = false;
                    executeSearch(query);
                } else {
                    if (pendingThread != null) {
                        handler.removeCallbacks(pendingThread);
                    }
                    pendingThread = new PendingRunnable(query) {
                        @Override
                        public void run() {
                            pendingThread = null;
                            executeSearch(mQuery);
                        }
                    };
                    // Each keystroke replaces the waiting search and pushes it 500 ms later, so
                    // fast typing ends in one search after the pause.
                    handler.postDelayed(pendingThread, 500);
                }
            } else {
                instant = false;
            }
        } else {
            instant = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onViewClicked(View view, int position) {
        // NO_POSITION means the view has no adapter position, so the click is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Rows other than the hint's close button are app switches; position indexes mContents
        // directly, the hint included.
        if (view.getId() != R.id.closeHint) {
            Application application = (Application) mContents.get(position);
            boolean checked = ((Switch) view).isChecked();
            if (checked) {
                setting.addFilter(application.id);
            } else {
                setting.removeFilter(application.id);
            }
            application.checked = checked;
        } else {
            // Dismissing the hint saves that choice and removes row 0, which is where updateResult
            // puts the hint.
            setting.setFilterHint(false);
            mContents.remove(0);
            mAdapter.notifyItemRemoved(0);
        }
    }

}
