/*
 * Shows the current device's transfer code and validity, and lets the user remove it or create a
 * new one. Each request calls manageGa with the device id and a mode number. The call runs through
 * runWithProgress on a worker thread, and the XML reply is parsed on the UI thread. onResume
 * requests mode 0. After each reply codeState holds the mode a button press will send: 2 when the
 * code is "null", and 1 when a code is present.
 */
package app.ui.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransferCodeFragment extends BaseDeviceFragment {

    /**
     * Set only in showCode, to 1 or 2. The button stays disabled until showCode has run, so a
     * press never sends the initial 0.
     */
    private int codeState = 0;

    private TextView codeText;
    private TextView validText;
    private Button actionButton;

    private void onCodeLoaded(Document xml) {
        showCode(xml);
    }

    private void fetchCode(int state) throws ApiException {
        // Blocking call on the runWithProgress worker thread. An ApiException propagates to the
        // base class's error dialog.
        Document xml = MyApp.getApiClient().manageGa(MyApp.getApiConfig().getDeviceId(), state);
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                () -> onCodeLoaded(xml)
            );
        }
    }

    private void onActionClicked(View v) {
        requestCode(codeState);
    }

    private void requestCode(int mode) {
        runWithProgress(() -> fetchCode(mode));
    }

    private void showCode(Document xml) {
        Element rootElement = xml.getDocumentElement();
        // Uses the first gacode element only. The code expects at least one to be present.
        Element gacode = (Element) rootElement.getElementsByTagName("gacode").item(0);

        String code = gacode.getAttribute("code");
        String valid = gacode.getAttribute("valid");
        // Comparing the attribute to the literal text "null", ignoring case, is how an inactive
        // code is detected.
        if (code.toLowerCase().equals("null")) {
            codeText.setText(R.string.transfer_code_inactive);
            validText.setText("---");
            codeState = 2;
            actionButton.setText(R.string.transfer_code_create_new);
        } else {
            codeText.setText(code);
            validText.setText(valid);
            codeState = 1;
            actionButton.setText(R.string.transfer_code_remove);
        }
        actionButton.setEnabled(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_code, container, false);

        codeText = view.findViewById(R.id.txt_ga_code);
        validText = view.findViewById(R.id.txt_ga_validtime);
        actionButton = view.findViewById(R.id.btn_transfer_code);
        // Kept disabled until the first reply sets codeState and the button label.
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(
                v -> onActionClicked(v)
        );

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        requestCode(0);
    }

    @Override
    public String getTitle() {
        return getString(R.string.transfer_code);
    }
}
