/*
 * Shows the final pairing screen, confirming the device by name and, when requested, letting the
 * user name it. In that case the VID that the pairing step stored in the shared extras identifies
 * the device. Submitting writes the trimmed name as a register value and reinitializes the store
 * inside a progress dialog before advancing. Without a name request, the action button advances at
 * once.
 */
package com.teldevio.android.app.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.util2.StringUtils;

import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

public class WizardPairSuccessFragment extends WizardFragment {

    private EditText nameEditText;
    /**
     * Stays -1 unless onCreateView reads it from the extras, which happens only when a name is
     * requested.
     */
    private int vid = -1;
    private boolean enterName = false;

    private void onMoreHelpClicked(View v) {
        HelpLinks.openHelp(getActivity(), "HELP_Wizard_PairSuccess");
    }

    private void onActionClicked(View v) {
        submitName();
    }


    public static WizardPairSuccessFragment newInstance(String deviceName, boolean requestDeviceName) {
        WizardPairSuccessFragment fragment = new WizardPairSuccessFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_DEVICE_NAME", deviceName);
        bundle.putBoolean("ARG_ENTER_NAME", requestDeviceName);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void submitName() {

        // vid and nameEditText are set only when enterName is true, so this branch depends on
        // onCreateView having run with that flag.
        if (enterName) {

            DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {

                @Override
                public void execute() throws ApiException {
                    // The text is trimmed, then cut to 32 characters, so "  Kitchen  " is stored
                    // as "Kitchen".
                    getApiClient().setRegisterValue(vid, "name", StringUtils.truncate(nameEditText.getEditableText().toString().trim(), 32));
                    getApiClient().initStore(getActivity());
                }

                @Override
                public void onSuccess() {
                    goNext();
                }

            });

        } else {
            goNext();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wizard_pair_success, container, false);

        TextView infoText = ((TextView) view.findViewById(R.id.tv_InfoText));
        // A missing device name argument falls back to "" in the message.
        infoText.setText(getString(R.string.wizard_pair_successfully, getArguments().getString("ARG_DEVICE_NAME", "")));

        view.findViewById(R.id.more_help).setOnClickListener((v) -> onMoreHelpClicked(v));

        view.findViewById(R.id.btn_action).setOnClickListener((v) -> onActionClicked(v));

        enterName = getArguments().getBoolean("ARG_ENTER_NAME");
        View nameView = view.findViewById(R.id.ll_enter_device_name);
        nameView.setVisibility(enterName ? View.VISIBLE : View.GONE);

        if (enterName) {
            // ARG_DEVICE_VID is written by the pairing step. The prefill uses the ARG_DEVICE_NAME
            // key from the extras, which is separate from the same-named argument used for the
            // info text.
            vid = getExtras().getInt("ARG_DEVICE_VID");
            nameEditText = view.findViewById(R.id.et_DeviceName);
            nameEditText.setText(getExtras().getString("ARG_DEVICE_NAME"));
        }

        return view;

    }

}
