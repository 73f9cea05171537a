/*
 * Runs a VPN session as an Android foreground service. onStartCommand dispatches intent actions
 * for starting, pausing, resuming, disconnecting, changing server and showing or removing a
 * floating speed overlay. Starting writes the chosen server's options to a config file, opens a
 * Management connection on its own thread and launches the tunnel process on a second thread.
 * Interface settings arrive through the public setters (addDNS, addRoute, setLocalIP, setDomain,
 * setLocalIPv6) and are consumed and cleared by openTun, which builds and establishes the
 * interface. The service listens to the shared VPNStatus instance: state changes rebuild the
 * ongoing notification, and traffic counts update the overlay and raise a one-off low-data
 * warning. stopService either restarts startVPN for a server change or leaves the foreground and
 * stops the service.
 */
package huu.phong.streamvpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.activities.StreamVPNActivity;
import huu.phong.streamvpn.api.StreamVPNAPI;
import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.model.VPNState;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.transformation.SquareTransformation;
import huu.phong.streamvpn.view.FloatingView;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves as its own VPNStatus state and traffic listener, Handler callback and Glide bitmap
 * listener, so every callback works on the same fields below. onStartCommand runs on the thread
 * that delivers intents, while startVPN and the reachability poll run on worker threads.
 */
public class StreamVPNService extends VpnService implements
        VPNStatus.StateListener, Handler.Callback, VPNStatus.NetworkCountListener, RequestListener<Bitmap> {

    /**
     * Shared by the ongoing status notification and startForeground. The low-data warning uses a
     * time-based ID instead, so it never replaces this notification.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * onStartCommand never compares against START_VPN. Any action it does not recognise, this one
     * included, falls through to the start path.
     */
    public static final String START_VPN = "huu.phong.streamvpn.START_VPN";
    public static final String PAUSE_VPN = "huu.phong.streamvpn.PAUSE_VPN";
    public static final String RESUME_VPN = "huu.phong.streamvpn.RESUME_VPN";
    public static final String DISCONNECT_VPN = "huu.phong.streamvpn.DISCONNECT_VPN";
    public static final String CHANGE_SERVER = "huu.phong.streamvpn.CHANGE_SERVER";
    public static final String SHOW_FLOATING_VIEW = "huu.phong.streamvpn.SHOW_FLOATING_VIEW";
    public static final String REMOVE_FLOATING_VIEW = "huu.phong.streamvpn.REMOVE_FLOATING_VIEW";
    /**
     * Pending DNS servers for the next openTun. The first entry becomes VPNStatus.primaryDNS when
     * that is unset, and it is also the one checked by the brand-specific DNS route in openTun.
     * openTun clears the list after use.
     */
    public final Vector<String> mDNSList = new Vector<>();
    /**
     * Pending IPv4 routes, each marked as included (true) or excluded (false). openTun clears it
     * after establishing, and routing strategies 1 and 2 replace its contents.
     */
    public final NetworkSpace mRoutes = new NetworkSpace();
    /**
     * Pending IPv6 routes, filled by addRoutev6 and cleared by openTun.
     */
    public final NetworkSpace mRoutesv6 = new NetworkSpace();
    public int mMTU;
    /**
     * Only the first domain passed to setDomain in each configuration cycle is kept, because
     * openTun resets this to null.
     */
    public String mDomain = null;
    /**
     * Nulled at the start of setLocalIP and set to the netmask string at its end. addRoute treats
     * any route whose gateway equals this string as included.
     */
    public String mRemoteGW;
    /**
     * Local IPv4 address and prefix length. addRoute needs it to be set and openTun needs it or
     * privateAddressV6; openTun resets both to null.
     */
    public IPAddress privateAddress = null;
    public String privateAddressV6 = null;
    public Management mManagement;
    public NetworkReceiver mReceiver;
    public Server mServer;
    /**
     * True while the floating view is attached to the window manager. showFloating checks it so
     * the view is not added twice, and onChange skips overlay updates while it is false.
     */
    public boolean mShowed;
    /**
     * Set for a CHANGE_SERVER intent. The next stopService call uses it up to run startVPN again
     * instead of stopping.
     */
    public boolean mReplace;
    /**
     * Set by stopService and cleared when a reachability poll starts in updateState. The poll loop
     * exits as soon as it is true.
     */
    public boolean stop;
    public VPNStatus mStatus = VPNStatus.instance;
    /**
     * Configuration signature of the last interface built, compared in getTunReopenStatus.
     */
    public String mLastTunCfg;
    /**
     * Limits the low-data warning to one per service instance.
     */
    public boolean notified;
    /**
     * Large notification icon. It holds either the server-icon resource or the flag bitmap Glide
     * delivers; while null, the app icon is used.
     */
    public Bitmap mIcon;
    /**
     * Created in onStartCommand and used to post toast and overlay updates. It stays null until
     * the first intent arrives.
     */
    public Handler handler;
    public Setting setting;
    public Toast mLastToast;
    public TextView downloadView;
    public TextView uploadView;
    public FloatingView floatingView;
    public WindowManager windowManager;

    public StreamVPNService() {
        setting = Setting.getInstance();
    }

    /**
     * Order matters: openTun records the first two entries in VPNStatus and uses the first for its
     * DNS route check.
     */
    public void addDNS(final String dns) {
        mDNSList.add(dns);
    }

    /**
     * Always marks the route as included. setLocalIP uses it to route the interface's own subnet.
     */
    public void addRoute(final IPAddress route) {
        mRoutes.addIP(route, true);
    }

    /**
     * Expects dest as "address/prefix"; for example, "2001:db8::/64" splits into the address and
     * 64. The route is included when the device is an Android tun device and recorded as excluded
     * otherwise. Only UnknownHostException is caught, and it is logged.
     */
    public void addRoutev6(final String dest, final String device) {
        final String[] args = dest.split("/");
        final boolean net = isAndroidTunDevice(device);
        try {
            final Inet6Address ip = (Inet6Address) Inet6Address.getAllByName(args[0])[0];
            final int prefix = Integer.parseInt(args[1]);
            mRoutesv6.addIPv6(ip, prefix, net);
        } catch (final UnknownHostException e) {
            mStatus.log(e.getMessage());
        }
    }

    /**
     * Builds the notification buttons from the current VPNStatus level. Every button is a
     * PendingIntent back to this service, so a tap arrives in onStartCommand.
     */
    private void addAction(final NotificationCompat.Builder notificationBuilder) {
        Intent actionIntent = new Intent(this, StreamVPNService.class);
        PendingIntent pendingIntent;
        // Pause is offered when connected or paused by the network, and resume when paused by the
        // user. Disconnect is always added.
        if (mStatus.getState() == VPNStatus.LEVEL_CONNECTED || mStatus.getState() == VPNStatus.LEVEL_VPNPAUSED) {
            actionIntent.setAction(PAUSE_VPN);
            // All three buttons use request code 0. The differing intent actions still keep their
            // PendingIntents distinct.
            pendingIntent = PendingIntent.getService(this, 0, actionIntent, 0);
            notificationBuilder.addAction(R.drawable.pause_icon, getString(R.string.pause_vpn), pendingIntent);
        } else if (mStatus.getState() == VPNStatus.LEVEL_USER_PAUSED) {
            actionIntent.setAction(RESUME_VPN);
            pendingIntent = PendingIntent.getService(this, 0, actionIntent, 0);
            notificationBuilder.addAction(R.drawable.play_icon, getString(R.string.resume_vpn), pendingIntent);
        }
        actionIntent = new Intent(this, StreamVPNService.class);
        actionIntent.setAction(DISCONNECT_VPN);
        pendingIntent = PendingIntent.getService(this, 0, actionIntent, 0);
        notificationBuilder.addAction(R.drawable.close_icon, getString(R.string.cancel_connection), pendingIntent);
    }

    /**
     * Reads the flat array from Utils.getRoutes in groups of three: a name checked against
     * loopback, tunnel and mobile prefixes, then a gateway and a mask. Each remaining entry that
     * has both a gateway and a mask is added to mRoutes as an excluded route, unless the gateway
     * string equals the tunnel's own address. Used only by routing strategy 4.
     */
    private void blockLocalNetwork() {
        final String[] localroutes = Utils.getRoutes();
        // The loop reads i + 1 and i + 2, so the array length must be a multiple of three.
        for (int i = 0; i < localroutes.length; i += 3) {
            final String net = localroutes[i];
            final String gateway = localroutes[i + 1];
            final String mask = localroutes[i + 2];
            if (net == null || net.equals("lo") || net.startsWith("tun") || net.startsWith("rmnet"))
                continue;
            if (mask != null && gateway != null) {
                // Excluded local routes are recorded only on KitKat and later; on older versions
                // those entries are skipped.
                if (!gateway.equals(privateAddress.mAddress) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final IPAddress currentIP = new IPAddress(gateway, mask);
                    mRoutes.addIP(currentIP, false);
                }
            } else {
                mStatus.log("Local routes are broken " + TextUtils.join("|", localroutes));
            }
        }
    }

    /**
     * Concatenates every pending setting that shapes the interface into one string that is only
     * ever compared for equality, never parsed. It must be read before openTun clears the fields,
     * which is why openTun stores it just before clearing.
     */
    private String getTunConfigString() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (privateAddress != null)
            cfg += privateAddress.toString();
        if (privateAddressV6 != null)
            cfg += privateAddressV6;
        cfg += "routes: " + TextUtils.join("|", mRoutes.getNetworks(true)) + TextUtils.join("|",
                mRoutesv6.getNetworks(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getNetworks(false)) + TextUtils.join("|",
                mRoutesv6.getNetworks(false));
        cfg += "dns: " + TextUtils.join("|", mDNSList);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMTU;
        return cfg;
    }

    /**
     * Returns false for a null device name. It returns true for names beginning with "tun" and for
     * the literal names "(null)" and "vpnservice-tun".
     */
    private boolean isAndroidTunDevice(final String device) {
        return device != null && (device.startsWith("tun") || "(null)".equals(device) ||
                "vpnservice-tun".equals(device));
    }

    /**
     * Decides whether state changes are also shown as toasts; see showNotification and
     * updateState.
     */
    private boolean isTV() {
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The broadcast reaches only receivers that hold the ACCESS_NETWORK_STATE permission.
     */
    private void sendBroadcast(int state) {
        final Intent intent = new Intent();
        intent.setAction("huu.phong.streamvpn.VPN_STATUS");
        intent.putExtra("status", state);
        sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * Creates the window manager and the floating view on first use and reuses them on later
     * calls. The mShowed check and the getParent check together stop the same view from being
     * added twice.
     */
    private void showFloating() {
        if (mShowed) return;
        if (windowManager == null || floatingView == null) {
            if (windowManager == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // With no inflater the method returns early and mShowed stays false, so a later
            // SHOW_FLOATING_VIEW tries again.
            if (inflater == null) return;
            floatingView = (FloatingView) inflater.inflate(R.layout.floating_layout, null);

            floatingView.setOnCloseListener(new FloatingView.OnCloseListener() {
                @Override
                public void onClosed() {
                    // When the user closes the overlay, the flag is reset so that the next show
                    // request attaches the view again.
                    mShowed = false;
                }
            });
            this.downloadView = floatingView.findViewById(R.id.downloadView);
            this.uploadView = floatingView.findViewById(R.id.uploadView);

            // Both labels start at a speed of zero until the first onChange update.
            downloadView.setText(StreamVPNUtils.formatNetworkSpeed(0L, setting.isBit()));
            uploadView.setText(StreamVPNUtils.formatNetworkSpeed(0L, setting.isBit()));
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_LAYOUT_NO_LIMITS
        // lets the view be placed past the screen edges.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.START | Gravity.TOP;
        if (floatingView.getParent() == null) {
            windowManager.addView(floatingView, params);
            floatingView.addCloseView();
        }
        mShowed = true;
    }

    /**
     * Rebuilds the whole ongoing notification on each call and posts it under NOTIFICATION_ID,
     * then calls startForeground with the same notification so the service stays in the
     * foreground. When ignore is true, only the TV toast is skipped.
     */
    private void showNotification(final String msg, boolean ignore) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        final String CHANNEL_ID = getString(R.string.channel_id);
        final String name = getString(R.string.channel_name);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // The channel is created on every call; on O and later the builder needs a channel ID to
        // post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel chan = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            chan.setShowBadge(true);
            notificationManager.createNotificationChannel(chan);
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        // Reads mServer, which onStartCommand sets before any state listener is registered.
        notificationBuilder.setContentTitle(mServer.country);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentIntent(getMainPendingIntent());
        // The static frame icon is used only when connected with animation turned off; every other
        // case uses the animated icon.
        if (mStatus.isConnected() && !setting.isAnimated()) {
            notificationBuilder.setSmallIcon(R.drawable.app_notification_frame_1);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.app_notification_animation_icon);
        }
        if (mIcon == null) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        } else
            notificationBuilder.setLargeIcon(mIcon);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        notificationBuilder.setOngoing(true);
        addAction(notificationBuilder);
        final Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
        // Toasts appear only on TV-mode devices. They are posted to the handler's thread, and the
        // previous toast is cancelled first so quick state changes do not queue up.
        if (isTV() && !ignore) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLastToast != null) mLastToast.cancel();
                    final String display = String.format(Locale.getDefault(), "%s - %s",
                            mServer.country, msg);
                    mLastToast = Toast.makeText(getBaseContext(), display, Toast.LENGTH_SHORT);
                    mLastToast.show();
                }
            });
        }
    }

    /**
     * Runs on a worker thread started by onStartCommand or stopService. In order, it picks the
     * icon, fetches and writes the config, starts the management thread, launches the process
     * thread and creates the network receiver. A failure in the config or management step calls
     * stopService, which either ends the service or, if mReplace is set, restarts this method.
     */
    private void startVPN() {
        if (mServer.isLocal()) {
            mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.server_icon);
        } else {
            // Load the server flag as a square bitmap; this service receives it as request listener
            RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
            // The flag is loaded asynchronously, and mIcon is set in onResourceReady.
            // Notifications built before it arrives show the app icon.
            builder.load(mServer.flag);
            SquareTransformation transformation = SquareTransformation.getInstance();
            RequestBuilder request = builder.apply(new RequestOptions().transform(transformation));
            request.listener(this);
            request.submit();
        }
        try {
            // The client data is fetched from the API only once and cached on the Server object,
            // so a later restart with the same server skips the network call.
            if (mServer.client == null) {
                mServer.client = StreamVPNAPI.getInstance().getServer(mServer.id);
                System.out.println("get client done");
            }
            // Overwrites the config file that Utils.start reads on the process thread below.
            final PrintStream writer = new PrintStream(Utils.getConfigPath(this));
            writer.println(mServer.getOption(this));
            writer.close();
        } catch (final Exception e) {
            mStatus.log("error writing config file");
            stopService();
            return;
        }
        final Management management = new Management(this);
        // If management cannot be opened, the method stops here and no process is launched.
        if (management.openManagement(this)) {
            new Thread(management).start();
            mManagement = management;
            mStatus.log("management started");
        } else {
            stopService();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // stopService runs once Utils.start returns, whether normally or by throwing.
                    // That return is what ends the service after stopVPNProcess, or restarts it
                    // after a server change.
                    Utils.start(Utils.getConfigPath(StreamVPNService.this));
                    stopService();
                } catch (final Exception e) {
                    e.printStackTrace();
                    // No process runs, so the service does not stay in the foreground.
                    stopService();
                }
            }
        }.start();
        // The receiver is created once and kept across server changes, until onDestroy unregisters
        // it.
        if (mReceiver == null) {
            mReceiver = new NetworkReceiver(this);
        }

    }

    /**
     * Asks management to stop and drops the reference. The service itself is not stopped here;
     * that is left to the process thread's stopService call once Utils.start returns.
     */
    private void stopVPNProcess() {
        if (mManagement != null) {
            mManagement.stopVPN();
        }
        mManagement = null;
    }

    /**
     * Launcher-style intent with NEW_TASK and RESET_TASK_IF_NEEDED. Tapping the notification or
     * the VPN settings entry brings the app's existing task to the front.
     */
    public PendingIntent getMainPendingIntent() {
        final Intent intent = new Intent(this, StreamVPNActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    public Management getManagement() {
        return mManagement;
    }

    /**
     * Returns "NOACTION" when the pending settings match the last established interface. Otherwise
     * the value depends on the version: for example, API 19 with release "4.4.2" gives
     * "OPEN_AFTER_CLOSE", while "4.4.4" or any API level other than 19 gives "OPEN_BEFORE_CLOSE".
     */
    public String getTunReopenStatus() {
        final String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg))
            return "NOACTION";
        else {
            final String release = Build.VERSION.RELEASE;
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    && !release.startsWith("4.4.3") && !release.startsWith("4.4.4")
                    && !release.startsWith("4.4.5") && !release.startsWith("4.4.6"))
                return "OPEN_AFTER_CLOSE";
            else
                return "OPEN_BEFORE_CLOSE";
        }
    }

    /**
     * Runs the message's Runnable when it has one and reports it as handled. Messages without a
     * callback return false.
     */
    @Override
    public boolean handleMessage(Message message) {
        Runnable runnable = message.getCallback();
        if (runnable != null) {
            runnable.run();
            return true;
        }
        return false;
    }

    /**
     * Called with traffic counts. A remaining count of exactly zero stops the VPN process, and a
     * non-local server below TEN_MEGABYTE triggers the one-off warning. For example, 5,000,000
     * bytes remaining gives the warning, while 0 gives the warning and the stop.
     */
    @Override
    public void onChange(final NetworkCounter counter) {
        long remaining = counter.getRemainingBytes();
        if (remaining == 0 && mManagement != null) {
            mManagement.stopVPN();
        }
        if (!notified && mServer != null) {
            // TEN_MEGABYTE is 10,485,760 bytes. The warning is shown once per service instance,
            // because notified is never reset here, and never for local servers.
            if (!mServer.isLocal() && remaining < Properties.TEN_MEGABYTE) {
                notified = true;
                showNotification();
            }
        }
        // Overlay updates are skipped while the view is detached. The posted Runnable sets the
        // text views on the handler's thread.
        if (!mShowed) return;
        // The handler is null until the first onStartCommand, so counts that arrive earlier do not
        // reach the overlay.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadView.setText(StreamVPNUtils.formatNetworkSpeed(counter.getDownloadSpeed(), setting.isBit()));
                    uploadView.setText(StreamVPNUtils.formatNetworkSpeed(counter.getUploadSpeed(), setting.isBit()));
                }
            });
        }
    }

    /**
     * Removes the listeners so the shared VPNStatus stops calling into this destroyed instance.
     * The VPN process and the network receiver are shut down first.
     */
    @Override
    public void onDestroy() {
        stopVPNProcess();
        if (mReceiver != null) {
            mReceiver.unregister();
            mReceiver = null;
        }
        mStatus.removeStateListener(this);
        mStatus.removeNetworkCountListener(this);
        System.out.println("Stream VPN service destroyed");
        super.onDestroy();
    }

    /**
     * Called by the system when VPN permission is taken away. Only the process is stopped; the
     * service ends through the process thread's stopService.
     */
    @Override
    public void onRevoke() {
        mStatus.log(getString(R.string.permission_revoked));
        stopVPNProcess();
    }

    /**
     * A null intent returns START_NOT_STICKY without doing anything. Each control action also
     * returns START_NOT_STICKY, and only the full start path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        // A new Handler is created on every intent, bound to the looper of the thread that calls
        // onStartCommand.
        handler = new Handler();
        // With an active management the process is stopped and the service ends when that process
        // exits; with no management the service is stopped directly.
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            if (mManagement != null)
                stopVPNProcess();
            else
                stopService();
            return START_NOT_STICKY;
        } else if (PAUSE_VPN.equals(intent.getAction())) {
            if (mManagement != null) {
                // When connected the management itself is paused. When paused by the network only
                // the recorded state is moved to the user pause.
                if (mStatus.getState() == VPNStatus.LEVEL_CONNECTED || mStatus.getState() == VPNStatus.LEVEL_VPNPAUSED) {
                    if (mStatus.getState() == VPNStatus.LEVEL_CONNECTED) {
                        mStatus.setPause(true);
                        mManagement.pause();
                    } else {
                        mStatus.setPause(true);
                        mStatus.updateState(VPNStatus.LEVEL_USER_PAUSED);
                    }
                }
            }
            return START_NOT_STICKY;
        } else if (RESUME_VPN.equals(intent.getAction())) {
            // Resuming applies only in the user-paused state. With a live connection management
            // resumes; otherwise the state is set to RECONNECTING and nothing else is resumed.
            if (mManagement != null) {
                if (mStatus.getState() == VPNStatus.LEVEL_USER_PAUSED) {
                    mStatus.setPause(false);
                    if (mReceiver != null && mReceiver.hasConnection()) mManagement.resume();
                    else mStatus.updateState("RECONNECTING");
                }
            }
            return START_NOT_STICKY;
        } else if (REMOVE_FLOATING_VIEW.equals(intent.getAction())) {
            // Requires a view that is attached and existing. Otherwise the intent is ignored and
            // mShowed is left unchanged.
            if (mShowed && windowManager != null && floatingView != null) {
                windowManager.removeView(floatingView);
                mShowed = false;
            }
            return START_NOT_STICKY;
        } else if (SHOW_FLOATING_VIEW.equals(intent.getAction())) {
            showFloating();
            return START_NOT_STICKY;
        }

        // For CHANGE_SERVER, the new server is read from VPNStatus and the old process is stopped.
        // When its thread returns, stopService sees mReplace and runs startVPN with this new
        // mServer.
        mReplace = CHANGE_SERVER.equals(intent.getAction());
        mServer = mStatus.getServer();
        if (mReplace) {
            if (mManagement != null) {
                mManagement.stopVPN();
                mManagement = null;
            }
            return START_NOT_STICKY;
        }
        // Listeners are registered only on the full start path, after mServer is set, since the
        // notification reads mServer.country.
        mStatus.addStateListener(this);
        mStatus.addNetworkCountListener(this);
        // startVPN does an API call and file I/O, so it runs off the thread that delivers intents.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startVPN();
            }
        }).start();
        if (setting.isFloating()) {
            showFloating();
        }
        return START_STICKY;
    }

    /**
     * Turns the collected settings into a VPN interface and returns its descriptor, or null on
     * failure. A null return after a successful build also sets STATE_OPEN_TUN_ERROR and stops the
     * process. After building, it clears all pending settings so the next configuration cycle
     * starts empty.
     */
    public ParcelFileDescriptor openTun() {
        final Builder builder = new Builder();
        System.out.println("opening the tun");
        // On Lollipop and later both address families are allowed, so traffic of a family that has
        // no tunnel address or route is not blocked by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
        }
        // Needs at least one local address; without one nothing is built and null is returned.
        if (privateAddress == null && privateAddressV6 == null) {
            mStatus.log(getString(R.string.opentun_no_ipaddr));
            return null;
        }
        if (privateAddress != null) {
            try {
                builder.addAddress(privateAddress.mAddress, privateAddress.length);
            } catch (final IllegalArgumentException e) {
                mStatus.log("cannot add private ip address to the interface " + privateAddress);
                return null;
            }
            mStatus.privateAddress = privateAddress.mAddress;
        }
        if (privateAddressV6 != null) {
            final String[] args = privateAddressV6.split("/");
            try {
                builder.addAddress(args[0], Integer.parseInt(args[1]));
            } catch (final IllegalArgumentException e) {
                mStatus.log("cannot add private ip address to the config " + privateAddressV6);
                return null;
            }
        }
        for (final String dns : mDNSList) {
            try {
                builder.addDnsServer(dns);
            } catch (final IllegalArgumentException e) {
                mStatus.log("cannot add DNS server to the config");
            }
            // The primary and secondary DNS are filled only while they are unset, so values
            // already stored in VPNStatus are kept.
            if (mStatus.primaryDNS == null)
                mStatus.primaryDNS = dns;
            else if (mStatus.secondDNS == null)
                mStatus.secondDNS = dns;
        }
        String release = Build.VERSION.RELEASE;
        // On API 19 releases other than 4.4.3 to 4.4.6, an MTU below 1280 is raised to 1280. For
        // example, 1200 on "4.4.2" becomes 1280, while 1200 on "4.4.4" stays 1200.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                !release.startsWith("4.4.3") && !release.startsWith("4.4.4") &&
                !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) && mMTU < 1280) {
            mStatus.log(String.format(Locale.US,
                    "forcing MTU to 1280 instead of %d to workaround android bug #70916", mMTU));
            builder.setMtu(1280);
        } else {
            builder.setMtu(mMTU);
        }
        // Strategy 1 routes all IPv4 traffic and drops any routes already collected. Strategy 2
        // does the same but excludes the private, shared, multicast and reserved ranges listed.
        // Strategy 4 keeps the collected routes and adds local-network exclusions. Any other value
        // keeps the collected routes as they are.
        int strategy = setting.getStrategy();
        switch (strategy) {
            case 1:
                mRoutes.clear();
                mRoutes.addIP(new IPAddress("0.0.0.0", 0), true);
                break;
            case 2:
                mRoutes.clear();
                mRoutes.addIP(new IPAddress("0.0.0.0", 0), true);
                mRoutes.addIP(new IPAddress("10.0.0.0", 8), false);
                mRoutes.addIP(new IPAddress("172.16.0.0", 12), false);
                mRoutes.addIP(new IPAddress("192.168.0.0", 16), false);
                mRoutes.addIP(new IPAddress("100.64.0.0", 10), false);
                mRoutes.addIP(new IPAddress("224.0.0.0", 4), false);
                mRoutes.addIP(new IPAddress("240.0.0.0", 4), false);
                break;
            case 4:
                blockLocalNetwork();
        }
        // The include lists are read only after the strategy has changed mRoutes, so excluded
        // ranges are already applied to them.
        final Collection<NetworkAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
        final Collection<NetworkAddress> positiveIPv6Routes = mRoutesv6.getPositiveIPList();

        if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                mDNSList.size() >= 1) {
            try {
                final NetworkAddress DNSRoute = new NetworkAddress(new IPAddress(mDNSList.get(0), 32), true);
                boolean dnsIncluded = false;
                for (final NetworkAddress net : positiveIPv4Routes) {
                    if (net.containsNet(DNSRoute))
                        dnsIncluded = true;
                }
                if (!dnsIncluded) {
                    final String samsungwarning = String.format("Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.",
                            mDNSList.get(0));
                    mStatus.log(samsungwarning);
                    // The host route goes into the collection returned by getPositiveIPList, which
                    // is the one iterated below.
                    positiveIPv4Routes.add(DNSRoute);
                }
            } catch (final Exception e) {
                mStatus.log("Error parsing DNS Server IP: " + mDNSList.get(0));
            }
        }
        final NetworkAddress multicastRange = new NetworkAddress(new IPAddress("224.0.0.0", 3), true);
        for (final NetworkAddress addr : positiveIPv4Routes) {
            try {
                if (multicastRange.containsNet(addr)) {
                    mStatus.log("ignoring multicast route " + addr);
                    continue;
                }
                // An address the builder rejects is logged and skipped; the remaining routes are
                // still added.
                builder.addRoute(addr.getIPv4Address(), addr.networkMask);
            } catch (final IllegalArgumentException ia) {
                mStatus.log("cannot add route to the config " + addr);
            }
        }
        for (final NetworkAddress addr : positiveIPv6Routes) {
            try {
                builder.addRoute(addr.getIPv6Address(), addr.networkMask);
            } catch (final IllegalArgumentException ia) {
                mStatus.log("cannot add route to the config " + addr);
            }
        }
        if (mDomain != null) {
            builder.addSearchDomain(mDomain);
        }
        // In allow mode, only the listed apps use the tunnel, and the app's own package is first
        // removed from the stored list. In disallow mode, the listed apps and the app itself
        // bypass it. With no filter, only the app itself bypasses it. Package names that are not
        // installed are removed from the stored filters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Setting settings = Setting.getInstance();
            if (settings.hasFilter()) {
                if (settings.isAllow()) {
                    settings.removeFilter(getPackageName());
                    // The loop iterates a copy, because a failed name calls removeFilter on the
                    // stored list during the loop.
                    List<String> packageNames = new ArrayList<>(settings.getFilters());
                    for (String packageName : packageNames) {
                        try {
                            builder.addAllowedApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            settings.removeFilter(packageName);
                        }
                    }
                } else {
                    List<String> packageNames = new ArrayList<>(settings.getFilters());
                    // The own package is added only to this copy, so it is not kept in the stored
                    // filter list.
                    packageNames.add(getPackageName());
                    for (String packageName : packageNames) {
                        try {
                            builder.addDisallowedApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            settings.removeFilter(packageName);
                        }
                    }
                }
            } else try {
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }

        // The session label is the country, extended with the IPv4 address, and with the IPv6
        // address too when both are set.
        String description = mServer.country;
        if (privateAddress != null && privateAddressV6 != null)
            description = getString(R.string.session_ipv6string, description, privateAddress,
                    privateAddressV6);
        else if (privateAddress != null)
            description = getString(R.string.session_ipv4string, description, privateAddress);

        builder.setSession(description);
        if (mDNSList.size() == 0)
            mStatus.log("no DNS found");
        // The signature is stored before the fields are cleared so getTunReopenStatus can compare
        // the next configuration with this one.
        mLastTunCfg = getTunConfigString();
        mDNSList.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        privateAddress = null;
        privateAddressV6 = null;
        mDomain = null;
        builder.setConfigureIntent(getMainPendingIntent());
        ParcelFileDescriptor tun = null;
        try {
            // Exceptions from establish are caught and leave tun null, so they are handled the
            // same way as a null return.
            tun = builder.establish();
        } catch (final Exception e) {
            System.out.println("cannot open the TUN interface");
        }
        // A failed establish is reported as STATE_OPEN_TUN_ERROR and ends the VPN process.
        if (tun == null) {
            mStatus.updateState(VPNState.STATE_OPEN_TUN_ERROR);
            stopVPNProcess();
        }
        return tun;
    }

    /**
     * Keeps the first domain passed in; later calls are ignored until openTun resets mDomain to
     * null.
     */
    public void setDomain(final String domain) {
        if (mDomain == null) {
            mDomain = domain;
        }
    }

    public void setLocalIP(final String local, final String netmask, final int mtu,
                           final String mode) {
        privateAddress = new IPAddress(local, netmask);
        mMTU = mtu;
        mRemoteGW = null;
        long netMaskAsInt = IPAddress.getInt(netmask);
        if (privateAddress.length == 32 && !netmask.equals("255.255.255.255")) {
            long newMask;
            int newPrefixLength;
            if ("net30".equals(mode)) {
                // Taken as a long, -4L has every bit set except the lowest two, so the comparison
                // below ignores the two low address bits; -2L ignores only the lowest.
                newMask = -4L;
                newPrefixLength = 30;
            } else {
                newMask = -2L;
                newPrefixLength = 31;
            }
            if ((netMaskAsInt & newMask) == (privateAddress.getInt() & newMask)) {
                privateAddress.length = newPrefixLength;
            } else {
                // If the peer falls outside the same /30 or /31, the address stays /32, and the
                // error is logged except in p2p mode.
                privateAddress.length = 32;
                if (!"p2p".equals(mode))
                    mStatus.log("ip is not correct");
            }

        }
        // p2p requires exactly /32, and net30 requires /30 or narrower. Anything else is logged,
        // but the address is still used.
        if ("p2p".equals(mode) && privateAddress.length < 32
                || "net30".equals(mode) && privateAddress.length < 30)
            mStatus.log("ip is not correct");
        int prefixLength = privateAddress.length;
        if (prefixLength <= 31 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final IPAddress address = new IPAddress(privateAddress.mAddress, prefixLength);
            address.normalise();
            addRoute(address);
        }
        mRemoteGW = netmask;
    }

    /**
     * Expected in "address/prefix" form, which openTun splits on "/".
     */
    public void setLocalIPv6(final String ipv6) {
        privateAddressV6 = ipv6;
    }

    /**
     * With mReplace set, a new thread runs startVPN with the current mServer and the flag is
     * cleared, so the service keeps running. Otherwise the overlay is removed, any reachability
     * poll is ended, the foreground notification is removed and the service stops itself.
     */
    public void stopService() {
        if (mReplace) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startVPN();
                }
            }).start();
            mReplace = false;
            return;
        }
        if (mShowed) {
            mShowed = false;
            floatingView.removeAll();
        }
        stop = true;
        stopForeground(true);
        stopSelf();
    }

    /**
     * The NONETWORK, START and USER_VPN_PERMISSION levels leave the notification untouched.
     * CONNECTED suppresses the toast except on TV. VPNPAUSED may start a reachability poll before
     * the notification is rebuilt.
     */
    @Override
    public void updateState(int state) {
        boolean ignore = false;
        switch (state) {
            case VPNStatus.LEVEL_CONNECTED:
                if (!isTV()) ignore = true;
                break;
            case VPNStatus.LEVEL_NONETWORK:
            case VPNStatus.LEVEL_START:
            case VPNStatus.LEVEL_USER_VPN_PERMISSION:
                return;
            case VPNStatus.LEVEL_VPNPAUSED:
                // Needs mReceiver, which startVPN creates. The poll starts only when the receiver
                // reports a resume is needed.
                if (mReceiver.needResume()) {
                    stop = false;
                    // Poll the server until it is reachable again, then resume the connection
                    new Thread() {
                        @Override
                        public void run() {
                            // Every 2 seconds, tries a TCP connection to port 22 of the public
                            // address with CHECK_REACHABLE_TIMEOUT. The first success resumes
                            // management and ends the loop. The loop also ends when VPNStatus
                            // reports connected or stopService sets stop.
                            InetSocketAddress host = new InetSocketAddress(mStatus.publicAddress, 22);
                            Socket sock = new Socket();
                            while (!mStatus.isConnected() && !stop) {
                                System.out.println("checking reachable or not for ip " + mStatus.publicAddress);
                                try {
                                    sock.connect(host, Properties.CHECK_REACHABLE_TIMEOUT);
                                    sock.close();
                                    mManagement.resume();
                                    sock = null;
                                    break;
                                } catch (Exception ignore) {
                                    // A Socket cannot connect again after a failed attempt, so
                                    // each retry uses a new one.
                                    sock = new Socket();
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ignore) {

                                }
                            }
                            // sock is null only after a successful connect, which already closed
                            // it; otherwise the last unused socket is closed here.
                            if (sock != null) try {
                                sock.close();
                            } catch (IOException ignore) {

                            }

                        }
                    }.start();
                }
            // VPNPAUSED has no break, so it falls into default and still reaches the notification
            // update.
            default:
                break;
        }
        showNotification(mStatus.getNotificationMessage(this), ignore);
    }

    public void addRoute(final String dest, final String mask, final String gateway,
                         final String device) {
        if (privateAddress == null) {
            mStatus.log("local IP address unset and received. Neither pushed " +
                    "server config nor local config specifies an IP addresses. " +
                    "Opening tun device is most likely going to fail.");
            return;
        }
        final IPAddress route = new IPAddress(dest, mask);
        boolean include = isAndroidTunDevice(device);
        final NetworkAddress gatewayAddress;
        gatewayAddress = new NetworkAddress(new IPAddress(gateway, 32), false);
        final NetworkAddress ipAddress = new NetworkAddress(privateAddress, true);
        if (ipAddress.containsNet(gatewayAddress)) {
            mStatus.gatewayAddress = gateway;
            include = true;
        }
        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW)))
            include = true;
        mRoutes.addIP(route, include);
    }

    /**
     * Returning false lets Glide handle the failure as usual. mIcon keeps its value, so the app
     * icon remains in use.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        return false;
    }

    /**
     * Stores the bitmap and returns true so Glide does not pass it on to the submit target. The
     * new icon appears at the next notification rebuild, not straight away.
     */
    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        mIcon = resource;
        return true;
    }

    /**
     * Posts the low-data warning with sound, vibration and high priority. It cancels itself when
     * tapped.
     */
    private void showNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        final String CHANNEL_ID = getString(R.string.channel_id);
        final String name = getString(R.string.channel_name);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel chan = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_HIGH);
            chan.setShowBadge(true);
            notificationManager.createNotificationChannel(chan);
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setContentTitle(getString(R.string.running_out_data_transfer));
        notificationBuilder.setContentText(getString(R.string.running_out_data_transfer_hint));
        notificationBuilder.setContentIntent(getMainPendingIntent());
        notificationBuilder.setSmallIcon(R.drawable.app_notification_frame_1);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        notificationBuilder.setAutoCancel(true);
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        final Notification notification = notificationBuilder.build();
        // The ID is the current time in seconds, so each warning is a separate notification that
        // never replaces the ongoing NOTIFICATION_ID one.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000), notification);
    }
}
