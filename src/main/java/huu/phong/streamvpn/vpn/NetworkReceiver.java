/*
 * Tracks whether the device has a usable network and whether the screen is on, and tells the VPN
 * management to pause, resume or handle a network change. On API 21 and up, a ConnectivityManager
 * callback for cellular or Wi-Fi networks keeps a list of live networks. Older versions instead
 * check the active network on each connectivity broadcast. Both paths go through hasNetwork and
 * lostNetwork, which act on the shared VPNStatus level. Screen broadcasts are received on every
 * version, and unregister must be called to release both the receiver and the callback.
 */
package huu.phong.streamvpn.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    public StreamVPNService mService;
    public VPNStatus mStatus;
    public List<Network> networks;

    public NetworkReceiver(StreamVPNService service) {
        mService = service;
        mStatus = VPNStatus.getInstance();

        // Synchronized because network callbacks are delivered on a thread that
        // ConnectivityManager manages.
        networks = Collections.synchronizedList(new ArrayList<Network>());
        // Starts true since no broadcast reports the screen state at registration.
        screenOn = true;
        mConnectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Added before hasNetwork so the list already includes this network when the
                    // state is acted on.
                    networks.add(network);
                    hasNetwork();

                    System.out.println("has network " + network);
                }

                @Override
                public void onLost(Network network) {
                    // Removed before lostNetwork so its emptiness check sees only the remaining
                    // networks; with Wi-Fi and cellular both tracked, losing Wi-Fi leaves one and
                    // no pause happens.
                    networks.remove(network);
                    lostNetwork();

                    System.out.println("lost network " + network);
                }
            };

            mConnectivityManager.registerNetworkCallback(request, networkCallback);
        } else
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        mService.registerReceiver(this, filter);
    }

    /**
     * A connected tunnel is told the network changed, and a tunnel paused for lack of network is
     * resumed; any other level only records the flag.
     */
    private void hasNetwork() {
        hasConnection = true;
        switch (mStatus.getState()) {
            case VPNStatus.LEVEL_CONNECTED:
                mService.getManagement().networkChange(false);
                break;

            case VPNStatus.LEVEL_VPNPAUSED:
                mService.getManagement().resume();
                break;
        }
    }

    /**
     * Before API 21 the list is never filled, so there every lost broadcast clears the flag and
     * pauses a connected tunnel.
     */
    private void lostNetwork() {
        // A network still tracked keeps the flag, so a later screen-on can resume.
        hasConnection = !networks.isEmpty();
        if (mStatus.getState() == VPNStatus.LEVEL_CONNECTED && networks.isEmpty())
            mService.getManagement().pause();
    }

    public boolean hasConnection;
    public boolean screenOn;
    public ConnectivityManager mConnectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    public boolean hasConnection() {
        return hasConnection;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    /**
     * True only with both a known connection and the screen on.
     */
    public boolean needResume() {
        return hasConnection && screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (action == null)
            return;

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isConnect = false;

            // A network that is still connecting counts as connected.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                isConnect = true;

            if (isConnect) {
                hasNetwork();
                System.out.println("connected");
            } else {
                lostNetwork();
                System.out.println("not connected");
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            // Resumes only a VPN paused for lack of network, not one the user paused, and only if
            // a connection is recorded.
            if (mStatus.getState() == VPNStatus.LEVEL_VPNPAUSED && hasConnection) {
                Management management = mService.getManagement();
                if (management != null)
                    management.resume();
            }

            screenOn = true;
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
        }
    }

    public void unregister() {
        // The callback is removed only on versions where the constructor registered it.
        mService.unregisterReceiver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mConnectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
