package elvolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wizard step that takes over a system with the transfer code its owner created, and passes the
 * system's id on for the naming step.
 */
public class TransferCodeStep extends WizardFragment {
    private EditText codeField;

    private Button continueButton;

    private void onContinueClicked(View v) {
        // Trimmed first, so a code of only spaces counts as empty.
        String code = codeField.getEditableText().toString().trim();

        if (code.length() == 0) {
            Toast.makeText(getActivity(), R.string.this_field_can_not_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only with a non-empty code.
        moveSystem(code);
    }

    private void moveSystem(String code) {
        // Disabled during the request; success leaves the screen, an error enables it again.
        continueButton.setEnabled(false);
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {

            // Written by execute in the background and read by onSuccess; stays -1 until the reply
            // is parsed.
            private int devId = -1;

            @Override
            public void execute() throws ApiException {
                // No new name here: the naming step that follows sets it.
                Document d = MyApp.getApiClient().moveDevice(code, null, 0);
                // The id is taken from the first device element of the reply.
                Element device = (Element) d.getDocumentElement().getElementsByTagName("device").item(0);
                devId = Integer.parseInt(device.getAttribute("id"));
            }

            @Override
            public void onError(Activity activity, Exception e) {
                super.onError(activity, e);
                continueButton.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                // Passes the system id on, for the naming step to read.
                getExtras().putInt("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_ID", devId);
                goNext();
            }
        });
    }

    public static TransferCodeStep newInstance() {
        return new TransferCodeStep();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wizard_transfer_code, container, false);

        codeField = layout.findViewById(R.id.et_transfer_code);
        continueButton = layout.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this::onContinueClicked);

        return layout;
    }
}
