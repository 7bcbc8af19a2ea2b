/*
 * Final wizard step that lets the user name the newly paired hub and pick one of four icons, then
 * saves both through the API client. The hub id and a suggested name come from the wizard extras,
 * where the pairing step stores the id. On success the chosen name is written back into the extras
 * and the wizard advances.
 */
package elvolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.wizard.WizardFragment;

public class HubNameFragment extends WizardFragment {
    private EditText nameField;
	
    private RadioButton[] iconButtons = new RadioButton[4];
	
    private Button finishButton;
	
    private int hubId = -1;

    /**
     * An empty trimmed name is rejected with a toast; a missing hub id (still -1) makes the tap do
     * nothing.
     */
    private void renameHub(String newName, int selectedIndex) {
        if (newName.length() == 0) {
            Toast.makeText(getActivity(), com.wundasmart.app.R.string.this_field_can_not_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hubId < 0) {
            return;
        }
        // Disabled while the request runs so repeated taps cannot send it twice; onError turns it
        // back on so the user can retry.
        this.finishButton.setEnabled(false);
        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
            public void execute() throws ApiException {
                MyApp.getApiClient().setDeviceParams(hubId, newName, selectedIndex);
            }

            @Override
            public void onError(Activity activity, Exception ee) {
                super.onError(activity, ee);
                finishButton.setEnabled(true);
            }

            public void onSuccess() {
                // The name is stored under two keys for later steps.
                getExtras().putString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_NAME", newName);
                getExtras().putString("com.wundasmart.app.DATA_DEVICE_NAME", newName);
                goNext();
            }
        });
    }

    /**
     * Returns the index of the first checked icon button, or 0 when none is checked, so the first
     * icon is the default.
     */
    private int selectedIconIndex() {
        for (int i = 0; i < iconButtons.length; i++) {
            if (iconButtons[i].isChecked()) {
                return i;
            }
        }
        return 0;
    }

    private void onFinishClicked(View v) {
        String newName = nameField.getEditableText().toString().trim();
        int iconIndex = selectedIconIndex();

        renameHub(newName, iconIndex);
    }
	

    public static HubNameFragment newInstance() {
        HubNameFragment frag = new HubNameFragment();

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = layoutInflater.inflate(com.wundasmart.app.R.layout.wizard_lormedex_4_finish, container, false);

        // -1 marks a missing id, which renameHub treats as nothing to save.
        this.hubId = getExtras().getInt("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_ID", -1);
        String hubName = getExtras().getString("com.teldevio.android.app.wizard.lormedex.FragmentWizard_2_Wifi_Config.ARG_HUB_NAME", "My Hub");

        this.nameField = layout.findViewById(com.wundasmart.app.R.id.et_hubname);
        this.nameField.setText(hubName);

        this.iconButtons = new RadioButton[]{
            layout.findViewById(com.wundasmart.app.R.id.rb_roomicon1),
            layout.findViewById(com.wundasmart.app.R.id.rb_roomicon2),
            layout.findViewById(com.wundasmart.app.R.id.rb_roomicon3),
            layout.findViewById(com.wundasmart.app.R.id.rb_roomicon4)
        };
		
        this.finishButton = layout.findViewById(com.wundasmart.app.R.id.btn_finish);

		finishButton.setOnClickListener( v-> onFinishClicked( v ) );
		
        return layout;
    }  

}
