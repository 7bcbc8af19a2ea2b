/*
 * Shows a dialog where a number is picked with a seek bar or plus/minus buttons, held between a
 * minimum and maximum and moved in fixed steps. The static factories pack title, range, step, unit
 * and ids into the fragment arguments. onCreateDialog unpacks them and wires the views, and every
 * change then goes through applyValue, which clamps the value and syncs the text and seek bar. On
 * confirm, the effective value is sent to the first DataPointSender found.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import app.util2.DataPointSender;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog mit der Kontrolle über eine Slider-Bar
 *
 */
public class DialogFactory extends androidx.fragment.app.DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The framework recreates fragments through this no-argument constructor, so all input travels
     * in the argument bundle.
     */
    public DialogFactory() {
        // Required empty public constructor
    }

    // Input
    private int valueId;
    private String typeId;
    private float minValue = Float.MIN_VALUE;
    private float maxValue = Float.MAX_VALUE;
    private float value = 0;
    private float step = 1;
    private String unit;
    // Display-Factor
    private float scale = 1;
    private float factor = 1;
    /**
     * NaN means there is no disable option, so the checkbox stays unwired and applyValue never
     * takes its disabled branch.
     */
    private float disabledValue = Float.NaN;

    // Controls
    private TextView minValueView;
    private TextView maxValueView;
    private TextView currentValueView;
    private SeekBar seekBar;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private CheckBox activeCheckBox;
    private DecimalFormat decimalFormat;

    /**
     * Dismisses, then sends the effective value times factor. Any locale comma is replaced by a
     * dot, so 2.5 goes out as "2.5" in a German locale, and NaN goes out as "nan". The target
     * fragment, parent fragment and activity are tried in that order; if none is a
     * DataPointSender, nothing is sent.
     */
    private void confirmValue(View view) {
        onCancelClicked(view);
        String multipliedValueString = "nan";
        if (!Float.isNaN(getEffectiveValue()))
            multipliedValueString = decimalFormat.format(getEffectiveValue() * factor).replace(",", ".");
        if (this.getTargetFragment() instanceof DataPointSender) {
            ((DataPointSender)this.getTargetFragment()).sendDataPoint(valueId, typeId, multipliedValueString);
        } else if (this.getParentFragment() instanceof DataPointSender) {
            ((DataPointSender)this.getParentFragment()).sendDataPoint(valueId, typeId, multipliedValueString);
        } else if (this.getActivity() instanceof DataPointSender) {
            ((DataPointSender)this.getActivity()).sendDataPoint(valueId, typeId, multipliedValueString);
        }
    }

    /**
     * The value id comes from the register's parent number, while the disabled value and the
     * factor are fixed at NaN and 1.
     */
    public static DialogFactory newInstanceFromConfig(Fragment callerFragment, Register register) {
        DialogFactory frag = new DialogFactory();
        Bundle args = new Bundle();
        args.putString("Title", register.description);
        args.putFloat("Value", register.parseFloatValue(0));
        args.putFloat("Min", register.parseValueMin(0));
        args.putFloat("Max", register.parseValueMax(0));
        args.putFloat("Step", register.parseValueStep(0));
        args.putFloat("DisabledValue", Float.NaN);
        args.putFloat("Factor", 1);
        args.putInt("VID", register.parent.number);
        args.putString("TID", register.tid);
        args.putString("Unit", register.unit);
        frag.setArguments(args);
        frag.setTargetFragment(callerFragment, 0);
        return frag;
    }

    /**
     * Uses the same keys as newInstanceFromConfig, filled from the parameters; the caller becomes
     * the target fragment that receives the result.
     */
    public static DialogFactory newInstance(Fragment callerFragment, String title, int valueId, String typeId, String unit, float currentValue, float minValue, float maxValue, float valueStep) {
        DialogFactory frag = new DialogFactory();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putFloat("Value", currentValue);
        args.putFloat("Min", minValue);
        args.putFloat("Max", maxValue);
        args.putFloat("Step", valueStep);
        args.putFloat("DisabledValue", Float.NaN);
        args.putFloat("Factor", 1);
        args.putInt("VID", valueId);
        args.putString("TID", typeId);
        args.putString("Unit", unit);
        frag.setArguments(args);
        frag.setTargetFragment(callerFragment, 0);
        return frag;
    }

    /**
     * Checking applies 0, which is clamped into range. Unchecking applies disabledValue itself,
     * which always takes applyValue's disabled branch and leaves value unchanged.
     */
    private void onDisabledToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            applyValue(0);
        } else {
            applyValue(disabledValue);
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Only the current value is saved, and onCreateDialog prefers it over the initial argument;
     * everything else is reread from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("Value", value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        unit = getArguments().getString("Unit");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.wunda_dialog_inputnumber, null, false);
        builder.setView(dialogView);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        TextView txtTitle = dialogView.findViewById(R.id.txt_title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txt = dialogView.findViewById(R.id.txt_text);
        txt.setText(getArguments().getString("Title"));

        activeCheckBox = dialogView.findViewById(R.id.cb_active);
        minValueView = dialogView.findViewById(R.id.txt_ValueMin);
        maxValueView = dialogView.findViewById(R.id.txt_ValueMax);
        currentValueView = dialogView.findViewById(R.id.txt_CurrentValue);
        seekBar = dialogView.findViewById(R.id.seekBar);
        plusButton = dialogView.findViewById(R.id.btn_ValueFloatPlus);
        minusButton = dialogView.findViewById(R.id.btn_ValueFloatMinus);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        valueId = getArguments().getInt("VID");
        typeId = getArguments().getString("TID");
        minValue = getArguments().getFloat("Min");
        maxValue = getArguments().getFloat("Max");
        step = getArguments().getFloat("Step");
        factor = getArguments().getFloat("Factor");
        if (savedInstanceState != null) {
            value = savedInstanceState.getFloat("Value");
        } else {
            value = getArguments().getFloat("Value");
        }
        // A step of 1 or more shows whole numbers, and any smaller step shows one decimal, so step
        // 0.05 is still rounded to one place.
        decimalFormat = new DecimalFormat(step >= 1 ? "0" : "0.0");
        // Seek bar positions count steps: with min 10, max 30 and step 0.5, scale is 2 and the
        // bar's max is (30 - 10) * 2 = 40.
        scale = 1 / step;
        disabledValue = getArguments().getFloat("DisabledValue");

        if (!Float.isNaN(disabledValue)) {
            activeCheckBox.setVisibility(Float.isNaN(disabledValue) ? View.GONE : View.VISIBLE);
            // Checked means active, that is, the value lies below the disabled value.
            activeCheckBox.setChecked(value < disabledValue);
            activeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onDisabledToggled(buttonView, isChecked));
        }

        minValueView.setText(decimalFormat.format(minValue));
        maxValueView.setText(decimalFormat.format(maxValue));
        currentValueView.setText(decimalFormat.format(value) + " " + unit);
        seekBar.setMax((int) ((maxValue - minValue) * scale));
        seekBar.setOnSeekBarChangeListener(this);

        // Runs the initial value through the same clamping and sync as later changes.
        applyValue(value);

        // Add action buttons
        dialogView.findViewById(R.id.btn_no).setOnClickListener((view) -> onCancelClicked(view));
        dialogView.findViewById(R.id.btn_yes).setOnClickListener((view) -> confirmValue(view));

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Each button moves the value one step, and applyValue clamps it, so plus at max stays at
        // max.
        if (v.getId() == R.id.btn_ValueFloatMinus) {
            applyValue(value - step);
        } else if (v.getId() == R.id.btn_ValueFloatPlus) {
            applyValue(value + step);
        }
    }

    /**
     * When a disabled value is set and newValue is not below it, the dialog shows "---", locks the
     * controls and keeps value unchanged. Otherwise it clamps: 31 in range 10..30 with scale 2
     * becomes 30 at progress 40. The callback from setProgress arrives with fromUser false, so it
     * is ignored and there is no loop.
     */
    private void applyValue(float newValue) {
        if (!Float.isNaN(disabledValue) && !(newValue < disabledValue)) {
            currentValueView.setText("---");
            seekBar.setEnabled(false);
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
        } else {
            if (newValue < minValue)
                value = minValue;
            else if (newValue> maxValue)
                value = maxValue;
            else
                value = newValue;
            currentValueView.setText(decimalFormat.format(value) + " " + unit);
            seekBar.setProgress((int) ((value - minValue) * scale));
            seekBar.setEnabled(true);
            plusButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
        }
    }

    // Wenn der Wert manuell geändert wird
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are mapped back: progress 7 with scale 2 and min 10 gives 7 / 2 +
        // 10 = 13.5.
        if (fromUser) {
            applyValue(progress / scale + minValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reads the checkbox when a disabled value is set, so it needs onCreateDialog to have run
     * first.
     */
    public float getEffectiveValue() {
        if (!Float.isNaN(disabledValue) && !activeCheckBox.isChecked())
            return disabledValue;
        return value;
    }
}
