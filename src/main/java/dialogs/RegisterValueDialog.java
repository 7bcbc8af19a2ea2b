package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.util2.DataPointSender;
import app.util2.StringUtils;

/**
 * Shows one register's value in an editable text field. OK sends the text together with vid
 * and the register's tid, but only when it was changed, so a read-only value can be viewed and
 * closed without a write.
 */
public class RegisterValueDialog extends DialogFragment {
    private com.teldevio.android.app.api.Register register;
    /**
     * Replaced from the arguments in onCreateDialog.
     */
    private int vid = 0;
    private EditText valueField;

    /**
     * Reports to the parent fragment if it is a DataPointSender, otherwise to the activity. If
     * neither is, the value is dropped.
     */
    private void onOkClicked(DialogInterface dialogInterface, int which) {
        String value = valueField.getText().toString();

        // Compared with the same unescaped text the field was filled with, so an untouched field
        // sends nothing.
        if (value.equals(StringUtils.unescape(register.getRawValue()))) {
            return;
        }

        // The parent fragment is asked first, so a dialog shown from a fragment reaches that
        // fragment even when the activity is also a sender.
        if(getParentFragment() instanceof DataPointSender) {
            ((DataPointSender) getParentFragment()).sendDataPoint(vid, register.tid, value);
        } else if(getActivity() instanceof DataPointSender) {
            ((DataPointSender) getActivity()).sendDataPoint(vid, register.tid, value);
        }
    }

    /**
     * Cancel only closes the dialog, which AlertDialog already does by itself.
     */
    private static void onCancelClicked(DialogInterface dialogInterface, int which) {
    }

    public static RegisterValueDialog newInstance(com.teldevio.android.app.api.Register r) {
        RegisterValueDialog fragment = new RegisterValueDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelable("register", r);
        // The parcel does not carry the parent, so the vid goes in on its own.
        bundle.putInt("vid", r.parent.number);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Read from the arguments, which come back when the fragment is recreated, so the dialog
        // survives a rotation.
        register = getArguments().getParcelable("register");
        vid = getArguments().getInt("vid");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(register.description);

        // Multi-line, so long values such as a dump stay readable.
        valueField = new EditText(getActivity());
        valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Raw values are kept URL-encoded; the field shows the plain text, which the write encodes
        // again.
        valueField.setText(StringUtils.unescape(register.getRawValue()));
        builder.setView(valueField);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which));

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }
}
