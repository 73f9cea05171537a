/*
 * Base activity that drives StreamVPNService through intents carrying start, change-server and
 * disconnect actions. mServer is read from the shared VPNStatus on create and written back before
 * a connect or change. requestPermissionOrConnect asks for VPN consent when needed, and
 * onActivityResult finishes that path by connecting or putting the status back.
 */
package huu.phong.streamvpn.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.Server;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

public class VPNActivity extends BaseActivity {
    public Server mServer;
    public boolean mChange;
    public VPNStatus mStatus;
    /**
     * Request code for the consent screen; onActivityResult reacts only to this code.
     */
    public static final int START_VPN = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = VPNStatus.instance;
        mServer = mStatus.getServer();
    }

    public void connectServer() {
        Intent intent = new Intent(this, StreamVPNService.class);
        intent.setAction("huu.phong.streamvpn.START_VPN");
        // The server is stored with flag false before the start intent is sent; changeServer
        // stores it with true.
        mStatus.setServer(mServer, false);
        // From Android O the service is started with startForegroundService, which obliges it to
        // call startForeground soon after; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void changeServer() {
        Intent intent = new Intent(this, StreamVPNService.class);
        intent.setAction("huu.phong.streamvpn.CHANGE_SERVER");
        mStatus.setServer(mServer, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void disconnect() {
        Intent intent = new Intent(this, StreamVPNService.class);
        intent.setAction("huu.phong.streamvpn.DISCONNECT_VPN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only granted VPN consent for START_VPN connects; a denial does not connect and puts the
        // status back to disconnected.
        if (resultCode == RESULT_OK &&
                requestCode == START_VPN) {
            connectServer();
        } else if (requestCode == START_VPN) {
            mStatus.updateState(VPNStatus.LEVEL_NONETWORK);
        }
    }

    public void requestPermissionOrConnect() {
        // prepare returns null when this app already has VPN consent, so it connects directly;
        // otherwise the returned intent opens the consent screen.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // The status shows the permission step while the consent screen is up, and
            // onActivityResult moves it on.
            mStatus.updateState(VPNStatus.LEVEL_USER_VPN_PERMISSION);
            try {
                startActivityForResult(intent, START_VPN);
            } catch (ActivityNotFoundException exception) {
                mStatus.updateState(VPNStatus.LEVEL_NONETWORK);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                        R.string.no_vpn_support_image, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                snackbar.show();
            }
        } else {
            connectServer();
        }
    }
}
