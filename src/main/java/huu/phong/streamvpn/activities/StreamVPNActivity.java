/*
 * Runs the main VPN screen. It draws the connect button from VPN state events, shows a paged
 * server list loaded on background threads, plots live traffic, and adds transfer bytes to the
 * account through rewarded ads and in-app purchases, with each change sent to the app's API.
 * onCreate builds the views, ads and network watcher, then sets up the account and a fast-server
 * prefetch when the app is activated. onResume attaches the VPN listeners and billing, and onPause
 * and onDestroy detach them. The fetch threads share gettingThread and loadingThread as single
 * slots, together with mServer and mContents, and they reach the views only through runOnUiThread
 * or post.
 */
package huu.phong.streamvpn.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import c.a.a.a.G;
import c.a.a.a.H;
import c.a.a.a.c_2;
import c.a.a.a.d;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.g;
import c.a.a.a.h;
import c.a.a.a.i;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.l;
import c.a.a.a.o;
import c.a.a.a.s;
import c.a.a.a.t;
import c.a.a.a.v;
import c.a.a.a.w;
import c.a.a.a.x;
import c.a.a.a.y;
import c.c.b.a.a.e_2;
import c.c.b.a.a.j.b_2;
import c.c.b.a.e.a.sma;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.material.snackbar.Snackbar;
import com.robinhood.ticker.TickerView;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.properties.AdsProperties;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.adapter.ServerAdapter;
import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.dialog.NotificationDialog;
import huu.phong.streamvpn.dialog.StreamVPNDialog;
import huu.phong.streamvpn.listener.AnimationListenerAdapter;
import huu.phong.streamvpn.listener.ScrollListener;
import huu.phong.streamvpn.listener.UpdateListener;
import huu.phong.streamvpn.model.Account;
import huu.phong.streamvpn.model.Content;
import huu.phong.streamvpn.model.Import;
import huu.phong.streamvpn.model.OnClickListener;
import huu.phong.streamvpn.model.Order;
import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.model.Servers;
import huu.phong.streamvpn.model.VPNState;
import huu.phong.streamvpn.setting.Options;
import huu.phong.streamvpn.thread.CancelableThread;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.view.ChartView;
import huu.phong.streamvpn.view.CircleProgressView;
import huu.phong.streamvpn.view.JustifiedTextView;
import huu.phong.streamvpn.vpn.NetworkCounter;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own views, the adapter's row clicks, swipe refresh, VPN
 * state and traffic counts, the option loader, the billing callbacks and Unity Ads events, so all
 * of these arrive as methods of this class.
 */
public class StreamVPNActivity extends VPNActivity implements View.OnClickListener, OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, VPNStatus.StateListener, VPNStatus.NetworkCountListener,
        Options.OptionListener, i, PopupMenu.OnMenuItemClickListener, IUnityAdsListener {

  public View container;
  public TextView status;
  public CircleProgressView progressBar;
  public View countryView;
  public TickerView byteView;
  public RecyclerView listView;
  public ServerAdapter mAdapter;
  public List<Content> mContents;
  public ScrollListener updateListener;
  public SwipeRefreshLayout refreshList;
  /**
   * Token for the next server page from the last response. When isNull holds for it, the next load
   * replaces the list; otherwise the next load appends. contentLoaded overwrites it with the
   * response's nextPage after each load.
   */
  public String mPage;
  /**
   * Holds the running server-list load. While it is set, showServer returns at once. The thread
   * clears it when it finishes without being cancelled.
   */
  public CancelableThread loadingThread;
  public View loadingView;
  public View loadingErrorView;
  public View reloadView;
  /**
   * Index of the row being renamed in the edit panel, or -1 while no rename is open.
   * showViewAndKeyboard and processEdit do nothing at -1.
   */
  public int mPosition;
  public EditText contentText;
  public ConnectivityManager mConnectivityManager;
  public View editView;
  public TextView downloadView;
  public TextView uploadView;
  public TextView gatewayAddress;
  public TextView privateAddress;
  public TextView publicAddress;
  public TextView primaryDNS;
  public TextView secondDNS;
  public TextView serverLocation;
  public View statusView;
  public ImageView statusButton;
  public ChartView chartView;
  /**
   * Intent for the maker's auto-start screen. It is looked up in onCreate only while the
   * auto-start setting is off, and it stays null when no installed activity answers it. While it
   * is non-null and the setting is off, the connect tap asks for auto-start first.
   */
  public Intent autoStart;
  /**
   * The single outstanding server fetch, either the fast server or one server's config. Every
   * fetch thread clears this field on exit only if the field still points at that thread, so a
   * newer fetch started in the meantime keeps its slot.
   */
  public CancelableThread gettingThread;
  public Uri mUri;
  /**
   * Set in onDestroy to end the visualizer loop. It is volatile so the polling thread sees the
   * write.
   */
  public volatile boolean mStop;
  public Button buyOne;
  public Button buyTwo;
  public Button buyThree;
  public TextView priceOne;
  public TextView priceTwo;
  public TextView priceThree;
  public c.a.a.a.a_2 billingClient;
  public j oneDetails;
  public TextView todayUploadView;
  public TextView todayDownloadView;
  public PopupWindow todayWindow;
  public PopupWindow remainingWindow;
  public b_2 secondAd;
  public b_2 firstAd;
  public b_2 rewardedAd;
  public BroadcastReceiver networkListener;
  /**
   * Product ids whose purchase is pending. buy refuses these ids, and queryProduct and
   * handlePurchase label their buttons as pending. The list is created together with the billing
   * client in createBilling, so it is null until the first onResume.
   */
  public List<String> pending;
  public ScrollView scrollView;
  public View guideView;
  public j twoDetails;
  public j threeDetails;
  /**
   * Whether a Wi-Fi or cellular network is up, as kept by the watcher set in register. It starts
   * false, so a connect tap reports no network until a network callback or broadcast has set it.
   */
  public boolean hasNetwork;
  public ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Reward bytes that have been earned but not yet sent to the server. updateByte takes the whole
   * amount and leaves 0. If the request fails, it adds the amount back.
   */
  public AtomicLong mBytes;
  /**
   * True during a pull-to-refresh load, so that loadingStarted shows the swipe spinner instead of
   * the full loading view. updateResult resets it when it replaces the list.
   */
  public boolean refresh;
  /**
   * Starting chart ceiling, MAX_DOWNLOAD_VALUE. startVisualizer raises it and never lowers it.
   */
  public long maxValue = Properties.MAX_DOWNLOAD_VALUE;

  /**
   * The views are built first because the ad, network and account steps, and their callbacks,
   * write to them. The account, the option listener and the fast-server prefetch are set up only
   * when the API reports the app as activated. Otherwise a disable overlay and an indefinite
   * snackbar cover the screen. The launching intent is handled in both cases.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_stream_vpn);

    // mBytes must exist before initAds, because reward callbacks from either ad source add to it.
    mBytes = new AtomicLong();

    initView();
    initAds();
    register();

    if (StreamVPNAPI.getInstance().isActivated()) {
      createOrGetAccount();

      mOption.setOptionListener(this);
      getFastServer();

      // The auto-start intent is looked up only while the setting is off. A null result from
      // getAutoStartIntent means the connect tap skips the auto-start dialog.
      if (!setting.isAutoStart()) {
        autoStart = getAutoStartIntent();
      }
    } else {
      StreamVPNUtils.show(findViewById(R.id.disableView), true);
      Snackbar.make(container, R.string.app_is_not_activated, Snackbar.LENGTH_INDEFINITE).show();
    }

    handle(getIntent());
  }

  /**
   * Builds an ad object for google_rewarded_ad_id and hands it a fresh request together with a
   * listener. The listener compares the ad it was built for with firstAd and secondAd by identity,
   * so it only logs or clears the slot that still holds that exact ad.
   */
  private b_2 createAd() {
    final b_2 rewardedAd =
      new b_2(this, getString(R.string.google_rewarded_ad_id));
    e_2 adRequest = new e_2.a_2().a();
    c.c.b.a.a.j.d listener = new c.c.b.a.a.j.d() {

      @Override public void onRewardedAdLoaded() {
        if (rewardedAd == firstAd) {
          System.out.println("load first reward ad successful");
        }

        if (rewardedAd == secondAd) {
          System.out.println("load second reward ad successful");
        }
      }

      // A failed load empties the matching slot. showAd and onRewardedAdClosed then create a
      // replacement when they find the slot null. A late failure for an ad that has already been
      // replaced leaves the new slot alone.
      @Override public void onRewardedAdFailedToLoad(c.c.b.a.a.l error) {
        if (rewardedAd == firstAd) {
          firstAd = null;
        }

        if (rewardedAd == secondAd) {
          secondAd = null;
        }

        System.out.println("reward ad failed to load code = " + error.b);
      }
    };
    rewardedAd.a.a(adRequest.a, listener);
    return rewardedAd;
  }

  /**
   * Imports a server file whose uri arrives as the intent's data, both at launch and through
   * onNewIntent. Without read permission it asks for access, first showing a rationale snackbar
   * with an accept action when the platform says one should be shown. Intents without data are
   * ignored.
   */
  private void handle(Intent intent) {
    if (intent != null && intent.getData() != null) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

          Snackbar snackbar =
            Snackbar.make(container, R.string.need_read_sdcard_permission, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.accept, new View.OnClickListener() {
            @Override public void onClick(View v) {
              ActivityCompat.requestPermissions(StreamVPNActivity.this,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, Properties.REQUEST_IMPORT_SERVER);
            }
          });
          snackbar.show();
        } else {
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            Properties.REQUEST_IMPORT_SERVER);
        }

        // The uri is kept so onRequestPermissionsResult (REQUEST_IMPORT_SERVER) can import it once
        // access is granted. A denial only shows no_read_file_permission.
        mUri = intent.getData();
      } else {
        importContent(intent.getData());
      }
    }
  }

  /**
   * Fills the two ad slots, firstAd and secondAd, which showAd draws from. On first use the slots
   * are created only after the initialisation completion callback, and that callback sets the
   * initialised flag so later launches create them at once.
   */
  private void initAds() {
    if (setting.isInitialized()) {
      firstAd = createAd();
      secondAd = createAd();
    } else {
      c.c.b.a.a.e.c_2 initListener = new c.c.b.a.a.e.c_2() {
        @Override public void onInitializationComplete(c.c.b.a.a.e.b_2 initializationStatus) {
          firstAd = createAd();
          secondAd = createAd();

          setting.setInitialized(true);
        }
      };

      sma.c().a(this, null, initListener);
    }

    // Unity Ads is initialised only once per process, because SdkProperties reports whether it is
    // done. It provides the fallback placement used by showAd.
    if (!SdkProperties.isInitialized()) {
      UnityAds.initialize(this, getString(R.string.unity_game_id), false);
    }

    // The listener is removed before it is added, so a second call to initAds leaves one
    // registration of this activity rather than two.
    AdsProperties.removeListener(this);
    AdsProperties.addListener(this);
  }

  /**
   * Finds and configures every view, creates the empty server list with its adapter and scroll
   * listener, and starts the visualizer thread. Elevation is applied only from Lollipop on,
   * because earlier versions lack setElevation.
   */
  private void initView() {
    container = findViewById(R.id.container);

    Resources res = getResources();
    View headerView = findViewById(R.id.headerView);
    Drawable background =
      VectorDrawableCompat.create(res, R.drawable.home_shape_background, getTheme());
    headerView.setBackground(background);

    status = findViewById(R.id.status);
    progressBar = findViewById(R.id.progressBar);
    progressBar.setOnClickListener(this);

    countryView = findViewById(R.id.regionView);
    byteView = findViewById(R.id.byteView);

    // The byte counter animates only its digit characters. Each new text rolls upward at a linear
    // pace over 1.5 seconds.
    byteView.setCharacterLists("0123456789");
    byteView.setAnimationDuration(1500);
    byteView.setAnimationInterpolator(new LinearInterpolator());
    byteView.setPreferredScrollingDirection(TickerView.ScrollingDirection.UP);

    // Shows the stored balance right away. The account request in createOrGetAccount replaces it
    // once it returns.
    byteView.setText(StreamVPNUtils.formatBytes(setting.getBytes()));

    final Toolbar toolbar = findViewById(R.id.serverTitleView);
    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      int elevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
      toolbar.setElevation(elevation);
    }
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    refreshList = findViewById(R.id.refreshList);
    refreshList.setColorSchemeColors(StreamVPNUtils.getColor(this, R.color.colorAccent));
    refreshList.setOnRefreshListener(this);

    // The pull spinner starts at account_padding_top so it appears below the header, and it
    // travels 30 dp further without scaling. For example, a 100 px start on a screen with 3 px per
    // dp ends at 190 px.
    int startingOffset = res.getDimensionPixelSize(R.dimen.account_padding_top);
    boolean scale = false;
    int endingOffset = startingOffset + StreamVPNUtils.convertDpToPixel(30);
    refreshList.setProgressViewOffset(scale, startingOffset, endingOffset);

    listView = findViewById(R.id.listView);
    final LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    listView.setLayoutManager(manager);

    mContents = new ArrayList<Content>();
    mAdapter = new ServerAdapter(mContents, this);
    listView.setAdapter(mAdapter);
    // Paging is allowed only while a next-page token exists, and onLoadMore fetches that page
    // through loadMore.
    updateListener = new ScrollListener(manager) {
      @Override public boolean isLoadMore() {
        return !StreamVPNUtils.isNull(mPage);
      }

      // slides the toolbar out of view while scrolling down and back while scrolling up
      @Override public void onScrolled(int dx, int dy) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        int abSize = getResources().getDimensionPixelSize(R.dimen.appBarSize);
        int old = params.topMargin;
        // Scrolling down subtracts dy from the top margin and clamps it at minus the app bar size.
        // For example, with appBarSize 56 and a margin of 0, a scroll with dy 40 gives -40, and a
        // further 40 clamps the margin at -56, which hides the bar. Scrolling up adds the distance
        // back, up to appBarMarginTop.
        if (dy > 0) {
          if (params.topMargin > -abSize) {
            params.topMargin -= dy;
          }
          if (params.topMargin < -abSize) {
            params.topMargin = -abSize;
          }
        } else if (dy < 0) {
          int marginTop = getResources().getDimensionPixelSize(R.dimen.appBarMarginTop);
          if (params.topMargin < marginTop) {
            params.topMargin -= dy;
          }
          if (params.topMargin > marginTop) {
            params.topMargin = marginTop;
          }
        }

        // The layout params are reapplied only when the margin actually moved. They are applied
        // through a posted runnable rather than inside the scroll callback.
        if (old != params.topMargin) {
          post(new Runnable() {
            @Override public void run() {
              toolbar.setLayoutParams(params);
            }
          });
        }
      }

      @Override public void onLoadMore() {
        StreamVPNActivity.this.loadMore();
      }
    };
    listView.addOnScrollListener(updateListener);

    loadingView = findViewById(R.id.loadingView);
    loadingErrorView = findViewById(R.id.loadingErrorView);
    reloadView = findViewById(R.id.reloadView);
    reloadView.setOnClickListener(this);

    editView = findViewById(R.id.editView);
    mPosition = -1;

    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      int elevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
      editView.setElevation(elevation);
    }

    contentText = findViewById(R.id.contentText);
    serverLocation = findViewById(R.id.serverLocation);
    publicAddress = findViewById(R.id.publicAddress);
    privateAddress = findViewById(R.id.privateAddress);
    gatewayAddress = findViewById(R.id.gatewayAddress);
    primaryDNS = findViewById(R.id.primaryDNS);
    secondDNS = findViewById(R.id.secondDNS);
    downloadView = findViewById(R.id.downloadView);
    uploadView = findViewById(R.id.uploadView);

    todayDownloadView = findViewById(R.id.todayDownloadView);
    todayUploadView = findViewById(R.id.todayUploadView);

    View importButton = findViewById(R.id.importButton);
    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      int elevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
      importButton.setElevation(elevation);
    }

    statusButton = findViewById(R.id.statusButton);
    statusView = findViewById(R.id.statusView);

    chartView = findViewById(R.id.chartView);
    startVisualizer();

    buyOne = findViewById(R.id.buyOneButton);
    buyTwo = findViewById(R.id.buyTwoButton);
    buyThree = findViewById(R.id.buyThreeButton);

    priceOne = findViewById(R.id.priceOne);
    priceTwo = findViewById(R.id.priceTwo);
    priceThree = findViewById(R.id.priceThree);

    scrollView = findViewById(R.id.scrollView);
    guideView = findViewById(R.id.guideView);
    // The guide block shows only while the guide setting is on. The hideGuide button in onClick
    // turns the setting off for good.
    StreamVPNUtils.show(guideView, setting.isGuide());

    View guideLine = findViewById(R.id.guideLine);
    View hideGuide = findViewById(R.id.hideGuide);
    View freeView = findViewById(R.id.freeView);
    View firstView = findViewById(R.id.firstView);
    View secondView = findViewById(R.id.secondView);
    View thirdView = findViewById(R.id.thirdView);

    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      int elevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
      guideLine.setElevation(elevation);
      hideGuide.setElevation(elevation);
      freeView.setElevation(elevation);
      firstView.setElevation(elevation);
      secondView.setElevation(elevation);
      thirdView.setElevation(elevation);
    }

    hideGuide.setOnClickListener(this);
  }

  /**
   * Keeps hasNetwork current. From Lollipop on, a callback tracks the set of available networks.
   * Before Lollipop, a connectivity broadcast reads the active network. onDestroy unregisters
   * whichever of the two was registered here, using the same version check.
   */
  private void register() {
    mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      // Listing two transport types makes the request match a network that has either one, so both
      // Wi-Fi and cellular networks count.
      NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                 .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

      networkCallback = new ConnectivityManager.NetworkCallback() {
        // The networks that are up; losing one of two leaves the flag set.
        final Set<Network> networks = new HashSet<>();

        @Override public void onAvailable(Network network) {
          networks.add(network);
          hasNetwork = true;
        }

        @Override public void onLost(Network network) {
          networks.remove(network);
          hasNetwork = !networks.isEmpty();
        }
      };

      mConnectivityManager.registerNetworkCallback(request, networkCallback);
    } else {
      networkListener = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
          // A network that is still coming up already counts as present.
          hasNetwork = info != null && info.isConnectedOrConnecting();
        }
      };

      registerReceiver(networkListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
  }

  // vendor screens where the user can allow the app to start automatically
  private Intent getAutoStartIntent() {
    String manufacturer = Build.MANUFACTURER;
    Intent intent = new Intent();

    // Each vendor branch targets that vendor's auto-start screen, whatever the case of the name.
    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
      intent.setComponent(new ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    } else if ("oppo".equalsIgnoreCase(manufacturer)) {
      intent.setComponent(new ComponentName("com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
    } else if ("vivo".equalsIgnoreCase(manufacturer)) {
      intent.setComponent(new ComponentName("com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
    } else if ("Letv".equalsIgnoreCase(manufacturer)) {
      intent.setComponent(new ComponentName("com.letv.android.letvsafe",
        "com.letv.android.letvsafe.AutobootManageActivity"));
    } else if ("Honor".equalsIgnoreCase(manufacturer)) {
      intent.setComponent(new ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity"));
    } else if ("meizu".equalsIgnoreCase(manufacturer)) {
      intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("packageName", getPackageName());
    }

    // The intent is returned only if some installed activity answers it. For an unlisted maker the
    // intent carries no component or action when it reaches this check. The caller stores null
    // whenever nothing matches.
    List<ResolveInfo> activities =
      getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return activities.isEmpty() ? null : intent;
  }

  /**
   * Called by the scroll listener near the end of the list. Without a next-page token there is
   * nothing more to fetch.
   */
  private void loadMore() {
    if (StreamVPNUtils.isNull(mPage)) return;

    showServer();
  }

  /**
   * The listeners added here are removed in onPause, so state and traffic updates reach the screen
   * only while it is in front. The chart and rate options are reread so that changes made in
   * settings apply on return. createBilling runs on every resume and reuses the client once it has
   * been built.
   */
  @Override public void onResume() {
    super.onResume();

    mStatus.addNetworkCountListener(this);
    mStatus.addStateListener(this);

    chartView.setFilled(setting.isFilled());
    chartView.setBit(setting.isBit());

    StreamVPNUtils.show(downloadView, setting.showTransferRate());
    StreamVPNUtils.show(uploadView, setting.showTransferRate());

    setting.validateFloating(this);

    createBilling();
  }

  /**
   * Builds the billing client on the first call. If client.a() holds, the state the setup code
   * below logs as a valid connection, the owned in-app purchases are read at once. Otherwise the
   * connection is started with stateListener, which reads the purchases and then queries product
   * prices. Prices are queried only from that listener.
   */
  private void createBilling() {
    if (billingClient == null) {
      billingClient = new c.a.a.a.b_2(null, true, this, this);

      pending = Collections.synchronizedList(new ArrayList<String>());
    }

    // In both paths a nonzero response code from the purchase query ends the method, so purchases
    // are handled only on code 0.
    if (billingClient.a()) {
      h.a_2 result = billingClient.a("inapp");

      if (result.b.a != 0) {
        return;
      }

      updatedPurchase(result.b, result.a);
    } else {
      c_2 stateListener = new c_2() {
        @Override public void onBillingSetupFinished(e billingResult) {
          if (billingResult.a != 0) {
            return;
          }

          h.a_2 result = billingClient.a("inapp");
          if (result.b.a != 0) {
            return;
          }

          updatedPurchase(result.b, result.a);

          queryProduct();
        }

        @Override public void onBillingServiceDisconnected() {
        }
      };

      // connect to the billing service of the Play Store
      c.a.a.a.b_2 client = (c.a.a.a.b_2) billingClient;
      // The connection setup runs inline here. A client that is already valid, connecting or
      // closed answers the listener at once with a fixed result. Only an idle client goes on to
      // bind.
      if (client.a()) {
        c.c.b.a.e.e.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
        stateListener.onBillingSetupFinished(t.i);
      } else if (client.a == 1) {
        c.c.b.a.e.e.a_2.b("BillingClient",
          "Client is already in the process of connecting to billing service.");
        stateListener.onBillingSetupFinished(t.c);
      } else if (client.a == 3) {
        c.c.b.a.e.e.a_2.b("BillingClient",
          "Client was already closed and can't be reused. Please create another instance.");
        stateListener.onBillingSetupFinished(t.j);
      } else {
        // The state is set to the value the branch above treats as connecting, so a second call
        // during binding takes that branch instead of binding twice.
        client.a = 1;

        x broadcastManager = client.d;
        w receiver = broadcastManager.b;
        Context context = broadcastManager.a;
        // The receiver for purchase update broadcasts is registered only once, because its flag
        // blocks a second registration on a later reconnect.
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        if (!receiver.b) {
          context.registerReceiver(receiver.c_4.b, filter);
          receiver.b = true;
        }

        c.c.b.a.e.e.a_2.a("BillingClient", "Starting in-app billing setup.");
        // The connection object is built around stateListener and stored on the client before
        // binding, so the bind below uses it.
        client.g_3 = new s(client, stateListener);

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
        // Only the first resolved service is tried, and only if it comes from the
        // com.android.vending package and has a name. The version extra is added to a copy of the
        // intent that has an explicit component.
        if (services != null && !services.isEmpty()) {
          ResolveInfo info = services.get(0);
          ServiceInfo serviceInfo = info.serviceInfo;
          if (serviceInfo != null) {
            String packageName = serviceInfo.packageName;
            String serviceName = info.serviceInfo.name;
            if ("com.android.vending".equals(packageName) && serviceName != null) {
              ComponentName component = new ComponentName(packageName, serviceName);
              Intent bindIntent = new Intent(intent);
              bindIntent.setComponent(component);
              bindIntent.putExtra("playBillingLibraryVersion", client.b);
              // A successful bind returns here and leaves stateListener to the connection. Every
              // failure falls through below: the state goes back to 0, and the listener gets the
              // unavailable result.
              if (client.e.bindService(bindIntent, client.g_3, 1)) {
                c.c.b.a.e.e.a_2.a("BillingClient", "Service was bonded successfully.");
                return;
              }

              c.c.b.a.e.e.a_2.b("BillingClient", "Connection to Billing service is blocked.");
            } else {
              c.c.b.a.e.e.a_2.b("BillingClient", "The device doesn't have valid Play Store.");
            }
          }
        }

        client.a = 0;
        c.c.b.a.e.e.a_2.a("BillingClient", "Billing service unavailable on device.");
        stateListener.onBillingSetupFinished(t.b);
      }
    }
  }

  /**
   * Requests details for the three data products. For each product returned, it stores the details
   * for the matching buy button, shows the price from the details' price field, and labels the
   * button as pending when the id is in pending. A null or empty list changes nothing, so the
   * buttons keep their previous text.
   */
  private void queryProduct() {
    List<String> skuList = new ArrayList<String>();
    skuList.add("buy_transfer_data_10gb");
    skuList.add("buy_transfer_data_50gb");
    skuList.add("buy_transfer_data_100gb");

    skuList = new ArrayList<String>(skuList);
    k listener = new k() {
      @Override public void onSkuDetailsResponse(e billingResult, List<j> list) {
        if (list == null || list.isEmpty()) {
          return;
        }

        for (j details : list) {
          String sku = details.a();
          String price = details.b.optString("price");

          if ("buy_transfer_data_10gb".equals(sku)) {
            if (pending.contains(sku)) {
              buyOne.setText(R.string.buy_pending_text);
            } else {
              buyOne.setText(getString(R.string.buy_text));
            }

            priceOne.setText(price);
            oneDetails = details;
          } else if ("buy_transfer_data_50gb".equals(sku)) {
            if (pending.contains(sku)) {
              buyTwo.setText(R.string.buy_pending_text);
            } else {
              buyTwo.setText(getString(R.string.buy_text));
            }

            priceTwo.setText(price);
            twoDetails = details;
          } else if ("buy_transfer_data_100gb".equals(sku)) {
            if (pending.contains(sku)) {
              buyThree.setText(R.string.buy_pending_text);
            } else {
              buyThree.setText(getString(R.string.buy_text));
            }

            priceThree.setText(price);
            threeDetails = details;
          }
        }
      }
    };

    // query the details of the in-app products
    c.a.a.a.b_2 client = (c.a.a.a.b_2) billingClient;
    // A client that is not ready gets a null list, so the listener returns without touching any
    // button.
    if (!client.a()) {
      listener.onSkuDetailsResponse(t.j, null);
    } else if (TextUtils.isEmpty("inapp")) {
      c.c.b.a.e.e.a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
      listener.onSkuDetailsResponse(t.e, null);
    } else {
      List<v> skus = new ArrayList<v>();
      // An empty product id throws instead of being skipped. All three ids listed above are
      // non-empty.
      for (String sku : skuList) {
        if (TextUtils.isEmpty(sku)) {
          throw new IllegalArgumentException("SKU must be set.");
        }
        skus.add(new v(sku, null));
      }

      // The request is given a 30 second limit, with a second callback passed alongside the
      // listener. If the scheduling call returns null, the listener is told the client's current
      // result with a null list.
      if (client.a(new o(client, "inapp", skus, null, listener), 30000L, new y(client, listener)) == null) {
        listener.onSkuDetailsResponse(client.b(), null);
      }
    }
  }

  @Override public void onPause() {
    super.onPause();

    mStatus.removeNetworkCountListener(this);
    mStatus.removeStateListener(this);
  }

  /**
   * Back closes the topmost panel first, checking the edit panel, then the server list, then the
   * status panel. The screen is left only when none of them is visible. slideDown sets a panel
   * INVISIBLE only when its animation ends, so a second back press during the slide closes the
   * same panel again.
   */
  @Override public void onBackPressed() {
    if (editView.getVisibility() == View.VISIBLE) {
      hideViewAndKeyboard();
    } else if (countryView.getVisibility() == View.VISIBLE) {
      slideDown(countryView);
    } else if (statusView.getVisibility() == View.VISIBLE) {
      slideDown(statusView);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Only RESULT_OK results are handled, so a cancelled chooser or profile screen leaves everything
   * unchanged.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // RESULT_IMPORT_SERVER is the file chooser started by importServer.
        case Properties.RESULT_IMPORT_SERVER:
          Uri uri = data.getData();
          if (uri != null) {
            importContent(uri);
          }
          break;
        case Properties.RESULT_GOTO_PROFILE:
          Intent intent = new Intent(this, HistoryActivity.class);
          startActivity(intent);
          break;
      }
    }
  }

  /**
   * Closes the rename panel and resets mPosition to -1 before touching the keyboard. The reset
   * therefore happens even when no input method manager is available.
   */
  private void hideViewAndKeyboard() {
    StreamVPNUtils.show(editView, false);

    contentText.clearFocus();
    contentText.setText(null);

    mPosition = -1;

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm == null) return;

    imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
  }

  /**
   * Prefills the panel with the row's current country text and forces the keyboard open. The cast
   * expects mPosition to point at a server row rather than the import hint row.
   */
  private void showViewAndKeyboard() {
    if (mPosition == -1) return;

    Server server = (Server) mContents.get(mPosition);

    StreamVPNUtils.show(editView, true);
    contentText.setText(server.country);
    contentText.requestFocus();

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm == null) return;

    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * Prefetches the fast server at start-up when no server is chosen yet. Failures are only logged.
   * connectFastServer waits for this thread while it runs and fetches again if mServer is still
   * missing its config.
   */
  private void getFastServer() {
    if (mServer != null) return;

    gettingThread = new CancelableThread() {
      @Override public void run() {
        try {
          String config = StreamVPNAPI.getInstance().getFastServer();
          if (StreamVPNUtils.isNull(config)) {
            if (gettingThread == this) gettingThread = null;
            return;
          }

          mServer = StreamVPNUtils.getObject(config, Server.class);
        } catch (Exception e) {
          System.out.println("cannot get fast server at start up");
        }

        if (gettingThread == this) gettingThread = null;
      }
    };
    gettingThread.start();
  }

  /**
   * Runs on a new thread on every call. A logged-in device fetches its account by the stored id
   * and device. Otherwise a new account is created and saved. Any exception shows the disable
   * overlay and a retry snackbar that reruns this method.
   */
  private void createOrGetAccount() {
    new Thread() {
      @Override public void run() {
        try {
          if (setting.isLogged()) {
            String account =
              StreamVPNAPI.getInstance().getAccount(setting.getAccountId(), setting.getDevice());

            if (StreamVPNUtils.isNull(account)) {
              updateView(null);
            } else {
              Account result = StreamVPNUtils.getObject(account, Account.class);
              updateView(result);
            }
          } else {
            Account result = StreamVPNAPI.getInstance().createAccount();

            // Saving the id and device together with the logged flag sends later launches down the
            // fetch branch instead of creating another account.
            setting.setAccount(result.id, result.device);
            setting.setLogged(true);

            updateView(result);
          }
        } catch (Exception e) {
          runOnUiThread(new Runnable() {
            @Override public void run() {
              StreamVPNUtils.show(findViewById(R.id.disableView), true);
            }
          });

          Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              createOrGetAccount();
            }
          });
          snackbar.show();
        }
      }
    }.start();
  }

  /**
   * Called from the account thread. A null account keeps the screen disabled behind a retry
   * snackbar. Otherwise, on the UI thread, the overlay is removed, the stored byte balance is
   * replaced by the account's value, and the counter shows mStatus.getBytes().
   */
  private void updateView(final Account account) {
    if (account == null) {
      Snackbar snackbar =
        Snackbar.make(container, R.string.no_account, Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
        @Override public void onClick(View v) {
          createOrGetAccount();
        }
      });
      snackbar.show();

      runOnUiThread(new Runnable() {
        @Override public void run() {
          StreamVPNUtils.show(findViewById(R.id.disableView), true);
        }
      });
      return;
    }

    runOnUiThread(new Runnable() {
      @Override public void run() {
        StreamVPNUtils.show(findViewById(R.id.disableView), false);

        setting.setBytes(account.bytes);

        byteView.setText(StreamVPNUtils.formatBytes(mStatus.getBytes()));
      }
    });
  }

  /**
   * Handles the guide's close button, the reload button on the load error view, and taps on the
   * central progress button. For the progress button, the action depends on the current VPN state.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.hideGuide:
        StreamVPNUtils.show(view, false);

        // Shrinks guideView's height from its current value to 0 over half a second. The view is
        // hidden once the animated value reaches 0.
        ValueAnimator animator = ValueAnimator.ofInt(guideView.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = guideView.getLayoutParams();
            params.height = value;
            guideView.setLayoutParams(params);

            if (value == 0) {
              StreamVPNUtils.show(guideView, false);
            }
          }
        });
        animator.setDuration(500);
        animator.start();

        // The guide setting is cleared right away, so the block stays hidden on later launches
        // even if the animation is cut short.
        setting.updateGuide(false);
        break;
      case R.id.reloadView:
        showServer();
        break;
      case R.id.progressBar:
        switch (mStatus.getState()) {
          // These are the states updateState draws as connecting or connected; tapping then
          // asks to disconnect.
          case VPNStatus.LEVEL_CONNECTING:
          case VPNStatus.LEVEL_CONNECTED:
          case VPNStatus.LEVEL_VPNPAUSED:
            StreamVPNDialog dialog = new StreamVPNDialog(this, StreamVPNDialog.WARNING_TYPE);
            dialog.setTitleText(R.string.are_you_sure);
            dialog.setContentText(R.string.disconnect_message);
            dialog.setConfirmText(android.R.string.ok);
            dialog.setCancelText(android.R.string.no);
            dialog.setConfirmListener(new StreamVPNDialog.OnClickListener() {
              @Override public void onClick(StreamVPNDialog dialog) {
                // Clearing mChange means that a later connect shows the connecting text rather
                // than the text for changing servers.
                mChange = false;
                // The disconnecting state is set first so the button shows it at once. Any running
                // server fetch is cancelled before disconnect.
                mStatus.updateState(VPNState.STATE_DISCONNECTING);
                if (gettingThread != null) {
                  gettingThread.cancel(true);
                }
                if (!mStatus.isDisconnected()) {
                  disconnect();
                }
              }
            });
            dialog.show();
            break;
          // The state updateState draws as disconnected: connect, unless there is no network.
          case VPNStatus.LEVEL_NONETWORK:
            if (!hasNetwork) {
              Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_LONG).show();
              return;
            } else if (autoStart != null
              && !setting.isAutoStart()) {
              // The auto-start dialog comes before connecting. Confirming turns the setting on and
              // opens the maker's screen, and connects directly instead if that screen cannot
              // start. Cancelling connects and leaves the setting off, so the dialog appears again
              // on the next tap.
              StreamVPNDialog vpnDialog = new StreamVPNDialog(this, StreamVPNDialog.INFO_TYPE);
              vpnDialog.setTitleText(R.string.require_auto_start_permission);
              vpnDialog.setContentText(R.string.require_auto_start_permission_message);
              vpnDialog.setConfirmText(android.R.string.ok);
              vpnDialog.setCancelText(android.R.string.no);
              vpnDialog.setConfirmListener(new StreamVPNDialog.OnClickListener() {
                @Override public void onClick(StreamVPNDialog dialog) {
                  setting.setAutoStart(true);
                  try {
                    startActivity(autoStart);
                  } catch (Exception e) {
                    connectFastServer();
                  }
                }
              });
              vpnDialog.setCancelListener(new StreamVPNDialog.OnClickListener() {
                @Override public void onClick(StreamVPNDialog dialog) {
                  connectFastServer();
                }
              });
              vpnDialog.show();
              return;
            }

            connectFastServer();
            break;
          // This is the state drawn as paused. The service is asked to resume, as a foreground
          // service from Android O on.
          case VPNStatus.LEVEL_USER_PAUSED:
            Intent intent = new Intent(this, StreamVPNService.class);
            intent.setAction(StreamVPNService.RESUME_VPN);
            if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
              startForegroundService(intent);
            } else {
              startService(intent);
            }
            // The connecting look is drawn at once, and the service's later state events through
            // updateState take over from there.
            setConnectingStatus();
            break;
        }
        break;
    }
  }

  public void gotoSetting(View view) {
    Intent intent = new Intent(this, SettingActivity.class);
    startActivity(intent);
  }

  public void showHistory(View view) {
    Intent intent = new Intent(this, HistoryActivity.class);
    startActivity(intent);
  }

  /**
   * Plays the heart beat animation on the tapped view and then tries to show a rewarded ad.
   */
  public void showReward(View view) {
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.heart_beat);
    view.startAnimation(animation);
    showAd();
  }

  /**
   * Uses a ready ad from firstAd, then from secondAd. When neither slot is ready, it falls back to
   * the Unity Ads placement, or shows a snackbar if that is not ready either. In the fallback
   * path, empty slots are refilled so that a later tap may find an ad.
   */
  private void showAd() {
    // A slot counts as unready when it is null or when its a() check is false. The fallback runs
    // only when both slots are unready.
    if ((firstAd == null || !firstAd.a()) && (secondAd == null || !secondAd.a())) {
      if (UnityAdsImplementation.isReady(getString(R.string.unity_rewarded_ads_placement))) {
        UnityAdsImplementation.show(this, getString(R.string.unity_rewarded_ads_placement));
      } else {
        Snackbar.make(container, R.string.no_reward_ad_available, Snackbar.LENGTH_LONG).show();
      }

      if (firstAd == null) {
        firstAd = createAd();
      }

      if (secondAd == null) {
        secondAd = createAd();
      }

      return;
    }

    // rewardedAd holds the ad being shown, so that onRewardedAdClosed can tell which slot to
    // replace.
    rewardedAd = null;

    if (firstAd != null && firstAd.a()) {
      rewardedAd = firstAd;
    } else if (secondAd != null && secondAd.a()) {
      rewardedAd = secondAd;
    }

    if (rewardedAd == null) {
      if (UnityAdsImplementation.isReady(getString(R.string.unity_rewarded_ads_placement))) {
        UnityAdsImplementation.show(this, getString(R.string.unity_rewarded_ads_placement));
      } else {
        Snackbar.make(container, R.string.no_reward_ad_available, Snackbar.LENGTH_LONG).show();
      }

      return;
    }

    c.c.b.a.a.j.c_2 adCallback = new c.c.b.a.a.j.c_2() {

      // After an ad closes, the slot that was shown gets a new ad, and the other slot is refilled
      // if a failed load left it null. Any shown ad that is not firstAd is treated as the second
      // slot.
      @Override public void onRewardedAdClosed() {
        if (rewardedAd == firstAd) {
          firstAd = null;
          firstAd = createAd();

          if (secondAd == null) {
            secondAd = createAd();
          }
        } else {
          secondAd = null;
          secondAd = createAd();

          if (firstAd == null) {
            firstAd = createAd();
          }
        }
      }

      @Override public void onUserEarnedReward(c.c.b.a.a.j.a_2 rewardItem) {
        // DEFAULT_REWARD_BYTE (512 MiB) per finished rewarded ad.
        mBytes.addAndGet(Properties.DEFAULT_REWARD_BYTE);

        // The reward is first added to mBytes and then sent by updateByte. The reward snackbar
        // appears only after the server returns the new balance.
        updateByte(new UpdateListener() {
          @Override public void onDone() {
            Snackbar snackbar =
              Snackbar.make(container, R.string.reward_received, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
              @Override public void onClick(View v) {

              }
            });
            snackbar.show();
          }
        });
      }
    };

    rewardedAd.a.a(this, adCallback);
  }

  /**
   * The popup is built once and then reused. Its width is two thirds of the screen, so a 1080 px
   * wide screen gives 720 px. It opens below the tapped view.
   */
  public void showTodayHint(View view) {
    if (todayWindow == null) {
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.hint_menu_layout, null);

      JustifiedTextView hintView = layout.findViewById(R.id.hintView);
      hintView.setText(getString(R.string.today_history_hint_text));

      int width = 2 * getResources().getDisplayMetrics().widthPixels / 3;
      todayWindow = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
      todayWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shadow));
    }

    todayWindow.showAsDropDown(view);
  }

  /**
   * Works like showTodayHint but shows the remaining data text. It has its own popup, also built
   * once.
   */
  public void showRemainingDataHint(View view) {
    if (remainingWindow == null) {
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.hint_menu_layout, null);

      JustifiedTextView hintView = layout.findViewById(R.id.hintView);
      hintView.setText(getString(R.string.remaining_data_hint_text));

      int width = 2 * getResources().getDisplayMetrics().widthPixels / 3;
      remainingWindow = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
      remainingWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shadow));
    }

    remainingWindow.showAsDropDown(view);
  }

  /**
   * Below Lollipop only an explanatory dialog is shown. The filter screen opens only from Lollipop
   * on.
   */
  public void showFilter(View view) {
    if (Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      StreamVPNDialog dialog = new StreamVPNDialog(this, StreamVPNDialog.INFO_TYPE);
      dialog.setTitleText(R.string.not_support_filter);
      dialog.setContentText(R.string.not_support_filter_hint);
      dialog.setConfirmText(android.R.string.ok);
      dialog.show();
    } else {
      Intent intent = new Intent(this, FilterActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Opens the server list, starting the first load when the list is empty. If a load is already
   * running, showServer ignores the call. importContent calls this with a null view.
   */
  public void showCountry(View view) {
    if (mContents.isEmpty()) {
      showServer();
    }

    slideUp(countryView);
  }

  public void showInformation(View view) {
    if (statusView.getVisibility() == View.VISIBLE) {
      slideDown(statusView);
    } else {
      slideUp(statusView);
    }
  }

  /**
   * StreamVPNUtils.hide(view, false) brings the view back into sight, and the view then slides up
   * from its own height into place over half a second.
   */
  public void slideUp(View view) {
    StreamVPNUtils.hide(view, false);
    TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
    animate.setDuration(500);
    view.startAnimation(animate);
  }

  /**
   * The view stays visible while it slides and is set INVISIBLE only when the animation ends.
   * INVISIBLE keeps the view's height, which the next slideUp uses as its starting offset.
   */
  public void slideDown(final View view) {
    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
    animate.setDuration(500);
    animate.setAnimationListener(new AnimationListenerAdapter() {
      @Override public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
      }
    });
    view.startAnimation(animate);
  }

  public void hideEdit(View view) {
    hideViewAndKeyboard();
  }

  /**
   * Opens a chooser for a server file of any type when read permission is held. Otherwise it
   * requests the permission under REQUEST_READ_EXTERNAL_STORAGE and shows the accept snackbar
   * first when a rationale is advised.
   */
  public void importServer(View view) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

        Snackbar snackbar =
          Snackbar.make(container, R.string.need_read_sdcard_permission, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.accept, new View.OnClickListener() {
          @Override public void onClick(View v) {
            ActivityCompat.requestPermissions(StreamVPNActivity.this,
              new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, Properties.REQUEST_READ_EXTERNAL_STORAGE);
          }
        });
        snackbar.show();
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
          Properties.REQUEST_READ_EXTERNAL_STORAGE);
      }
      // A grant of REQUEST_READ_EXTERNAL_STORAGE re-enters importServer with a null view.
      return;
    }

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent = Intent.createChooser(intent, getString(R.string.open_dialog_title));
    // The chosen file comes back in onActivityResult with RESULT_IMPORT_SERVER.
    startActivityForResult(intent, Properties.RESULT_IMPORT_SERVER);
  }

  /**
   * Reads the file on a new thread. The file must contain "remote ", then a host made of letters,
   * digits, dots or hyphens, then a space. The first match becomes the server address: "remote
   * a-1.b 443" gives a-1.b. The whole file text becomes the server's client config, so connectAt
   * uses it without a fetch.
   */
  private void importContent(final Uri uri) {
    new Thread() {
      @Override public void run() {
        try {
          InputStream inputStream = getContentResolver().openInputStream(uri);
          String content = StreamVPNUtils.streamToString(inputStream);
          Pattern pattern = Pattern.compile("remote ([a-zA-Z\\d\\.\\-]*) ");
          Matcher matcher = pattern.matcher(content);
          if (!matcher.find()) {
            Snackbar.make(container, R.string.invalid_import, Snackbar.LENGTH_LONG).show();
            return;
          }

          final String address = matcher.group(1);

          final Server server = new Server();
          // The id is the negated current time in milliseconds, so each import gets its own
          // negative id unless two imports land in the same millisecond.
          server.id = -System.currentTimeMillis();
          server.client = content;
          server.address = address;
          server.percent = 100;
          server.country = getString(R.string.imported_server_name);

          // The server is stored in settings before the list is touched. Every later page-1 load
          // puts the stored servers in front of the downloaded ones.
          setting.addServer(server);

          runOnUiThread(new Runnable() {
            @Override public void run() {
              Snackbar.make(container, R.string.import_server_successful, Snackbar.LENGTH_LONG)
                .show();

              // With an empty list the new server arrives with the first page, so only the list is
              // opened here.
              if (mContents.isEmpty()) {
                showCountry(null);
                return;
              }

              // The new row goes right below the import hint row when the hint is on, because
              // updateResult places the hint at index 0. Otherwise the row goes to the top.
              int position = setting.isImportHint() ? 1 : 0;
              mContents.add(position, server);
              mAdapter.notifyItemInserted(position);
              listView.scrollToPosition(position);

              if (countryView.getVisibility() == View.INVISIBLE) {
                slideUp(countryView);
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          Snackbar.make(container, R.string.cannot_import_file, Snackbar.LENGTH_LONG).show();
        }
      }
    }.start();
  }

  /**
   * An intent delivered to the running activity is handled like the launch intent, so a file
   * opened later is imported too.
   */
  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    handle(intent);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case Properties.REQUEST_IMPORT_SERVER:
        // This imports the uri kept by handle; REQUEST_READ_EXTERNAL_STORAGE reopens the chooser.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (mUri != null) {
            importContent(mUri);
          }
        } else {
          Snackbar.make(container, R.string.no_read_file_permission, Snackbar.LENGTH_LONG).show();
        }
        break;
      case Properties.REQUEST_READ_EXTERNAL_STORAGE:
        // A grant reruns importServer, which now finds the permission and opens the chooser. A
        // denial only shows the snackbar.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          importServer(null);
        } else {
          Snackbar.make(container, R.string.no_read_file_permission, Snackbar.LENGTH_LONG).show();
        }
        break;
    }
  }

  /**
   * Resets the button to its idle look and stops the spinner. It also clears the active mark on
   * mServer's row when that server is in the list.
   */
  private void setDisconnectedStatus() {
    progressBar.setInnerColor(ContextCompat.getColor(this, R.color.disconnected_color));
    progressBar.setShadow(true);
    progressBar.setPercent(0);
    status.setText(getString(R.string.go_text));

    progressBar.stopAnimateIndeterminate();

    StreamVPNUtils.show(statusButton, false);

    // indexOf finds the row through Server equality, the same test that connectOrChange uses.
    int index = mContents.indexOf(mServer);
    if (index >= 0) {
      Server element = (Server) mContents.get(index);

      element.active = false;
      mAdapter.notifyItemChanged(index);
    }
  }

  /**
   * Fills the status panel from the location and addresses held by mStatus, showing not_available
   * for each value that is null, and reveals the status button.
   */
  private void setConnectedStatus() {
    progressBar.setInnerColor(ContextCompat.getColor(this, R.color.connected_color));
    progressBar.setShadow(false);
    progressBar.setPercent(0);
    status.setText(getString(R.string.state_connected));

    serverLocation.setText(
      mStatus.country == null ? getString(R.string.not_available) : mStatus.country);

    publicAddress.setText(
      mStatus.publicAddress == null ? getString(R.string.not_available) : mStatus.publicAddress);

    privateAddress.setText(
      mStatus.privateAddress == null ? getString(R.string.not_available) : mStatus.privateAddress);

    gatewayAddress.setText(
      mStatus.gatewayAddress == null ? getString(R.string.not_available) : mStatus.gatewayAddress);

    primaryDNS.setText(
      mStatus.primaryDNS == null ? getString(R.string.not_available) : mStatus.primaryDNS);

    secondDNS.setText(
      mStatus.secondDNS == null ? getString(R.string.not_available) : mStatus.secondDNS);

    StreamVPNUtils.show(statusButton, true);
  }

  /**
   * Used for connecting, resuming and changing servers. mChange selects the changing text over the
   * connecting text. The status button is hidden until the connected state returns.
   */
  private void setConnectingStatus() {
    progressBar.setInnerColor(ContextCompat.getColor(this, R.color.connecting_color));
    progressBar.setShadow(false);
    progressBar.setPercent(20);

    status.setText(mChange ? getString(R.string.state_changing)
      : getString(R.string.state_connecting));

    progressBar.animateIndeterminate();

    StreamVPNUtils.show(statusButton, false);
  }

  /**
   * Draws the paused look with a shadow, like the disconnected state, and hides the status button.
   */
  private void setPauseStatus() {
    progressBar.setInnerColor(ContextCompat.getColor(this, R.color.paused_color));
    progressBar.setShadow(true);
    progressBar.setPercent(0);
    status.setText(getString(R.string.paused_status));

    StreamVPNUtils.show(statusButton, false);
  }

  /**
   * Uses the same colour and spinner as connecting, with the disconnecting text. The status button
   * is left as it is.
   */
  private void setDisconnectingStatus() {
    progressBar.setInnerColor(ContextCompat.getColor(this, R.color.connecting_color));
    progressBar.setShadow(false);
    progressBar.setPercent(20);
    status.setText(getString(R.string.disconnecting_status));

    progressBar.animateIndeterminate();
  }

  /**
   * Sends the purchase order to the server on a new thread and reads back the stored order.
   * Nothing is credited when the reply has no account or is still pending. Any exception,
   * including a failed parse, offers a retry that resends the same order.
   */
  final void createOrder(final Order order) {
    new Thread() {
      @Override public void run() {
        try {
          Order result = StreamVPNUtils.getObject(
            StreamVPNAPI.getInstance().createOrder(StreamVPNUtils.toJson(order)), Order.class);

          if (StreamVPNUtils.isNull(result.account)) {
            return;
          }

          if (result.pending) {
            return;
          }

          // The order is acknowledged even when addBytes reports no change. Only the free data
          // view and the counter depend on that result.
          boolean modified = setting.addBytes(result.value);

          if (modified) {
            runOnUiThread(new Runnable() {
              @Override public void run() {
                findViewById(R.id.freeView).setVisibility(View.GONE);
                byteView.setText(StreamVPNUtils.formatBytes(mStatus.getBytes()));
              }
            });
          }

          acknowledge(order);
        } catch (Exception e) {
          Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              createOrder(order);
            }
          });
          snackbar.show();
        }
      }
    }.start();
  }

  /**
   * Tells the server that the order was handled. A failure changes nothing else and offers a retry
   * with the same order.
   */
  final void acknowledge(final Order order) {
    new Thread() {
      @Override public void run() {
        try {
          StreamVPNAPI.getInstance().acknowledge(StreamVPNUtils.toJson(order));
        } catch (Exception e) {
          Snackbar snackbar =
              Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              acknowledge(order);
            }
          });
          snackbar.show();
        }
      }
    }.start();
  }

  public void hideStatusView(View view) {
    slideDown(statusView);
  }

  /**
   * VPN state callback. Each branch posts its drawing with runOnUiThread, so the thread the caller
   * runs on does not matter. It returns early before initView has built the button, and states
   * that are not listed leave the screen as it is.
   */
  @Override public void updateState(int state) {
    if (progressBar == null) return;

    switch (state) {
      case VPNState.STATE_DISCONNECTING:
        runOnUiThread(new Runnable() {
          @Override public void run() {
            setDisconnectingStatus();
          }
        });
        break;
      case VPNStatus.LEVEL_CONNECTING:
      // A paused VPN is drawn as connecting, not as the paused look that the user pause state
      // gets.
      case VPNStatus.LEVEL_VPNPAUSED:
        runOnUiThread(new Runnable() {
          @Override public void run() {
            setConnectingStatus();
          }
        });
        break;
      case VPNStatus.LEVEL_NONETWORK:
        runOnUiThread(new Runnable() {
          @Override public void run() {
            setDisconnectedStatus();
          }
        });
        break;
      case VPNStatus.LEVEL_USER_PAUSED:
        runOnUiThread(new Runnable() {
          @Override public void run() {
            setPauseStatus();
          }
        });
        break;
      case VPNStatus.LEVEL_CONNECTED:
        // mChange is cleared as soon as the connection is up, so the next connecting text starts
        // out as plain connecting.
        mChange = false;
        runOnUiThread(new Runnable() {
          @Override public void run() {
            setConnectedStatus();
          }
        });
        break;
      case VPNState.STATE_OPEN_TUN_ERROR:
        runOnUiThread(new Runnable() {
          @Override public void run() {
            // A failure to open the tunnel falls back to the disconnected look and shows a modal
            // error dialog.
            setDisconnectedStatus();

            new StreamVPNDialog(StreamVPNActivity.this, StreamVPNDialog.ERROR_TYPE).setTitleText(
              R.string.cannot_open_tun)
              .setContentText(R.string.cannot_open_tun_hint)
              .setModal(true)
              .show();
          }
        });
        break;
    }
  }

  /**
   * Traffic counter callback. It warns while the stored balance is 0 and the VPN is connected,
   * then shows today's totals and the remaining bytes from the counter on the UI thread.
   */
  @Override public void onChange(final NetworkCounter counter) {
    if (setting.getBytes() == 0 && mStatus.isConnected()) {
      Snackbar.make(container, R.string.out_of_transfer_data, Snackbar.LENGTH_LONG).show();
    }

    runOnUiThread(new Runnable() {
      @Override public void run() {
        todayDownloadView.setText(
          StreamVPNUtils.formatBytes(counter.getTodayDownload()));
        todayUploadView.setText(StreamVPNUtils.formatBytes(counter.getTodayUpload()));

        byteView.setText(StreamVPNUtils.formatBytes(counter.getRemainingBytes()));
      }
    });
  }

  /**
   * Polls the traffic counters every getUpdateTime() milliseconds until mStop is set. Each pass
   * posts the rate labels if they are shown, raises the chart ceiling when a speed exceeds it, and
   * adds both speeds to the chart.
   */
  private void startVisualizer() {
    new Thread() {
      // The speeds are fields of the thread, so the posted runnable reads whatever values are
      // current when it runs.
      public long downloadSpeed;
      public long uploadSpeed;

      @Override public void run() {
        final Runnable runnable = new Runnable() {
          @Override public void run() {
            downloadView.setText(StreamVPNUtils.formatNetworkSpeed(downloadSpeed, setting.isBit()));
            uploadView.setText(StreamVPNUtils.formatNetworkSpeed(uploadSpeed, setting.isBit()));
          }
        };
        long speed;
        while (!mStop) {
          downloadSpeed = mStatus.getCounter().getDownloadSpeed();
          uploadSpeed = mStatus.getCounter().getUploadSpeed();
          if (setting.showTransferRate()) {
            runOnUiThread(runnable);
          }

          speed = Math.max(downloadSpeed, uploadSpeed);
          if (speed > maxValue) {
            // The ceiling is set above the new peak by EXTRA_NETWORK_VALUE. For example, with a
            // ceiling C and a speed of C + 1, the ceiling becomes C + 1 + EXTRA_NETWORK_VALUE, so
            // further speeds up to that value do not resize the chart.
            maxValue = speed + Properties.EXTRA_NETWORK_VALUE;

            chartView.setMaximumValue(maxValue);
          }
          chartView.addBytes(downloadSpeed, uploadSpeed);

          try {
            // An interrupt is only logged, and the loop keeps going until mStop is set.
            Thread.sleep(setting.getUpdateTime());
          } catch (InterruptedException e) {
            System.out.println("interrupt in visualizer thread");
          }
        }
      }
    }.start();
  }

  /**
   * Option listener callback registered in onCreate. It queues at most one prompt: a pending bug
   * report first, then an unseen server message, and otherwise the review check.
   */
  @Override public void onDone() {
    if (setting.hasBug()) {
      post(new Runnable() {
        @Override public void run() {
          reportBug();
        }
      });
    } else if (mOption.hasMessage() && setting.isShowMessage(mOption.getMessageId())) {
      post(new Runnable() {
        @Override public void run() {
          NotificationDialog dialog = new NotificationDialog();
          dialog.setCancelable(false);
          dialog.init(mOption.getMessage(), mOption.getTitle(), mOption.getImage());
          dialog.show(getSupportFragmentManager(), "System Message");
        }
      });
      // The message id is recorded as soon as the dialog is queued, on the calling thread, rather
      // than when the dialog is closed.
      setting.setMessageId(mOption.getMessageId());
    } else {
      post(new Runnable() {
        @Override public void run() {
          requestReview();
        }
      });
    }
  }

  /**
   * Counts calls to this method until NUMBER_OF_OPEN_TO_REVIEW is reached, then asks for a review.
   * Confirming marks the app as reviewed and opens the market page, with a snackbar if no activity
   * can open it. Cancelling resets the count, so the question comes back after that many more
   * calls. Once the app is reviewed, nothing is counted or shown.
   */
  private void requestReview() {
    if (!setting.isReviewed() && setting.getNumberOfOpen() >= Properties.NUMBER_OF_OPEN_TO_REVIEW) {
      new StreamVPNDialog(this, StreamVPNDialog.REVIEW_TYPE).setTitleText(R.string.review_title)
        .setContentText(R.string.review_content)
        .setConfirmText(android.R.string.ok)
        .setCancelText(android.R.string.cancel)
        .setConfirmListener(new StreamVPNDialog.OnClickListener() {
          @Override public void onClick(StreamVPNDialog dialog) {
            setting.setReviewed();

            Intent intent =
              new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market_url)));
            try {
              startActivity(intent);
            } catch (Exception e) {
              Snackbar.make(container, R.string.market_not_found, Snackbar.LENGTH_LONG).show();
            }
          }
        })
        .setCancelListener(new StreamVPNDialog.OnClickListener() {
          @Override public void onClick(StreamVPNDialog dialog) {
            setting.resetNumberOfOpen();
          }
        })
        .show();
    } else if (!setting.isReviewed()) {
      setting.increaseNumberOfOpen();
    }
  }

  /**
   * Confirming sends the report. Cancelling clears the bug flag so that onDone stops asking.
   */
  private void reportBug() {
    new StreamVPNDialog(this, StreamVPNDialog.BUG_TYPE).setTitleText(R.string.report_bug_title)
      .setContentText(R.string.report_bug_content)
      .setConfirmText(android.R.string.ok)
      .setCancelText(android.R.string.cancel)

      .setConfirmListener(new StreamVPNDialog.OnClickListener() {
        @Override public void onClick(StreamVPNDialog dialog) {
          sendBug();
        }
      })
      .setCancelListener(new StreamVPNDialog.OnClickListener() {
        @Override public void onClick(StreamVPNDialog dialog) {
          setting.setHasBug(false);
        }
      })
      .show();
  }

  /**
   * The bug flag is cleared only after the report has been sent. On failure a retry snackbar
   * appears, and tapping its body dismisses it.
   */
  private void sendBug() {
    new Thread() {
      @Override public void run() {
        try {
          StreamVPNAPI.getInstance().reportBug(StreamVPNActivity.this);
        } catch (Exception e) {
          final Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              sendBug();
            }
          });
          snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              snackbar.dismiss();
            }
          });
          snackbar.show();
          return;
        }

        setting.setHasBug(false);

        Snackbar.make(container, R.string.report_bug_success, Snackbar.LENGTH_LONG).show();
      }
    }.start();
  }

  /**
   * Only a COMPLETED finish earns the reward, so skipped or failed plays add nothing. The reward
   * then follows the same mBytes and updateByte path as the other ad source.
   */
  public void onUnityAdsFinish(String placement, UnityAds.FinishState state) {
    System.out.println("Unity ad finish " + placement);

    if (state == UnityAds.FinishState.COMPLETED) {
      mBytes.addAndGet(Properties.DEFAULT_REWARD_BYTE);

      updateByte(new UpdateListener() {
        @Override public void onDone() {
          Snackbar snackbar =
            Snackbar.make(container, R.string.reward_received, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
          });
          snackbar.show();
        }
      });
    }
  }

  public void onUnityAdsReady(String placementId) {
    System.out.println("Unity ad ready " + placementId);
  }

  public void onUnityAdsStart(String placementId) {
    System.out.println("Unity ad start " + placementId);
  }

  public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
    System.out.println("Unity ad error " + message);
  }

  /**
   * Sends all pending reward bytes in one request. mBytes is swapped to 0 before the thread
   * starts, so rewards earned in the meantime wait for the next call. For example, two rewards
   * earned before the call go out together, and if the request fails both amounts are added back
   * onto whatever arrived since.
   */
  private void updateByte(final UpdateListener listener) {
    final long bytes = mBytes.getAndSet(0);

    new Thread() {
      @Override public void run() {
        try {
          String value = StreamVPNAPI.getInstance().getBytes(setting.getAccountId(), bytes);
          if (StreamVPNUtils.isZero(value)) return;

          // The reply is the new balance. Long.parseLong throws on a reply that is not a number,
          // and that takes the failure path, which restores the bytes.
          final long result = Long.parseLong(value);
          setting.setBytes(result);

          runOnUiThread(new Runnable() {
            @Override public void run() {
              byteView.setText(StreamVPNUtils.formatBytes(mStatus.getBytes()));
              if (listener != null) {
                listener.onDone();
              }
            }
          });
        } catch (Exception e) {
          // The retry sends only what mBytes holds at that moment, which includes the amount just
          // restored.
          mBytes.addAndGet(bytes);

          Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              updateByte(listener);
            }
          });
          snackbar.show();
        }
      }
    }.start();
  }

  /**
   * Each buy button passes the details that queryProduct stored for its product. These stay null
   * until that query has returned.
   */
  public void buyOne(View view) {
    buy(oneDetails);
  }

  public void buyTwo(View view) {
    buy(twoDetails);
  }

  public void buyThree(View view) {
    buy(threeDetails);
  }

  /**
   * Checks, in order, for a ready client (otherwise it reconnects through createBilling), for
   * known details, and for no pending purchase of that product. It then builds the flow parameters
   * for this one product and starts the purchase inline.
   */
  private void buy(j details) {
    if (!billingClient.a()) {
      Snackbar.make(container, R.string.cannot_create_billing_connection, Snackbar.LENGTH_LONG).show();
      createBilling();
      return;
    }

    if (details == null) {
      Snackbar.make(container, R.string.no_detail_info, Snackbar.LENGTH_LONG).show();
      return;
    }

    if (pending.contains(details.a())) {
      Snackbar.make(container, R.string.last_payment_pending, Snackbar.LENGTH_LONG).show();
      return;
    }

    // build the flow parameters for the chosen product
    ArrayList<j> skuDetailsList = new ArrayList<j>();
    // The list holds only the chosen details, so the type and package comparisons below run only
    // for lists with more than one item.
    skuDetailsList.add(details);
    if (skuDetailsList.isEmpty()) {
      throw new IllegalArgumentException("SkuDetails must be provided.");
    }
    for (int index = 0; index < skuDetailsList.size(); index++) {
      if (skuDetailsList.get(index) == null) {
        throw new IllegalArgumentException("SKU cannot be null.");
      }
    }
    if (skuDetailsList.size() > 1) {
      j first = skuDetailsList.get(0);
      String firstType = first.b();
      for (int index = 0; index < skuDetailsList.size(); index++) {
        j item = skuDetailsList.get(index);
        if (!firstType.equals("play_pass_subs") && !item.b().equals("play_pass_subs")
          && !firstType.equals(item.b())) {
          throw new IllegalArgumentException("SKUs should have the same type.");
        }
      }
      String firstPackage = first.c();
      for (int index = 0; index < skuDetailsList.size(); index++) {
        j item = skuDetailsList.get(index);
        if (!firstType.equals("play_pass_subs") && !item.b().equals("play_pass_subs")
          && !firstPackage.equals(item.c())) {
          throw new IllegalArgumentException("All SKUs must have the same package name.");
        }
      }
    }

    d flowParams = new d();
    flowParams.a = !skuDetailsList.get(0).c().isEmpty();
    flowParams.b = null;
    flowParams.e = null;
    flowParams.c = null;
    flowParams.d = null;
    flowParams.f = 0;
    flowParams.g = skuDetailsList;
    flowParams.h = false;

    // launch the purchase screen of the Play Store
    c.a.a.a.b_2 client = (c.a.a.a.b_2) billingClient;
    // Each refusal below reports a fixed result through client.a and returns without starting a
    // purchase.
    if (!client.a()) {
      client.a(t.j);
      return;
    }

    ArrayList<j> flowSkus = flowParams.b();
    j firstSku = flowSkus.get(0);
    String skuType = firstSku.b();
    if (skuType.equals("subs") && !client.h) {
      c.c.b.a.e.e.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
      client.a(t.l);
      return;
    }

    String oldSku = flowParams.c;
    if (oldSku != null && !client.i) {
      c.c.b.a.e.e.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
      client.a(t.m);
      return;
    }

    if ((flowParams.h || flowParams.b != null || flowParams.e != null || flowParams.f != 0 || flowParams.a)
      && !client.k) {
      c.c.b.a.e.e.a_2.b("BillingClient", "Current client doesn't support extra params for buy intent.");
      client.a(t.f);
      return;
    }

    if (flowSkus.size() > 1 && !client.p) {
      c.c.b.a.e.e.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
      client.a(t.n);
      return;
    }

    // Joins the items with a comma and a space for the log, so two items print as "x, y" and a
    // single item prints alone.
    String skuNames = "";
    for (int index = 0; index < flowSkus.size(); index++) {
      skuNames = skuNames + String.valueOf(flowSkus.get(index));
      if (index < flowSkus.size() - 1) {
        skuNames = skuNames + ", ";
      }
    }
    c.c.b.a.e.e.a_2.a("BillingClient",
      "Constructing buy intent for " + skuNames + ", item type: " + skuType);

    Future future;
    // With client.k set, the request carries a bundle of extras built from the items. Otherwise
    // one of two simpler requests is used, chosen by whether an old product id is set.
    if (client.k) {
      Bundle bundle = c.c.b.a.e.e.a_2.a(flowParams, client.l, client.q, client.b);
      ArrayList<String> detailsTokens = new ArrayList<String>();
      ArrayList<String> offerIdTokens = new ArrayList<String>();
      ArrayList<String> offerIds = new ArrayList<String>();
      ArrayList<Integer> offerTypes = new ArrayList<Integer>();
      boolean hasOfferIdToken = false;
      boolean hasOfferId = false;
      boolean hasOfferType = false;
      for (int index = 0; index < flowSkus.size(); index++) {
        j item = flowSkus.get(index);
        if (!item.d().isEmpty()) {
          detailsTokens.add(item.d());
        }

        // A malformed JSON string in the item leaves the offer id token empty instead of failing
        // the purchase. The three offer lists get one entry per item, empty or 0 when a value is
        // absent, so their positions match the items. detailsTokens keeps only non-empty tokens.
        String offerIdToken = "";
        try {
          offerIdToken = new JSONObject(item.a).optString("offer_id_token");
        } catch (JSONException ignored) {
        }
        String offerId = item.b.optString("offer_id");
        int offerType = item.b.optInt("offer_type");

        offerIdTokens.add(offerIdToken);
        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
        offerIds.add(offerId);
        hasOfferId |= !TextUtils.isEmpty(offerId);
        offerTypes.add(Integer.valueOf(offerType));
        hasOfferType |= offerType != 0;
      }

      if (!detailsTokens.isEmpty()) {
        bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
      }
      // Offer id tokens need client.n. Without it the purchase is refused with a fixed result
      // before anything is sent.
      if (hasOfferIdToken) {
        if (!client.n) {
          client.a(t.g);
          return;
        }
        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
      }
      if (hasOfferId) {
        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
      }
      if (hasOfferType) {
        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
      }

      boolean hasSkuPackage;
      if (!TextUtils.isEmpty(firstSku.c())) {
        bundle.putString("skuPackageName", firstSku.c());
        hasSkuPackage = true;
      } else {
        hasSkuPackage = false;
      }

      if (!TextUtils.isEmpty(null)) {
        bundle.putString("accountName", null);
      }

      if (flowSkus.size() > 1) {
        ArrayList<String> additionalSkus = new ArrayList<String>(flowSkus.size() - 1);
        ArrayList<String> additionalSkuTypes = new ArrayList<String>(flowSkus.size() - 1);
        for (int index = 1; index < flowSkus.size(); index++) {
          additionalSkus.add(flowSkus.get(index).a());
          additionalSkuTypes.add(flowSkus.get(index).b());
        }
        bundle.putStringArrayList("additionalSkus", additionalSkus);
        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
      }

      // A PROXY_PACKAGE extra on this activity's launch intent is passed along with that package's
      // version name, or with "package not found" when the package is not installed.
      if (!TextUtils.isEmpty(getIntent().getStringExtra("PROXY_PACKAGE"))) {
        String proxyPackage = getIntent().getStringExtra("PROXY_PACKAGE");
        bundle.putString("proxyPackage", proxyPackage);
        try {
          bundle.putString("proxyPackageVersion",
            client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
          bundle.putString("proxyPackageVersion", "package not found");
        }
      }

      // The first condition that holds picks the request version: client.o together with a package
      // name, then client.l, then flowParams.a().
      int apiVersion = client.o && hasSkuPackage ? 15 : client.l ? 9 : flowParams.a() ? 7 : 6;
      future = client.a(new G(client, apiVersion, firstSku, skuType, flowParams, bundle), 5000L, null);
    } else {
      future = oldSku != null ? client.a(new H(client, flowParams, firstSku), 5000L, null)
        : client.a(new l(client, firstSku, skuType), 5000L, null);
    }

    try {
      // This waits up to 5 seconds for the response bundle on the thread of the button tap. A
      // timeout or cancellation is handled separately from other failures below.
      Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
      int responseCode = c.c.b.a.e.e.a_2.a(response, "BillingClient");
      c.c.b.a.e.e.a_2.b(response, "BillingClient");
      // A nonzero code goes to the purchase listener held by the client's broadcast manager, with
      // a null list, and the purchase screen is not opened.
      if (responseCode != 0) {
        c.c.b.a.e.e.a_2.b("BillingClient", "Unable to buy item, Error response code: " + responseCode);
        e billingResult = new e();
        billingResult.a = responseCode;
        w.a(client.d.b).onPurchasesUpdated(billingResult, null);
        return;
      }

      // On success the returned pending intent is passed under BUY_INTENT to the billing library's
      // ProxyBillingActivity.
      Intent intent = new Intent(this, ProxyBillingActivity.class);
      intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
      startActivity(intent);
    } catch (TimeoutException | CancellationException ex) {
      c.c.b.a.e.e.a_2.b("BillingClient",
        "Time out while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
      client.a(t.k);
    } catch (Exception ex) {
      c.c.b.a.e.e.a_2.b("BillingClient",
        "Exception while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
      client.a(t.j);
    }
  }

  @Override public void onPurchasesUpdated(e result, List<h> list) {
  }

  /**
   * Each purchase from a successful query goes through handlePurchase. Otherwise a snackbar
   * reports that the request could not be sent.
   */
  public void updatedPurchase(e result, List<h> list) {
    if (result.a == 0 && list != null) {
      for (h purchase : list) {
        handlePurchase(purchase);
      }
    } else {
      Snackbar.make(container, R.string.cannot_send_buying_request, Snackbar.LENGTH_LONG).show();
    }
  }

  private void handlePurchase(h purchase) {
    // purchase state 4 means pending, anything else purchased
    int state = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
    // A missing purchaseState defaults to 1, which is not 4, so the purchase counts as purchased
    // rather than pending.
    if (state == 1) {
      // A missing acknowledged field counts as acknowledged, so such a purchase is only consumed
      // and is not sent as an order.
      boolean acknowledged = purchase.c.optBoolean("acknowledged", true);
      if (acknowledged) {
        System.out.println(purchase.b() + " is acknowledged");
        String purchaseToken = purchase.a();
        if (purchaseToken == null) {
          throw new IllegalArgumentException("Purchase token must be set");
        }

        // The purchase token is placed in the consume parameters, and the response is only logged.
        f consumeParams = new f();
        consumeParams.a = purchaseToken;
        billingClient.a(consumeParams, new g() {
          @Override
          public void onConsumeResponse(e result, String token) {
            System.out.println("acknowledge purchase code " + result.a);
          }
        });
      } else {
        // The server order credits the bytes; OrderPurchaseThread then consumes the purchase and
        // acknowledges it. The retry snackbar resends the same order.
        Order order = new Order();
        order.orderId = purchase.c.optString("orderId");
        order.account = setting.getAccountId();
        order.token = purchase.a();
        order.sku = purchase.b();

        new OrderPurchaseThread(this, order).start();
      }
    } else if (state == 2) {
      Snackbar.make(container, R.string.buy_product_pending, Snackbar.LENGTH_LONG).show();
      String sku = purchase.b();
      // Nothing in this activity removes an id from pending, so the product's button stays pending
      // and buy refuses it for the activity's lifetime.
      pending.add(sku);

      if ("buy_transfer_data_10gb".equals(sku)) {
        buyOne.setText(R.string.buy_pending_text);
      }

      if ("buy_transfer_data_50gb".equals(sku)) {
        buyTwo.setText(R.string.buy_pending_text);
      }

      if ("buy_transfer_data_100gb".equals(sku)) {
        buyThree.setText(R.string.buy_pending_text);
      }
    }
  }

  /**
   * Undoes register using the same version check, removes the VPN listeners, ends the visualizer
   * loop through mStop, and drops the Unity Ads listener before the superclass is destroyed.
   */
  @Override public void onDestroy() {
    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      mConnectivityManager.unregisterNetworkCallback(networkCallback);
    } else {
      unregisterReceiver(networkListener);
    }

    mStatus.removeNetworkCountListener(this);
    mStatus.removeStateListener(this);

    mStop = true;

    AdsProperties.removeListener(this);

    super.onDestroy();
  }

  /**
   * Reports the delete and edit items as handled without acting on them. The row menu's callback
   * in onViewClicked does the work.
   */
  public boolean onMenuItemClick(MenuItem item) {
    int itemId = item.getItemId();
    return itemId == R.id.deleteServer || itemId == R.id.editServer;
  }

  /**
   * Adapter callback for a row or one of its child views, which are told apart by view id. Any
   * view id that is not listed falls through to connecting to the server at that row.
   */
  public void onViewClicked(final View view, final int position) {
    // NO_POSITION is not a row and is ignored.
    if (position == RecyclerView.NO_POSITION) return;

    switch (view.getId()) {
      case R.id.moreView:
        // The row menu is shown through MenuPopupHelper anchored at the tapped view, with its
        // icons forced visible.
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.server_item_menu, menuBuilder);
        MenuPopupHelper optionsMenu =
          new MenuPopupHelper(this, menuBuilder, view, false, android.R.attr.popupMenuStyle, 0);
        optionsMenu.setForceShowIcon(true);

        menuBuilder.setCallback(new MenuBuilder.Callback() {
          @Override public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            switch (item.getItemId()) {
              case R.id.editServer:
                // The position captured when the menu opened marks the row to rename, and the edit
                // panel opens with its text.
                mPosition = position;
                showViewAndKeyboard();
                return true;
              case R.id.deleteServer:
                StreamVPNDialog dialog = new StreamVPNDialog(StreamVPNActivity.this, StreamVPNDialog.WARNING_TYPE);
                dialog.setTitleText(R.string.are_you_sure);
                dialog.setContentText(R.string.delete_server_message);
                dialog.setConfirmText(android.R.string.ok);
                dialog.setCancelText(android.R.string.no);
                dialog.setConfirmListener(new StreamVPNDialog.OnClickListener() {
                  @Override public void onClick(StreamVPNDialog dialog) {
                    // The server is removed from the stored servers as well as from the list, so a
                    // later page-1 load no longer brings it back.
                    Server server = (Server) mContents.get(position);
                    setting.removeServer(server);
                    mContents.remove(position);
                    mAdapter.notifyItemRemoved(position);
                  }
                });
                dialog.show();
                return true;
            }
            return false;
          }

          @Override public void onMenuModeChange(MenuBuilder menu) {
          }
        });

        if (!optionsMenu.tryShow()) {
          throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
        break;
      case R.id.importView:
        Intent intent =
          new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sample_server_url)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        break;
      case R.id.closeImport:
        // Closing the hint turns it off for later loads and drops row 0, which updateResult
        // reserves for the hint while the hint is on.
        setting.setImportHint(false);

        mContents.remove(0);
        mAdapter.notifyItemRemoved(0);
        break;
      default:
        // mChange records whether a VPN is currently up. If it is not, the tap connects at once.
        // If it is, the tap asks before switching, and a tap on the server already in use (same
        // id) only shows same_server.
        mChange = !mStatus.isDisconnected();

        final Server server = (Server) mContents.get(position);
        if (mServer != null && mChange && server.id == mServer.id) {
          Snackbar.make(container, R.string.same_server, Snackbar.LENGTH_LONG).show();
        } else if (!mChange) {
          connectAt(position);
        } else {
          StreamVPNDialog dialog = new StreamVPNDialog(this, StreamVPNDialog.INFO_TYPE);
          dialog.setTitleText(R.string.are_you_sure);
          dialog.setContentText(R.string.change_server_message);
          dialog.setConfirmText(android.R.string.ok);
          dialog.setCancelText(android.R.string.no);
          dialog.setConfirmListener(new StreamVPNDialog.OnClickListener() {
            @Override public void onClick(StreamVPNDialog dialog) {
              connectAt(position);
            }
          });
          dialog.show();
        }
        break;
    }
  }

  /**
   * Writes the edited text to the row's Server object, redraws the row, calls setting.saveServer,
   * and then closes the panel.
   */
  public void processEdit(View view) {
    if (mPosition == -1) return;

    Server server = (Server) mContents.get(mPosition);
    server.country = contentText.getText().toString();

    mAdapter.notifyItemChanged(mPosition);

    setting.saveServer();

    hideViewAndKeyboard();
  }

  /**
   * A server whose config is already loaded connects at once. Otherwise its config is fetched
   * first. onBackPressed then closes the topmost panel.
   */
  private void connectAt(int position) {
    Server server = (Server) mContents.get(position);
    if (server.client != null) {
      connectOrChange(server);
    } else {
      getClient(server);
    }

    onBackPressed();
  }

  /**
   * Connects to the fast server. If a fetch is still running, a helper thread waits for it and
   * then reruns this method on the UI thread. For example, after a tap during the start-up
   * prefetch, the rerun finds the field cleared and mServer set, and it connects. Otherwise it
   * connects at once when mServer has a config, or starts a new fetch that connects to the result.
   */
  private void connectFastServer() {
    if (gettingThread != null && !gettingThread.isCancelled()) {
      new Thread() {
        @Override public void run() {
          try {
            // join ends early on an interrupt. The rerun checks gettingThread again either way.
            gettingThread.join();
          } catch (Exception e) {
          }
          post(new Runnable() {
            @Override public void run() {
              connectFastServer();
            }
          });
        }
      }.start();
      setConnectingStatus();
      return;
    }

    setConnectingStatus();

    if (mServer != null && mServer.client != null) {
      connectOrChange(mServer);
    } else {
      Snackbar.make(container, R.string.getting_fast_server, Snackbar.LENGTH_LONG).show();

      gettingThread = new CancelableThread() {
        @Override public void run() {
          try {
            String config = StreamVPNAPI.getInstance().getFastServer();
            // A fetch cancelled in the meantime is dropped without connecting, and leaves the
            // field to the fetch that replaced it.
            if (isCancelled()) {
              if (gettingThread == this) gettingThread = null;
              return;
            }

            // The fetched server is not yet mServer. connectOrChange on the UI thread makes it
            // current.
            final Server server = StreamVPNUtils.getObject(config, Server.class);
            post(new Runnable() {
              @Override public void run() {
                connectOrChange(server);
              }
            });
          } catch (Exception e) {
            // A failed fetch returns the button to its idle look and offers a retry that reruns
            // the whole method.
            post(new Runnable() {
              @Override public void run() {
                setDisconnectedStatus();
              }
            });

            Snackbar snackbar =
              Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
              @Override public void onClick(View v) {
                connectFastServer();
              }
            });
            snackbar.show();

            System.out.println("there is an error during getting a fast server");
          }
          if (gettingThread == this) gettingThread = null;
        }
      };
      gettingThread.start();
    }
  }

  /**
   * Makes the server current and then connects or switches. When it differs from mServer, the
   * active mark moves from the old row to the new row, for each one that is in the list. A
   * disconnected VPN then goes through requestPermissionOrConnect, and a running one goes through
   * changeServer.
   */
  private void connectOrChange(final Server server) {
    if (!server.equals(mServer)) {
      if (mServer != null) {
        int index = mContents.indexOf(mServer);
        if (index >= 0) {
          Server element = (Server) mContents.get(index);

          element.active = false;
          mAdapter.notifyItemChanged(index);
        }
      }

      int index = mContents.indexOf(server);
      if (index >= 0) {
        Server element = (Server) mContents.get(index);

        element.active = true;
        mAdapter.notifyItemChanged(index);
      }

      mServer = server;
    }

    if (mStatus.isDisconnected()) {
      requestPermissionOrConnect();
    } else {
      changeServer();
    }
  }

  /**
   * Fetches a server's config by id, first cancelling any earlier fetch so that only the newest
   * one reaches connectOrChange. The config is stored on the Server object itself, so the next
   * connectAt on that row skips the fetch.
   */
  public void getClient(final Server server) {
    if (gettingThread != null) gettingThread.cancel(true);

    setConnectingStatus();

    gettingThread = new CancelableThread() {
      @Override public void run() {
        try {
          String config = StreamVPNAPI.getInstance().getServer(server.id);
          // A cancelled fetch leaves the field to the fetch that replaced it.
          if (isCancelled()) {
            if (gettingThread == this) gettingThread = null;
            return;
          }

          server.client = config;

          post(new Runnable() {
            @Override public void run() {
              connectOrChange(server);
            }
          });
        } catch (Exception e) {
          post(new Runnable() {
            @Override public void run() {
              // A failed fetch while connected disconnects; while disconnected the button goes back
              // from connecting.
              if (StreamVPNActivity.this.mStatus.isConnected()) {
                disconnect();
              } else if (StreamVPNActivity.this.mStatus.isDisconnected()) {
                setDisconnectedStatus();
              }
            }
          });

          Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              getClient(server);
            }
          });
          snackbar.show();
        }
        if (gettingThread == this) gettingThread = null;
      }
    };
    gettingThread.start();
  }

  /**
   * Short name for runOnUiThread, used by the background threads. Called on the UI thread, the
   * runnable runs at once.
   */
  private void post(Runnable runnable) {
    runOnUiThread(runnable);
  }

  /**
   * Picks the loading indicator. For a first or refreshed page it uses the swipe spinner when
   * refresh is set, and the full loading view otherwise. For a further page it uses the adapter's
   * loading row.
   */
  private void loadingStarted() {
    mAdapter.setEmpty(false);
    StreamVPNUtils.show(loadingErrorView, false);
    if (StreamVPNUtils.isNull(mPage)) {
      if (refresh) {
        refreshList.setRefreshing(true);
      } else {
        StreamVPNUtils.show(loadingView, true);
      }
    } else {
      mAdapter.setLoading(true);
    }
  }

  /**
   * A failed first page shows the error view with its reload button. A failed further page keeps
   * its rows, stops the loading row and offers a retry snackbar.
   */
  private void loadingFailed() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (StreamVPNUtils.isNull(mPage)) {
          loadingErrorView.setVisibility(View.VISIBLE);
        } else {
          Snackbar snackbar =
            Snackbar.make(container, R.string.no_network_connection, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.retry_button, new View.OnClickListener() {
            @Override public void onClick(View v) {
              showServer();
            }
          });
          snackbar.show();
          mAdapter.setLoading(false);
        }
      }
    });
  }

  /**
   * more is read before mPage is overwritten, so it tells whether this response was a further
   * page. For example, loading page 1 with nextPage "2" gives more as false, the list is replaced,
   * and mPage becomes "2" for the next scroll. A null result leaves no next page.
   */
  private void contentLoaded(final Servers servers) {
    final boolean more = !StreamVPNUtils.isNull(mPage);
    runOnUiThread(new Runnable() {
      @Override public void run() {
        updateResult(
          servers == null ? null : servers.servers, more);
      }
    });

    mPage = servers == null ? null : servers.nextPage;
  }

  /**
   * Appending adds the rows after the existing ones and keeps the scroll position. Replacing
   * clears the list, resets the scroll listener's paging state, puts the import hint first when it
   * is enabled and scrolls to the top.
   */
  private void updateResult(List<Server> results, boolean append) {
    if (append) {
      mAdapter.setLoading(false);
      if (results != null) {
        mContents.addAll(results);
      }
      mAdapter.notifyDataSetChanged();
    } else {
      // The hint row is added only when results are not null, so a failed or empty first page
      // leaves an empty list and the empty state.
      mContents.clear();
      mAdapter.notifyDataSetChanged();

      updateListener.resetState();

      if (results != null) {
        if (setting.isImportHint()) {
          mContents.add(0, new Import());
        }

        mContents.addAll(results);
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

  /**
   * Loads one page of servers on a CancelableThread. The loading indicator is posted first, and
   * the result or failure is applied only if the thread was not cancelled. An empty reply counts
   * as loaded with no results, not as a failure.
   */
  private void showServer() {
    if (loadingThread != null) {
      System.out.println("getting server thread is running");
      return;
    }

    loadingThread = new CancelableThread() {
      @Override public void run() {
        try {
          post(new Runnable() {
            @Override public void run() {
              loadingStarted();
            }
          });

          // The page number comes from mPage and is 1 when isZero holds for it. Long.parseLong
          // throws on a token that is not a number, and the catch turns that into loadingFailed.
          long page = 1;
          if (!StreamVPNUtils.isZero(mPage)) {
            page = Long.parseLong(mPage);
          }

          String json = StreamVPNAPI.getInstance().getServers(String.valueOf(page));
          if (!isCancelled()) {
            if (json == null || json.isEmpty()) {
              contentLoaded(null);
            } else {
              Servers result = StreamVPNUtils.getObject(json, Servers.class);

              // Only page 1 puts the stored imported servers in front, so they appear once at the
              // top.
              if (page == 1) {
                result.servers.addAll(0, setting.getServers());
              }

              // While connected, the current server's row in the new page is marked active, found
              // through Server equality.
              if (StreamVPNActivity.this.mStatus.isConnected()) {
                int index = result.servers.indexOf(mServer);
                if (index >= 0) {
                  result.servers.get(index).active = true;
                }
              }

              contentLoaded(result);
            }
          }
        } catch (Exception e) {
          if (!isCancelled()) {
            loadingFailed();
          }
        }

        if (!isCancelled()) {
          loadingThread = null;
        }
      }
    };
    loadingThread.start();
  }

  /**
   * Pull to refresh resets paging, so the next load replaces the list from page 1 and shows the
   * swipe spinner instead of the full loading view.
   */
  @Override public void onRefresh() {
    mPage = null;
    refresh = true;

    showServer();
  }
}
