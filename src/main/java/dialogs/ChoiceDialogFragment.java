/*
 * Shows a single-choice dialog for a register's options and sends the picked option's key through
 * whichever host implements DataPointSender. newInstance stores the register and its parent number
 * in the arguments. onCreateDialog reads them back, fills an adapter with ChoiceItem entries and
 * preselects the entry that matches the register's current value. onItemPicked dismisses the
 * dialog and sends the key.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import app.util2.DataPointSender;
import app.util2.StringUtils;

public class ChoiceDialogFragment extends DialogFragment {
    private com.teldevio.android.app.api.Register register;
    /**
     * Parent number of the register, read from the arguments in onCreateDialog and passed as the
     * first argument to sendDataPoint.
     */
    private int vid = 0;

    /**
     * The parent fragment is preferred over the activity; if neither implements DataPointSender,
     * the pick is dropped after the dialog is dismissed.
     */
    private void onItemPicked(ArrayAdapter aa, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();

        ChoiceItem item = (ChoiceItem) aa.getItem(which);

        if(getParentFragment() instanceof DataPointSender) {
            ((DataPointSender) getParentFragment()).sendDataPoint(vid, register.tid, item.value);
        } else if(getActivity() instanceof DataPointSender) {
            ((DataPointSender) getActivity()).sendDataPoint(vid, register.tid, item.value);
        }
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int which) {
    }


    public static ChoiceDialogFragment newInstance(com.teldevio.android.app.api.Register r) {
        ChoiceDialogFragment fragment= new ChoiceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("register", r);
        // Stored apart from the parcelled register so that onCreateDialog can read it as a plain
        // int.
        bundle.putInt("vid", r.parent.number);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        register = getArguments().getParcelable("register");
        vid = getArguments().getInt("vid");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(register.description);

        final ArrayAdapter aa = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice);

        // Stays -1 when no key matches, which leaves the list with nothing checked; if several
        // keys match, the last one wins.
        int idx = -1;

        for(int i = 0; i < register.getOptions().size(); i++) {
            aa.add(new ChoiceItem(((com.teldevio.android.app.api.Register.Choice) register.getOptions().get(i)).key, ((com.teldevio.android.app.api.Register.Choice) register.getOptions().get(i)).label));

            // Keys are compared against the unescaped raw value, not the raw value itself.
            if(((com.teldevio.android.app.api.Register.Choice) register.getOptions().get(i)).key.equals(StringUtils.unescape(register.getRawValue()))) {
                idx = i;
            }
        }

        // The lambda passes the same adapter to onItemPicked, so the picked index maps back to its
        // ChoiceItem.
        builder.setSingleChoiceItems(aa, idx, (dialog, which) -> onItemPicked(aa, dialog, which));

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        return builder.create();
    }

    /**
     * Adapter entry that pairs the key sent on pick with the label shown; ArrayAdapter displays
     * toString, which returns the label.
     */
    class ChoiceItem {
        public String value;
        public String label;

        public ChoiceItem(String v, String l) {
            value = v;
            label = l;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
