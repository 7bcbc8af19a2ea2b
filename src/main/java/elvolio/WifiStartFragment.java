/*
 * Checks that the phone is ready for the Wi-Fi step of pairing, and leaves this screen on its own
 * as soon as it is. Each onResume calls refreshStatus, which tests the Wi-Fi connection, location
 * services, the location permission, Wi-Fi auto-switch and any stored HUB_Switch network. It shows
 * one row per problem and calls goNext when none remain. The row buttons open the matching system
 * settings or ask for the permission, and coming back from those screens resumes the fragment,
 * which reruns the checks.
 */
package elvolio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.util2.StringUtils;

public class WifiStartFragment extends WizardFragment {

    private View wifiEnabledView;
    private View locationEnabledView;
    private View autoswitchView;
    private View storedNetworkView;
    private View permissionView;
    private Button nextButton;

    /**
     * Reports only the GPS provider's state. Each provider query has its own try, so a query that
     * throws counts as disabled instead of propagating.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}

        return gps_enabled;
    }

    // true if a stored "HUB_Switch" network exists and could not be removed
    private boolean hasLormeDexNetwork() {
        try {
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Turns Wi-Fi on as a side effect, so every status refresh may switch the radio on.
            wifiManager.setWifiEnabled(true);

            for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                // Configured SSIDs are stored wrapped in double quotes, so the name is quoted
                // before comparing.
                if (conf.SSID != null && conf.SSID.equals("\"" + "HUB_Switch" + "\"")) {
                    // Matching entries are removed as they are found. Only an entry the system
                    // refuses to remove counts as stored, so a successful removal clears this
                    // problem on the same pass.
                    if (!wifiManager.removeNetwork(conf.networkId))
                        return true;
                }
            }

        } catch (Exception preIgnorable) {
            // Any exception, such as one from a null list of configured networks, is logged and
            // the check reports no stored network.
            preIgnorable.printStackTrace();
        }

        return false;
    }

    private void onPrevClicked(View v) {
        goBack();
    }

    private void onWifiNextClicked(View v) {
        goNext();
    }

    private void onLocationEnableClicked(View v) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Returning from the settings screen resumes the fragment, so onResume reruns every check.
        startActivityForResult(intent, 3);
    }

    private void onWifiEnableClicked(View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 1);
    }

    private void onWifiPermissionClicked(View v) {
        requestLocationPermission();
    }

    private void onWifiStoredClicked(View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
        startActivityForResult(intent, 2);
    }

    private void onWifiAutoswitchClicked(View v) {
        // Opens the same settings screen with the same request code as the stored-network row.
        Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
        startActivityForResult(intent, 2);
    }

    @Override
    public String getFragmentType() {
        return "FW_LormeDex_1_Start";
    }

    public static WifiStartFragment newInstance() {
        return new WifiStartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wifi_start, container, false);
        layout.findViewById(R.id.btn_prev).setOnClickListener(this::onPrevClicked);
        nextButton = layout.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this::onWifiNextClicked);
        layout.findViewById(R.id.btn_location_enabled).setOnClickListener(this::onLocationEnableClicked);
        layout.findViewById(R.id.btn_wifi_enabled).setOnClickListener(this::onWifiEnableClicked);
        layout.findViewById(R.id.btn_wifi_permission).setOnClickListener(this::onWifiPermissionClicked);
        layout.findViewById(R.id.btn_wifi_stored).setOnClickListener(this::onWifiStoredClicked);
        layout.findViewById(R.id.btn_wifi_autoswitch).setOnClickListener(this::onWifiAutoswitchClicked);

        wifiEnabledView = layout.findViewById(R.id.ll_wifi_enabled);
        locationEnabledView = layout.findViewById(R.id.ll_location_enabled);
        autoswitchView = layout.findViewById(R.id.ll_wifi_autoswitch);
        storedNetworkView = layout.findViewById(R.id.ll_wifi_storednetwork);
        permissionView = layout.findViewById(R.id.ll_wifi_permission);

        return layout;
    }

    private void requestLocationPermission() {
        // Asks only when neither permission is granted, since either one is enough; otherwise the
        // status is refreshed at once.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the activity, so its result is delivered to the activity,
            // not to this fragment.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
           refreshStatus();
        }
    }

    // updates the problem views; returns true if any blocking problem is shown
    private boolean refreshStatus() {
        FragmentActivity act = getActivity();
        if (act == null)
            return false;

        boolean wifiEnabled = StringUtils.isWifiConnected(act);
        boolean autoswitch = StringUtils.isWifiAutoSwitchEnabled(act);
        boolean storedNetwork = hasLormeDexNetwork();
        // Needed only when both fine and coarse location are denied.
        boolean permissionNeeded = ((ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED);
        boolean locationEnabled = isGpsEnabled();

        // The Wi-Fi and location rows appear when their check fails, while the auto-switch,
        // stored-network and permission rows appear when their check is true.
        wifiEnabledView.setVisibility(wifiEnabled ? View.GONE : View.VISIBLE);
        locationEnabledView.setVisibility(locationEnabled ? View.GONE : View.VISIBLE);
        autoswitchView.setVisibility(autoswitch ? View.VISIBLE : View.GONE);
        storedNetworkView.setVisibility(storedNetwork ? View.VISIBLE : View.GONE);
        permissionView.setVisibility(permissionNeeded ? View.VISIBLE : View.GONE);

        // Example: Wi-Fi connected, GPS on, coarse location granted, auto-switch off and no stored
        // network gives false, so onResume moves on.
        return !wifiEnabled || autoswitch || storedNetwork || permissionNeeded || !locationEnabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A false result, which a detached fragment also yields, advances the wizard
        // automatically; otherwise the screen waits with the problem rows shown.
        if (!refreshStatus())
            goNext();
    }
}
