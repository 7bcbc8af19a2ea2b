/*
 * Asks for an email address for password recovery, prefilled from the argument, and reports the
 * trimmed entry to the host. onAttach insists that the host context implements OnCompleteListener,
 * which lets the send button cast getContext to it. The typed text is saved across recreation and
 * takes precedence over the argument.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.wundasmart.app.R;

public class PasswordRecoveryDialog extends DialogFragment {
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface OnCompleteListener {
        public void onComplete(String email);
    }

    private EditText emailField;

    public static PasswordRecoveryDialog newInstance(String mail) {
        PasswordRecoveryDialog dialog = new PasswordRecoveryDialog();

        Bundle args = new Bundle();
        args.putString("mail", mail);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Failing here, at attach time, keeps the cast in onSendClicked from failing later when the
     * user presses send.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (!(context instanceof OnCompleteListener))
            throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what the user typed, untrimmed, so that recreation restores the unfinished entry
        // instead of the original argument.
        outState.putString("mail", emailField.getEditableText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_lost_password, null);
        emailField = v.findViewById(R.id.et_login);

        String mail = getArguments().getString("mail");
        if (savedInstanceState != null)
            mail = savedInstanceState.getString("mail");
        emailField.setText(mail);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.password_recovery)
                .setView(v)
                .setPositiveButton(R.string.send_email, (DialogInterface.OnClickListener) (dialog, which) -> onSendClicked(dialog, which))
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) (dialog, which) -> onCancelClicked(dialog, which));
        return builder.create();
    }

    private void onSendClicked(DialogInterface dlg, int which) {
        // Send the entered address back to the host

        OnCompleteListener hoster = (OnCompleteListener) getContext();
        hoster.onComplete(emailField.getEditableText().toString().trim());

        dlg.dismiss();
    }

    /**
     * Static because it needs nothing from the fragment; cancel only closes the dialog, and the
     * host is not told.
     */
    static private void onCancelClicked(DialogInterface dlg, int which) {
        dlg.dismiss();
    }
}
