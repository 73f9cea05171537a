/*
 * Holds the process-wide VPN state as a singleton: the current level, the selected server and its
 * addresses, and the traffic counter. Status strings are mapped to level constants, and each level
 * change runs counter side effects before it notifies the state listeners. Byte counts arrive
 * through the NetworkListener callbacks registered in the constructor, and only while connected
 * are they passed to an update thread that reports to count listeners. getInstance returns null
 * until init has run.
 */
package huu.phong.streamvpn.vpn;

import android.content.Context;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.model.VPNState;
import huu.phong.streamvpn.thread.UpdateThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VPNStatus implements NetworkListener {

    /**
     * Levels must stay distinct from each other and from VPNState.STATE_AUTH, because
     * getNotificationMessage uses them all as case labels in one switch.
     */
    public static final int LEVEL_CONNECTING = 1;
    public static final int LEVEL_WAITING_FOR_USER_INPUT = 2;
    public static final int LEVEL_AUTHENTICATION_FAILED = 15;
    public static final int LEVEL_CONNECTED = 7;
    public static final int LEVEL_NONETWORK = 8;
    public static final int LEVEL_VPNPAUSED = 9;
    public static final int LEVEL_START = 10;
    public static final int LEVEL_GOTCONFIG = 4;
    public static final int LEVEL_ASSIGNIP = 5;
    public static final int LEVEL_ADDROUTES = 6;
    public static final int LEVEL_RESOLVING = 11;
    public static final int LEVEL_TCPCONNECT = 12;
    public static final int LEVEL_USER_PAUSED = 13;
    public static final int LEVEL_USER_VPN_PERMISSION = 14;

    public static VPNStatus instance;
    public UpdateThread updateThread;
    /**
     * Starts at LEVEL_NONETWORK, so isDisconnected is true before any state arrives.
     */
    public int mState = LEVEL_NONETWORK;
    public List<StateListener> stateListener;
    public List<NetworkCountListener> byteCountListener;
    public NetworkCounter mCounter;
    public Server mServer;
    /**
     * mChange turns DISCONNECTED or EXITING into connecting during a server switch, and mPaused
     * turns RECONNECTING into a user pause.
     */
    public boolean mChange, mPaused;
    public String privateAddress, gatewayAddress, publicAddress, country, primaryDNS, secondDNS;

    public static VPNStatus getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Repeated calls keep the first instance.
        if (instance != null)
            return;

        instance = new VPNStatus(context);
    }

    public VPNStatus(Context context) {
        stateListener = Collections.synchronizedList(new ArrayList<StateListener>());
        byteCountListener = Collections.synchronizedList(new ArrayList<NetworkCountListener>());
        mCounter = new NetworkCounter();
        updateThread = new UpdateThread(mCounter, byteCountListener);
        // Referencing Utils here loads its native libraries if they are not loaded yet.
        Utils.register(this);
    }

    public void setPause(boolean pause) {
        mPaused = pause;
    }

    public synchronized void addStateListener(StateListener stateListener) {
        // A duplicate is ignored, and a new listener gets the current level at once instead of
        // waiting for a change.
        if (!this.stateListener.contains(stateListener)) {
            this.stateListener.add(stateListener);
            stateListener.updateState(mState);
        }
    }

    public synchronized void removeStateListener(StateListener stateListener) {
        this.stateListener.remove(stateListener);
    }

    public synchronized void addNetworkCountListener(NetworkCountListener countListener) {
        if (!byteCountListener.contains(countListener)) {
            // The current counter is delivered once before the listener joins the list.
            countListener.onChange(mCounter);
            byteCountListener.add(countListener);
        }
    }

    public synchronized void removeNetworkCountListener(NetworkCountListener countListener) {
        byteCountListener.remove(countListener);
    }

    public void setServer(Server server, boolean isChange) {
        // A server switch flushes the counter before anything else changes.
        if (isChange) mCounter.flush();

        mServer = server;

        mChange = isChange;
        // Addresses from the previous connection are cleared, and the public address falls back to
        // the server's own.
        privateAddress = null;
        gatewayAddress = null;
        primaryDNS = null;
        secondDNS = null;
        mPaused = false;

        publicAddress = server.address;
        country = server.country;
    }

    public int getState() {
        return mState;
    }

    public Server getServer() {
        return mServer;
    }

    /**
     * Any level without a case, including VPNState.NO_STATE unless it equals a listed value, gives
     * null.
     */
    public String getNotificationMessage(Context context) {
        switch (mState) {
            case LEVEL_CONNECTING:
                return context.getString(mChange ? R.string.state_changing : R.string.state_connecting);
            case LEVEL_WAITING_FOR_USER_INPUT:
                return context.getString(R.string.state_wait);
            case VPNState.STATE_AUTH:
                return context.getString(R.string.state_auth);
            case LEVEL_AUTHENTICATION_FAILED:
                return context.getString(R.string.state_auth_failed);
            case LEVEL_CONNECTED:
                return context.getString(R.string.state_connected);
            case LEVEL_NONETWORK:
                return context.getString(R.string.state_disconnected);
            case LEVEL_VPNPAUSED:
                return context.getString(R.string.state_reconnecting);
            case LEVEL_START:
                return context.getString(R.string.state_exiting);
            case LEVEL_GOTCONFIG:
                return context.getString(R.string.state_get_config);
            case LEVEL_ASSIGNIP:
                return context.getString(R.string.state_assign_ip);
            case LEVEL_ADDROUTES:
                return context.getString(R.string.state_add_routes);
            case LEVEL_RESOLVING:
                return context.getString(R.string.state_resolve);
            case LEVEL_TCPCONNECT:
                return context.getString(R.string.state_tcp_connect);
            case LEVEL_USER_PAUSED:
                return context.getString(R.string.state_user_pause);
            case LEVEL_USER_VPN_PERMISSION:
                return context.getString(R.string.state_user_vpn_permission);
            default:
                return null;
        }
    }

    /**
     * E.g. "RECONNECTING" gives LEVEL_USER_PAUSED if the user paused, else LEVEL_VPNPAUSED, which
     * NetworkReceiver may resume; unknown strings give VPNState.NO_STATE.
     */
    private int getState(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return LEVEL_CONNECTING;
            case "CONNECTED":
                return LEVEL_CONNECTED;
            case "DISCONNECTED":
            case "EXITING":
                return mChange ? LEVEL_CONNECTING : LEVEL_NONETWORK;
            case "RECONNECTING":
                return mPaused ? LEVEL_USER_PAUSED : LEVEL_VPNPAUSED;
            case "RESOLVE":
                return LEVEL_RESOLVING;
            case "TCP_CONNECT":
                return LEVEL_TCPCONNECT;
            default:
                return VPNState.NO_STATE;
        }
    }

    public interface StateListener {
        void updateState(int state);
    }

    public interface NetworkCountListener {
        void onChange(NetworkCounter counter);
    }

    public void log(Object object) {
        System.out.println(object);
    }

    public synchronized void updateState(int state) {
        // An unchanged level is ignored, so side effects and listener calls run once per change.
        if (mState == state) return;

        switch (state) {
            case LEVEL_CONNECTED:
                mChange = false;
                // setServer must have run before a connection, since mServer is read here;
                // counting is on only for non-local servers.
                mCounter.setCount(!mServer.isLocal());

                break;

            case LEVEL_NONETWORK:
                // Losing the connection flushes the counter.
                mCounter.flush();

                break;
        }

        mState = state;
        // Listeners run while this object's lock is held.
        for (StateListener listener : stateListener)
            listener.updateState(state);
    }

    public void updateState(String state) {
        updateState(getState(state));
    }

    @Override
    public void updateByteIn(int bytes) {
        // Bytes reported at any other level are dropped.
        if (mState != LEVEL_CONNECTED) return;
        updateThread.addDownload(bytes);
    }

    @Override
    public void updateByteOut(int bytes) {
        if (mState != LEVEL_CONNECTED) return;
        updateThread.addUpload(bytes);
    }

    public boolean isConnected() {
        return mState == LEVEL_CONNECTED;
    }

    public boolean isDisconnected() {
        return mState == LEVEL_NONETWORK;
    }

    public NetworkCounter getCounter() {
        return mCounter;
    }

    public long getBytes() {
        return mCounter.getRemainingBytes();
    }
}
