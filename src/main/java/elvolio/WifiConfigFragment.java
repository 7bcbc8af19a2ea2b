/*
 * Collects the home Wi-Fi name and password for a setup wizard step, prefilling them from the
 * phone's current Wi-Fi connection. Connection state is read when the view is created, on each
 * resume, and from a Wi-Fi network callback that is registered between resume and pause. Each of
 * these paths ends in postWifiInfo, which moves to the UI thread where applyWifiInfo fills the
 * fields and picks a warning. Passwords are kept in the default shared preferences, keyed by the
 * detected SSID, so returning to a known network refills them. On continue, the trimmed name and
 * password go into the wizard extras before the wizard moves to the next step.
 */
package elvolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogUtils2;
import app.help.HelpLinks;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.util2.Logger;
import app.util2.StringUtils;

import java.util.ArrayList;

public class WifiConfigFragment extends WizardFragment {

    private EditText ssidField;
    private EditText passwordField;
    private TextView warningView;
    private ProgressBar progressBar;

    /**
     * SSID last accepted by applyWifiInfo. It forms the preferences key under which the password
     * is saved and reloaded, and it is reset to empty on every path that shows the warning.
     */
    private String currentSsid = "";

    /**
     * Stays true until the password field first gains or loses focus. After that, Wi-Fi updates no
     * longer overwrite what the user typed.
     */
    private boolean autoFillPassword = true;

    private WifiManager wifiManager;
    private ArrayList scanResults = null;
    private SharedPreferences prefs;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback = null;

    public WifiConfigFragment() {
        // The callback is built here but only used once onResume registers it, and by then
        // onCreateView has set wifiManager.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.debug("Fragment_2_WiFi_Config", "onAvailable: " + wifiManager.getConnectionInfo().getSupplicantState().name());
                // Only a finished supplicant handshake counts, so earlier supplicant states are
                // ignored.
                if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
                    String ssid = StringUtils.getWifiSsid(requireActivity());
                    Logger.debug("Fragment_2_WiFi_Config", "SSID: " + ssid);
                    Logger.debug("Fragment_2_WiFi_Config", "Freq: " + wifiManager.getConnectionInfo().getFrequency());

                    // Network callbacks are not delivered on the main thread, so the result goes
                    // through postWifiInfo instead of touching views here.
                    postWifiInfo(true, wifiManager.getConnectionInfo().getFrequency(), ssid);
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Logger.debug("Fragment_2_WiFi_Config", "onLinkPropertiesChanged");
            }
        };
    }

    private void saveAndContinue() {
        StringUtils.hideKeyboard(getActivity(), passwordField);

        String ssid = ssidField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        // The key uses the detected SSID in currentSsid, not the name the user may have edited in
        // ssidField.
        prefs.edit().putString("wifi_pass" + currentSsid, password).apply();

        // Both values were trimmed above, so leading or trailing spaces in the name or password
        // never reach the next wizard step.
        getExtras().putString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_SSID", ssid);
        getExtras().putString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_PASS", password);
        goNext();
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Fragment_2_WiFi_Config", "CONNECTIVITY_ACTION: " + intent.getAction());

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.debug("Fragment_2_WiFi_Config", "CONNECTIVITY_ACTION: ");

                NetworkInfo wifi = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only a Wi-Fi network reaching CONNECTED triggers a refresh; other network types
                // and states are ignored.
                if ((wifi.getType() == ConnectivityManager.TYPE_WIFI) && (wifi.getState() == NetworkInfo.State.CONNECTED)) {
                    refreshWifiInfo();
                }
            }
        }

    };

    /**
     * Runs on the UI thread and has three outcomes. A connection with a name on a non-5 GHz band
     * hides the warning and returns early. A connection on a 5 GHz band shows the 5G warning. No
     * connection, or an empty name, shows the connection-required text.
     */
    private void applyWifiInfo(boolean connected, String ssid, int freq) {
        progressBar.setVisibility(View.GONE);

        if (connected) {
            if (!TextUtils.isEmpty(ssid)) {
                currentSsid = ssid;
                ssidField.setText(ssid);
                // Fills in the saved password only while the user has not touched the field. A
                // network with nothing saved yields an empty string.
                if (autoFillPassword)
                    passwordField.setText(prefs.getString("wifi_pass" + currentSsid, ""));

                // The frequency is in MHz, and the open range 4900 to 5900 covers the 5 GHz
                // channels. For example, 5180 gives the 5G warning, while 2412 hides the warning.
                if (freq > 4900 && freq < 5900) {
                    Logger.debug("Fragment_2_WiFi_Config", "WiFi 5G");
                    warningView.setText(R.string.setup_wifi_config_5g_warning);

                } else {
                    warningView.setVisibility(View.GONE);
                    return;
                }

            } else {
                Logger.debug("Fragment_2_WiFi_Config", "SSID jest puste");
                warningView.setText(R.string.wifi_connection_is_required);
            }
        } else {
            Logger.debug("Fragment_2_WiFi_Config", "Brak połączenia z WiFi");
            warningView.setText(R.string.wifi_connection_is_required);
        }

        // Every branch that set a warning text reaches this shared tail; only the early return
        // above leaves the warning hidden.
        warningView.setVisibility(View.VISIBLE);
        currentSsid = "";
    }

    private void onContinueClicked(View v) {
        saveAndContinue();
    }

    private void onHelpClicked(View v) {
        HelpLinks.openQuestionPage(getActivity(), R.integer.SupportPage_HowToConnectLormeDexToMyWiFiNetwork);
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        // Any focus change, gained or lost, turns auto-fill off for the rest of the fragment's
        // life.
        autoFillPassword = false;

        if (!hasFocus)
            StringUtils.hideKeyboard(getActivity(), v);
    }

    public static WifiConfigFragment newInstance() {
        return new WifiConfigFragment();
    }

    private void registerWifiCallback() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Limits the callback to Wi-Fi transport networks, so mobile data coming up does not
        // trigger onAvailable.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest.Builder networkRequestBuilder = builder;
        connectivityManager.registerNetworkCallback(
                networkRequestBuilder.build(),
                networkCallback
        );
    }

    /**
     * Paired with registerWifiCallback through onPause and onResume, which keeps exactly one
     * registration per resumed period.
     */
    private void unregisterWifiCallback() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    private void refreshWifiInfo() {
        FragmentActivity act = getActivity();

        // A fragment without an activity skips the refresh instead of reading connection state.
        if (act != null) {
            boolean connected = StringUtils.isWifiConnected(act);
            String ssid = "";
            // Default frequency that is only kept when not connected, and applyWifiInfo does not
            // read it in that case.
            int freq = 2400;

            if (connected) {
                ssid = StringUtils.getWifiSsid(act);
                freq = StringUtils.getWifiFrequency(ssid, act);
            }

            postWifiInfo(connected, freq, ssid);
        }
    }

    // the hub's own access point is not offered as the home network
    private void postWifiInfo(boolean connected, int freq, String ssid) {
        if (ssid.equals("HUB_Switch"))
            return;

        Activity parentActivity = getActivity();

        // The update is dropped once the fragment has no activity; otherwise the views are only
        // touched on the UI thread.
        if (parentActivity != null)
            parentActivity.runOnUiThread(() -> applyWifiInfo(connected, ssid, freq));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("Fragment_2_WiFi_Config", "onCreateView()");

        // The services and preferences must be set before refreshWifiInfo below, because the
        // network callback reads wifiManager and applyWifiInfo reads prefs.
        connectivityManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View layout = inflater.inflate(R.layout.fragment_wifi_setup, container, false);
        TextView txt = layout.findViewById(R.id.txt_info);
        txt.setText(Html.fromHtml(getString(R.string.lormedex_pairing_select_wifi)));

        layout.findViewById(R.id.btn_continue).setOnClickListener(this::onContinueClicked);
        layout.findViewById(R.id.more_help).setOnClickListener(this::onHelpClicked);

        progressBar = layout.findViewById(R.id.pb_wait_for_wifi);
        warningView = layout.findViewById(R.id.txt_5g_warning);

        ssidField = layout.findViewById(R.id.et_wifi_name);
        ssidField.setEnabled(true);

        passwordField = layout.findViewById(R.id.et_wifi_passwd);
        passwordField.setOnFocusChangeListener(this::onPasswordFocusChanged);

        // Runs after every view field is bound, because applyWifiInfo writes to those fields.
        refreshWifiInfo();

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("Fragment_2_WiFi_Config", "onPause()");

        unregisterWifiCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the current state right away, then keeps listening for Wi-Fi networks until
        // onPause unregisters the callback.
        refreshWifiInfo();

        registerWifiCallback();

        // The flag is cleared before the dialog opens, so the pairing-problem dialog appears once
        // per request rather than on every resume.
        if (getExtras().getBoolean("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_SHOW_ERROR", false)) {
            getExtras().putBoolean("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_SHOW_ERROR", false);

            DialogUtils2.showHtmlHelpDialog(getActivity(),
                    getString(R.string.lormedex_pairing_problem_title),
                    getString(R.string.lormedex_pairing_problem_text),
                    getString(R.string.try_again),
                    R.integer.SupportPage_HowToConnectLormeDexToMyWiFiNetwork);
        }
    }
}
