/*
 * Lets the user pick which of seven days should receive a copy of a source day, and hands that
 * choice to a target fragment. newInstance packs the request code, headline and source day into
 * arguments and registers the target. onCreateDialog reads them back, builds the seven checkboxes
 * and restores their ticks after recreation. OK writes the source day and a seven-entry boolean
 * array into an intent and calls the target's onActivityResult.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CopyToDayDialog extends DialogFragment {

    /**
     * Stays -1 until onCreateDialog loads the argument, which must be 0..6 there or indexing
     * dayBoxes fails.
     */
    private int sourceDay = -1;
    private CheckBox[] dayBoxes;

    /**
     * Reads the boxes in order, so index i is day i; for example, boxes 0 and 4 ticked gives
     * {true,false,false,false,true,false,false}. Needs dayBoxes, which only onCreateDialog fills.
     */
    private boolean[] getCheckedDays() {
        boolean[] result = new boolean[7];
        for (int i=0; i<7; i++)
            result[i] = dayBoxes[i].isChecked();
        return result;
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * The result reuses the host activity's own intent, so these extras stay on it. When no target
     * fragment was set, nothing is delivered, but the dialog still closes.
     */
    private void onOkClicked(View view) {
        Intent i = getActivity().getIntent();
        i.putExtra("src_day", sourceDay);
        i.putExtra("cb", getCheckedDays());

        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);

        dismiss();
    }

    public static CopyToDayDialog newInstance(Fragment fragment, int requestCode, String headline, int sourceDay) {
        CopyToDayDialog dialog = new CopyToDayDialog();

        Bundle args = new Bundle();
        args.putInt("ARG_REQUEST_CODE", requestCode);
        args.putString("Title", headline);
        args.putInt("src_day", sourceDay);
        dialog.setArguments(args);
        // Not cancelable, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.setTargetFragment(fragment, requestCode);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("cb", getCheckedDays());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sourceDay = getArguments().getInt("src_day");

        MaterialAlertDialogBuilder ab2 = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        View dlg = getActivity().getLayoutInflater().inflate(R.layout.dialog_copytoday, null, false);
        ab2.setView(dlg);

        final AlertDialog result = ab2.create();

        TextView txt = dlg.findViewById(R.id.txt_title);
        txt.setText(getArguments().getString("Title"));

        dayBoxes = new CheckBox[]{
                dlg.findViewById(R.id.cb_day0),
                dlg.findViewById(R.id.cb_day1),
                dlg.findViewById(R.id.cb_day2),
                dlg.findViewById(R.id.cb_day3),
                dlg.findViewById(R.id.cb_day4),
                dlg.findViewById(R.id.cb_day5),
                dlg.findViewById(R.id.cb_day6)
        };
        dayBoxes[sourceDay].setEnabled(false); // do not copy to itself
        // After recreation, the ticks saved under "cb" override the freshly inflated boxes; the
        // saved array's length bounds the loop.
        if (savedInstanceState != null) {
            boolean[] cb = savedInstanceState.getBooleanArray("cb");
            for (int i=0; i<cb.length; i++)
                dayBoxes[i].setChecked(cb[i]);
        }


        dlg.findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClicked(view));
        dlg.findViewById(R.id.btn_ok).setOnClickListener(view -> onOkClicked(view));

        return result;
    }
}
