/*
 * Shows the settings screen from an XML resource and reacts to the showFloating switch. Turning
 * the switch on without overlay permission reverts it and offers a snackbar action that opens the
 * system permission screen. Otherwise, while the VPN is not disconnected, it starts
 * StreamVPNService with an action to show or remove the floating view. Setting.validateFloating
 * runs on every resume and on a matching permission-result request code, so it runs again after
 * the user returns from the system screen.
 */
package huu.phong.streamvpn.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.listener.OnScrolledListener;
import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.setting.Setting;
import huu.phong.streamvpn.tools.StreamVPNUtils;
import huu.phong.streamvpn.vpn.StreamVPNService;
import huu.phong.streamvpn.vpn.VPNStatus;

public class SettingFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the preference screen through onCreatePreferences, so the
        // findPreference lookup below has to come after it.
        super.onCreate(savedInstanceState);

        // Get settings in preference
        final SwitchPreferenceCompat switchPreference = getPreferenceScreen().findPreference("showFloating");
        // Check if not available
        if (switchPreference == null) {
            return;
        }

        // The click listener runs after the switch has toggled itself, so isChecked below already
        // holds the new state the user picked.
        switchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Check switch checked
                boolean switchChecked = switchPreference.isChecked();
                // Check overlay permission
                boolean canDrawOverlays = StreamVPNUtils.canDrawOverlays(requireContext());

                // Check permission grant state
                if (switchChecked && !canDrawOverlays) {
                    //Request the permission
                    // Build snackbar
                    Snackbar snackbar = Snackbar.make(requireView(), R.string.need_overlay_permission, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.accept, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Check Android API
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                // Below API 23 the action does nothing, because this settings
                                // intent only exists from that level.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:huu.phong.streamvpn"));

                                startActivityForResult(intent, Properties.REQUEST_DRAW_OVERLAY);
                            }
                        }
                    });
                    // Show snackbar
                    snackbar.show();

                    // Uncheck switch
                    switchPreference.setChecked(false);
                    // Setting the switch back to off keeps the preference false until permission
                    // is granted and the user turns it on again.
                    return true;
                }

                // Check VPN status
                if (VPNStatus.instance.isDisconnected()) {
                    // With the VPN disconnected no intent is sent; only the preference's new value
                    // changes.
                    return true;
                }

                // If switch from on to off
                if (!switchChecked && canDrawOverlays) {
                    // Off with permission sends the remove action; off without permission matches
                    // neither branch, so nothing is sent, and on always sends the show action.
                    Intent intent = new Intent(requireContext(), StreamVPNService.class);
                    intent.setAction("huu.phong.streamvpn.REMOVE_FLOATING_VIEW");
                    // From API 26, startForegroundService is required to start a service from the
                    // background, and it obliges the service to call startForeground promptly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        requireContext().startForegroundService(intent);
                    } else {
                        requireContext().startService(intent);
                    }
                } else if (switchChecked) {
                    Intent intent = new Intent(requireContext(), StreamVPNService.class);
                    intent.setAction("huu.phong.streamvpn.SHOW_FLOATING_VIEW");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        requireContext().startForegroundService(intent);
                    } else {
                        requireContext().startService(intent);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set resource settings for Preference Fragment
        setPreferencesFromResource(R.xml.settings, rootKey);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Top padding of R.dimen.header_size leaves that much space above the first row; with
        // clipToPadding false, rows scroll up into the padded area instead of being cut off.
        recyclerView.setPadding(0, requireContext().getResources().getDimensionPixelOffset(R.dimen.header_size), 0, 0);
        recyclerView.setClipToPadding(false);
        // Forward scroll events to the OnScrolledListener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // The host activity must implement OnScrolledListener, or this cast throws
            // ClassCastException on the first scroll; dx and dy are passed on unchanged.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Send result to the OnScrolledListener
                ((OnScrolledListener) requireActivity()).onScrolled(dx, dy);
            }
        });

        return recyclerView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Properties.REQUEST_DRAW_OVERLAY) {
            // Validate floating
            Setting.getInstance().validateFloating(requireContext());
        }
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground, including after the overlay
        // settings screen closes, so validation sees any permission change made there.
        super.onResume();

        // Validate floating
        Setting.getInstance().validateFloating(requireContext());
    }
}
