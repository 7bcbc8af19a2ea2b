package elvolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.binding.FragmentWifiFailedBinding;
import app.help.HelpLinks;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import java.util.ArrayList;

/**
 * Wizard step between the start checks and the Wi-Fi settings. It only shows itself after the hub
 * setup failed (ElvoLioFragment sets the error flag and jumps here by FRAGID): then it tells the
 * user, lists the networks the hub could see, and Try again goes on to the Wi-Fi settings, which
 * read the same flag. Without the flag it passes straight on.
 */
public class WifiNetworkStep extends WizardFragment {
    /**
     * ElvoLioFragment jumps here by this id, and getFragmentType returns it, so both must match.
     */
    public static final String FRAGID = "FW_LormeDex_Failed";
    /**
     * The Wi-Fi settings step reads and clears the flag under this same key.
     */
    public static final String ARG_SHOW_ERROR = "com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_SHOW_ERROR";

    private FragmentWifiFailedBinding binding;

    public static WifiNetworkStep newInstance() {
        return new WifiNetworkStep();
    }

    private void onTryAgainClicked(View v) {
        goNext();
    }

    private void onHelpClicked(View v) {
        HelpLinks.openQuestionPage(getActivity(), R.integer.SupportPage_HowToConnectLormeDexToMyWiFiNetwork);
    }

    /**
     * The list ElvoLioFragment read from the hub's wifi.cgi; null when the hub was never reached.
     */
    private String describeNetworks() {
        // ElvoLioFragment stores the scanned list under this key.
        ArrayList<ElvoLioFragment.ScannedNetwork> nets = getExtras().getParcelableArrayList("DATA_PARAM_NETWORK_LIST");
        if (nets == null) {
            return null;
        }

        // An empty list yields the heading alone.
        String text = getString(R.string.wifi_failed_networks);
        for (ElvoLioFragment.ScannedNetwork net : nets) {
            // One line per network, e.g. ssid Home at -61 gives "Home (-61 dBm)".
            text += "\n" + net.ssid + " (" + net.rssi + " dBm)";
        }
        return text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentWifiFailedBinding.inflate(inflater, container, false);

        binding.btnTryAgain.setOnClickListener(this::onTryAgainClicked);
        binding.moreHelp.getRoot().setOnClickListener(this::onHelpClicked);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag stays set for the Wi-Fi settings step, which clears it.
        if (!getExtras().getBoolean(ARG_SHOW_ERROR, false)) {
            // Checked on every resume, so returning here without the flag passes straight on. The
            // return keeps the error views untouched.
            goNext();
            return;
        }

        String networks = describeNetworks();
        // A null text both hides the view and clears it.
        binding.txtErrorText.setVisibility(networks == null ? View.GONE : View.VISIBLE);
        binding.txtErrorText.setText(networks);
    }

    @Override
    public String getFragmentType() {
        return FRAGID;
    }
}
