package elvolio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

/**
 * Last step when a hub is replaced: the new hub (ARG_HUB_ID, registered by the setup step) gets
 * the cloud backup of the hub it replaces (ARG_CURRENT_HUB_ID, whose backup the first step
 * checked), then the wizard ends.
 */
public class ConnectionStep extends WizardFragment {
    private Button restoreButton;

    /**
     * Stays -1 until onCreateView reads the extras, and also when the key is missing. It is sent
     * to restoreDevice unchanged.
     */
    private int hubId = -1;

    private int currentHubId = -1;

    private void onRestoreClicked(View v) {
        restoreBackup();
    }

    private void restoreBackup() {
        // Disabled during the request; success leaves the wizard, an error enables it again.
        restoreButton.setEnabled(false);
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            @Override
            public void execute() throws ApiException {
                // Runs off the main thread. An ApiException lands in onError.
                MyApp.getApiClient().restoreDevice(hubId, currentHubId);
            }

            @Override
            public void onError(Activity activity, Exception e) {
                super.onError(activity, e);
                restoreButton.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                goNext();
            }
        });
    }

    public static ConnectionStep newInstance() {
        return new ConnectionStep();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wizard_hub_connection, container, false);

        // The setup step and TransferCodeStep write the hub id under this full key, so the string
        // must stay identical.
        hubId = getExtras().getInt("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_ID", -1);
        currentHubId = getExtras().getInt("ARG_CURRENT_HUB_ID", -1);

        TextView txt = layout.findViewById(R.id.txt_info);
        // The string holds HTML markup, so it is parsed rather than shown raw.
        txt.setText(Html.fromHtml(getString(R.string.wizard_hub_restore_info)));

        restoreButton = layout.findViewById(R.id.btn_restore);
        // Kept in a field so restoreBackup can disable it during the request.
        restoreButton.setOnClickListener(this::onRestoreClicked);

        return layout;
    }
}
