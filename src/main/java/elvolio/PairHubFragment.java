/*
 * Pairs a hub with the user's account, either automatically from a serial and hash that the finder
 * step put in the wizard extras, or from a serial and device key the user types in. With a serial
 * present, the entry card is hidden and onResume starts pairHub at once. Otherwise
 * SerialTextWatcher groups the typed characters and onPairClicked reads them. pairHub chooses hash
 * or UTID pairing, and on success stores the new device id in the extras for the naming step and
 * advances.
 */
package elvolio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import app.dialog.DialogUtils2;

import app.device.ApiClient;
import app.device.DeviceAddResult;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.wizard.WizardFragment;

import java.util.LinkedList;

public class PairHubFragment extends WizardFragment {
    public static final String FRAGID = "PAIR";
	
    private EditText serialField;
	
    private EditText keyField;
	
    private Button pairButton;
	
    private CardView cardView;
	
    private boolean hasSerial = false;
    
	private String serialArg;
	
	private String hashArg;
	
	private String utidArg;

    /**
     * Regroups an EditText's text after each edit. It strips every separator, cuts the text to
     * maxLength characters, then puts a separator after each full group that has characters
     * following it. With group size 4 and length 16, typing "123456789" shows "1234 5678 9", while
     * "12345678" shows "1234 5678" with no trailing separator.
     */
    public static class SerialTextWatcher implements TextWatcher {
	
        private final EditText field;
		
        private boolean formatting = false;
		
        private String separatorText;
		
        private char separator;
		
        private int groupSize;
		
        private int maxLength;

        public SerialTextWatcher(EditText field, int groupSize, char separator, int maxLength) {
            this.field = field;
            this.groupSize = groupSize;
            this.separator = separator;
            this.separatorText = String.valueOf(separator);
            this.maxLength = maxLength;
        }

        public void afterTextChanged(Editable s) {
            String current = s.toString();

            // Editing s below fires this watcher again; the flag makes those nested calls return
            // at once.
            if (formatting) {
                return;
            }

            formatting = true;

            LinkedList<Integer> seps = new LinkedList<>();
            int ix = current.indexOf(separator);
            while (ix >= 0) {
                seps.offerLast(ix);
                ix = current.indexOf(separator, ix + 1);
            }

            // Separators are deleted from last to first so the positions recorded above stay valid
            // as characters are removed.
            while (!seps.isEmpty()) {
                int pos = seps.removeLast();
                s.delete(pos, pos + 1);
            }

            // The limit counts characters without separators, since those were stripped above.
            if (s.length() > maxLength) {
                s.delete(maxLength, s.length());
            }

            int pos = 0;
            // pos counts the separators inserted so far, so the next one belongs at
            // groupSize*(pos+1)+pos. It is added only while that index lies before the end of the
            // text.
            while (pos + groupSize * (1 + pos) < s.length()) {
                s.insert(groupSize * (pos + 1) + pos, separatorText);
                pos++;
            }

            int cursor = field.getSelectionStart();
            // A cursor sitting just after a separator is moved before it.
            if (cursor > 0) {
                if (s.charAt(cursor - 1) == separator) {
                    field.setSelection(cursor - 1);
                }
            }

            formatting = false;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }


    private void onPairClicked(final View v) {
        // Manual entry: the typed serial and key, without the separators the watchers put in.
        if (!this.hasSerial) {
            // Spaces are removed because both watchers use a space as their separator.
            serialArg = serialField.getText().toString().replace(" ", "");
            utidArg = keyField.getText().toString().replace(" ", "");
        }
		pairHub();
    }
	

    public static PairHubFragment newInstance() {
        PairHubFragment frag = new PairHubFragment();

        return frag;
    }

    /**
     * Reached only on the automatic path, where an ApiException is turned into its localized
     * message. The positive choice retries pairHub with the same arguments, and the negative one
     * finishes the hosting activity.
     */
    private void showPairError(Exception ee) {
        if (getActivity() != null) {
            String msg = ee.getLocalizedMessage();
            if (ee instanceof ApiException) {
                msg = ((ApiException)ee).localize(getActivity());
            }
            DialogUtils2.YesNoCallback callback = new DialogUtils2.YesNoCallback() {
                @Override
                public void onPositive() {
                    pairHub();
                }

                @Override
                public void onNegative() {
                    getActivity().finish();
                }
            };
            DialogUtils2.showYesNoDialogFull(getActivity(), getString(com.wundasmart.app.R.string.pair_device), msg, getString(com.wundasmart.app.R.string.cancel), getString(com.wundasmart.app.R.string.try_again), callback);
        }
    }
	
	private void pairHub() {
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
		
            private DeviceAddResult result = null;

            @Override
            public void execute() throws ApiException {
                // Hash mode is used whenever a hash came from the finder step; otherwise the UTID
                // identifies the device. The hub gets the default name string, which
                // HubNameFragment can replace.
                ApiClient.PairMode mode = hashArg == null ? ApiClient.PairMode.UTID : ApiClient.PairMode.Hash;
                String devId = hashArg == null ? utidArg : hashArg;
                String deviceName = getString(com.wundasmart.app.R.string.wizard_hub_default_name);
                result = MyApp.getApiClient().addDeviceByMode(mode, serialArg, devId, deviceName, false);
            }

            @Override
            public void onError(Activity activity, Exception e) {
                // The automatic path has no form to correct, so a retry dialog is offered; manual
                // entry falls back to the default handling and leaves the typed fields as they
                // are.
                if (hasSerial) {
                    showPairError(e);
                } else {
                    super.onError(activity, e);
                }
            }

            @Override
            public void onSuccess() {
                // The new device id goes under the key HubNameFragment reads as its hub id.
                getExtras().putInt("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_ID", result.devId);
                goNext();
            }
        });		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(com.wundasmart.app.R.layout.fragment_wizard_hub_setup_finish, container, false);

        this.cardView = (CardView) layout.findViewById(com.wundasmart.app.R.id.cv_main);

        this.serialField = (EditText) layout.findViewById(com.wundasmart.app.R.id.et_serialnumber);
		this.keyField = (EditText) layout.findViewById(com.wundasmart.app.R.id.et_devicekey);
        this.pairButton = (Button) layout.findViewById(com.wundasmart.app.R.id.btn_pairhub);

        String serial = getExtras().getString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_SN");
        String hash = getExtras().getString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_HASH");
        String utid = getExtras().getString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_UTID");

		serialArg = serial;
		hashArg = hash;
		utidArg = utid;
		
        // A non-null serial alone selects the automatic path; hash and UTID are not checked here.
        this.hasSerial = serial != null;

        if (this.hasSerial) {
            this.cardView.setVisibility(View.GONE);
        } else {
            this.serialField.setText("");
            this.keyField.setText("");
            // Keys take up to 16 characters shown in groups of 4; serials take up to 32 characters
            // in groups of 6.
            SerialTextWatcher keyTextWatcher = new SerialTextWatcher(keyField, 4, ' ', 16);
            this.keyField.addTextChangedListener(keyTextWatcher);
            SerialTextWatcher snTextWatcher = new SerialTextWatcher(serialField, 6, ' ', 32);
            this.serialField.addTextChangedListener(snTextWatcher);
        }

		pairButton.setOnClickListener( v-> onPairClicked( v ) );
		
        return layout;
    }

	
	@Override
    public String getFragmentType() {
        return FRAGID;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the automatic path, pairing starts every time the fragment resumes, not only the
        // first time.
        if (this.hasSerial) {
			pairHub();
        }
    }
}
