/*
 * Numeric VPN connection states from 0 to 17, plus string names for some of them.
 */
package huu.phong.streamvpn.model;

public interface VPNState {
    int NO_STATE = 0;
    int STATE_CONNECTING = 1;
    int STATE_WAIT = 2;
    int STATE_AUTH = 3;
    int STATE_GET_CONFIG = 4;
    int STATE_ASSIGN_IP = 5;
    int STATE_ADD_ROUTES = 6;
    int STATE_CONNECTED = 7;
    int STATE_DISCONNECTED = 8;
    int STATE_RECONNECTING = 9;
    int STATE_EXITING = 10;
    int STATE_RESOLVE = 11;
    int STATE_TCP_CONNECT = 12;
    int STATE_PAUSED = 13;
    int STATE_USER_VPN_PERMISSION = 14;
    int STATE_AUTH_FAILED = 15;
    int STATE_DISCONNECTING = 16;
    int STATE_OPEN_TUN_ERROR = 17;

    /**
     * Twelve string names exist; NO_STATE, PAUSED, USER_VPN_PERMISSION, AUTH_FAILED, DISCONNECTING
     * and OPEN_TUN_ERROR have none.
     */
    String CONNECTING = "CONNECTING";
    String WAIT = "WAIT";
    String AUTH = "AUTH";
    String GET_CONFIG = "GET_CONFIG";
    String ASSIGN_IP = "ASSIGN_IP";
    String ADD_ROUTES = "ADD_ROUTES";
    String CONNECTED = "CONNECTED";
    String RECONNECTING = "RECONNECTING";
    String DISCONNECTED = "DISCONNECTED";
    String EXITING = "EXITING";
    String RESOLVE = "RESOLVE";
    String TCP_CONNECT = "TCP_CONNECT";
}
