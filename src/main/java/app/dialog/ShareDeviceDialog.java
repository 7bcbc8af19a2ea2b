/*
 * Edits one sharing entry: a login and one of three privilege levels, with optional removal.
 * newInstance stores the title, login, privilege and remove-button flag, and sets the target
 * fragment. onCreateDialog restores saved state and wires a watcher that validates the login and
 * gates OK. OK, remove and cancel each dismiss; OK and remove also send login and privilege to the
 * target's onActivityResult, with remove marking its intent with a delete action.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

import app.util2.StringUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ShareDeviceDialog extends DialogFragment {

    private EditText loginField;
    /**
     * Order matters: indexes 0..2 map to privileges 1..3 in both getPrivilege and onCreateDialog.
     */
    private RadioButton[] privButtons = new RadioButton[3];
    private Button okButton;


    private void onNoClicked(View view) {
        dismiss();
    }

    private void onYesClicked(View view) {
        submitShare();
    }

    public static ShareDeviceDialog newInstance(Fragment fragment, int requestCode, String title, String login, int priv, boolean delVisible) {
        ShareDeviceDialog dialog = new ShareDeviceDialog();

        Bundle args = new Bundle();
        args.putString(("TITLE"), title);
        args.putString(("LOGIN"), login);
        args.putInt(("PRIV"), priv);
        args.putBoolean("ARG_DELETEVISIBLE", delVisible);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setTargetFragment(fragment, requestCode);

        return dialog;
    }

    /**
     * Unlike submitShare, this reuses the activity's intent and sets an action, so a removal
     * result carries an action that a share result lacks.
     */
    private void submitDelete() {
        dismiss();

        Intent i = getActivity().getIntent();
        i.setAction("WundaShareDeviceDialog.ACTION_DELETE");
        i.putExtra("LOGIN", loginField.getText().toString().trim());
        i.putExtra("PRIV", getPrivilege());

        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    /**
     * Dismisses before delivering; with no target fragment, the result is dropped.
     */
    private void submitShare() {
        dismiss();

        Intent i  = new Intent();
        i.putExtra("LOGIN", loginField.getText().toString().trim());
        i.putExtra("PRIV", getPrivilege());

        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    /**
     * Returns early while okButton is null, because setText in onCreateDialog fires the watcher
     * before the button is looked up. An invalid login shows an error on the field and disables
     * OK.
     */
    private void validateLogin() {
        if (okButton == null)
            return;
        boolean valid = StringUtils.isValidLogin(loginField.getText().toString().trim());
        loginField.setError(valid ? null : getString(R.string.invalid_format));
        okButton.setEnabled(valid);
    }



    /**
     * The first checked button wins and none checked gives 0; for example, rb_Priv2 checked
     * returns 2.
     */
    private int getPrivilege() {
        if (privButtons[0].isChecked()) return 1;
        if (privButtons[1].isChecked()) return 2;
        if (privButtons[2].isChecked()) return 3;
        return 0;
    }

    private void onRemoveClicked(View view) {
       submitDelete();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw text and the current level, so recreation restores unfinished edits.
        outState.putString("LOGIN", loginField.getText().toString());
        outState.putInt("PRIV", getPrivilege());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String login = getArguments().getString("LOGIN");
        int priv = getArguments().getInt("PRIV");

        // Computed from the argument before saved state is read, so a new entry stays editable
        // after rotation; the login argument must be non-null here.
        boolean isnew = login.length() == 0;

        if (savedInstanceState != null) {
            login = savedInstanceState.getString("LOGIN");
            priv = savedInstanceState.getInt("PRIV");
        }

        MaterialAlertDialogBuilder ab2 = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        View dlg = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_device, null, false);
        ab2.setView(dlg);

        final AlertDialog result = ab2.create();

        loginField = dlg.findViewById(R.id.et_share_device_login);
        loginField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateLogin();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateLogin();
            }
        });
        loginField.setText(login);
        // An existing login is locked, so only its privilege can change.
        loginField.setEnabled(isnew);

        privButtons[0] = dlg.findViewById(R.id.rb_Priv1);
        privButtons[1] = dlg.findViewById(R.id.rb_Priv2);
        privButtons[2] = dlg.findViewById(R.id.rb_Priv3);

        // Any value outside 1..3, such as 0, leaves all three unchecked.
        privButtons[0].setChecked(priv == 1);
        privButtons[1].setChecked(priv == 2);
        privButtons[2].setChecked(priv == 3);

        dlg.findViewById(R.id.btn_remove).setOnClickListener(view -> onRemoveClicked(view));
        dlg.findViewById(R.id.btn_remove).setVisibility(getArguments().getBoolean("ARG_DELETEVISIBLE") ? View.VISIBLE : View.GONE);
        dlg.findViewById(R.id.btn_no).setOnClickListener(view -> onNoClicked(view));
        okButton = dlg.findViewById(R.id.btn_yes);
        okButton.setOnClickListener(view -> onYesClicked(view));

        // Runs once now that okButton exists, so OK starts in the state that matches the prefilled
        // login.
        validateLogin();

        return result;
    }
}
