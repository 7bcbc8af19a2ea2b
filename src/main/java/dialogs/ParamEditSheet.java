/*
 * Dialog for editing a numeric parameter with a seek bar, plus and minus buttons and an optional
 * active check box; on OK it sends the result to a DataPointSender. newInstance packs all settings
 * into the arguments, and onCreateDialog unpacks them, builds the views and derives the formatter
 * and seek-bar scale from the step. Every input path (buttons, seek bar, check box) ends in
 * applyValue, which clamps currentValue and refreshes the views, so the fields set in
 * onCreateDialog must exist before any of them fires. The positive button reads getValue,
 * multiplies it by factor and sends it as a string with a dot as decimal separator.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wundasmart.app.R;

import app.util2.DataPointSender;

import java.text.DecimalFormat;

public class ParamEditSheet extends DialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private int vid;
    private String tid;
    private View dialogView;
    private TextView minText;
    private TextView maxText;
    private TextView currentText;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private SeekBar seekBar;
    private DecimalFormat formatter;
    private String unit;
    private CheckBox activeCheckBox;
    private float minValue = Float.MIN_VALUE;
    private float maxValue = Float.MAX_VALUE;
    private float currentValue = 0.0f;
    private float step = 1.0f;
    /**
     * Seek-bar ticks per unit: 1 for whole-number steps and 10 for fractional steps, so a step of
     * 0.5 over 0..20 gives a seek bar of 200 ticks.
     */
    private float scale = 1.0f;
    /**
     * Multiplier applied only when the value is sent; newInstance always stores 1.
     */
    private float factor = 1.0f;
    /**
     * NaN means the parameter cannot be switched off and the check box is left unset; newInstance
     * always stores NaN.
     */
    private float disabledValue = Float.NaN;

    public static ParamEditSheet newInstanceFromRegister(com.teldevio.android.app.api.Register r) {
        // Each parse call falls back to 0 for value, min, max and step.
        return ParamEditSheet.newInstance(r.description, r.parent.number, r.tid, r.unit,
                r.parseFloatValue(0.0f), r.parseValueMin(0.0f), r.parseValueMax(0.0f), r.parseValueStep(0.0f));
    }

    public static ParamEditSheet newInstance(String title, int vid, String tid, String unit, float currentValue, float valueMin, float valueMax, float valueStep) {
        ParamEditSheet paramEditSheet = new ParamEditSheet();

        Bundle bundle = new Bundle();

        bundle.putString("Title", title);
        bundle.putFloat("Value", currentValue);
        bundle.putFloat("Min", valueMin);
        bundle.putFloat("Max", valueMax);
        bundle.putFloat("Step", valueStep);
        bundle.putFloat("DisabledValue", Float.NaN);
        bundle.putFloat("Factor", 1.0f);
        bundle.putInt("VID", vid);
        bundle.putString("TID", tid);
        bundle.putString("Unit", unit);

        paramEditSheet.setArguments(bundle);

        return paramEditSheet;
    }

    /**
     * Clamps into minValue..maxValue and mirrors the result in the text, the seek bar and the
     * buttons; e.g. with min 5 and max 30 at scale 1, a value of 31 becomes 30 and the progress
     * becomes 25.
     */
    private void applyValue(float value) {
        // A value at or above disabledValue means the parameter is switched off
        if (Float.isNaN(this.disabledValue) || value < this.disabledValue) {
            this.currentValue = value;

            if (this.currentValue < this.minValue) {
                this.currentValue = this.minValue;
            } else if (this.currentValue > this.maxValue) {
                this.currentValue = this.maxValue;
            }

            this.currentText.setText(this.formatter.format(this.currentValue) + " " + this.unit);
            this.seekBar.setProgress((int) ((this.currentValue - this.minValue) * this.scale));
            this.seekBar.setEnabled(true);
            this.plusButton.setVisibility(View.VISIBLE);
            this.minusButton.setVisibility(View.VISIBLE);
            return;
        }

        this.currentText.setText("---");
        this.seekBar.setEnabled(false);
        // INVISIBLE, not GONE, so the buttons keep their space in the layout.
        this.plusButton.setVisibility(View.INVISIBLE);
        this.minusButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the edited value across recreation; onCreateDialog prefers it over the original
        // argument.
        bundle.putFloat("Value", this.currentValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        unit = getArguments().getString("Unit");

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.number_input_dialog, null);

        activeCheckBox = dialogView.findViewById(R.id.cb_active);
        minText = dialogView.findViewById(R.id.txt_ValueMin);
        maxText = dialogView.findViewById(R.id.txt_ValueMax);
        currentText = dialogView.findViewById(R.id.txt_CurrentValue);
        seekBar = dialogView.findViewById(R.id.seekBar);
        plusButton = dialogView.findViewById(R.id.btn_ValueFloatPlus);
        minusButton = dialogView.findViewById(R.id.btn_ValueFloatMinus);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        vid = getArguments().getInt("VID");
        tid = getArguments().getString("TID");
        minValue = getArguments().getFloat("Min");
        maxValue = getArguments().getFloat("Max");
        step = getArguments().getFloat("Step");
        factor = getArguments().getFloat("Factor");
        // A non-null saved state means the dialog is being recreated, so the user's last value
        // wins over the one passed to newInstance.
        if(bundle != null) {
            currentValue = bundle.getFloat("Value");
        } else {
            currentValue = getArguments().getFloat("Value");
        }
        // Steps of 1 or more show whole numbers and smaller steps show one decimal, so with a step
        // of 0.25 the value is still shown and sent rounded to one decimal.
        formatter = new DecimalFormat(step >= 1.0f ? "0" : "0.0");

        scale = step >= 1.0f ? 1 : 10;


        disabledValue = getArguments().getFloat("DisabledValue");

        // The check box is set up only when a disabled value exists; it starts checked when the
        // current value is below that value.
        if (!Float.isNaN(disabledValue)) {
            activeCheckBox.setVisibility(Float.isNaN(disabledValue) ? View.GONE : View.VISIBLE);
            activeCheckBox.setChecked(currentValue < disabledValue ? true : false);
            activeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Checking restarts the parameter from 0, which applyValue then clamps to min;
                    // unchecking applies disabledValue, which takes applyValue's switched-off
                    // branch.
                    if (checked) {
                        ParamEditSheet.this.applyValue(0.0f);
                    } else {
                        ParamEditSheet.this.applyValue(ParamEditSheet.this.disabledValue);
                    }
                }
            });
        }

        minText.setText(formatter.format(minValue) + " " + unit);
        maxText.setText(formatter.format(maxValue) + " " + unit);
        // applyValue below overwrites this text with the clamped value.
        currentText.setText(formatter.format(currentValue) + " " + unit);
        // Seek-bar range in ticks: with min 10, max 30 and scale 10, the max is 200.
        seekBar.setMax((int) ((maxValue - minValue) * scale));
        seekBar.setOnSeekBarChangeListener(this);

        applyValue(currentValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"));
        builder.setView(dialogView);

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ValueFloatMinus) {
            // The buttons move the value by one step, and applyValue clamps at the ends, so
            // pressing plus at max leaves the value at max.
            applyValue(currentValue - step);
        } else if (view.getId() == R.id.btn_ValueFloatPlus) {
            applyValue(currentValue + step);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from applyValue arrive with fromUser false and are ignored here. A
        // user drag to progress 35 with scale 10 and min 10 gives 13.5.
        if (fromUser) {
            applyValue((float) progress / this.scale + this.minValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public float getValue() {
        // When a disabled value exists and the box is unchecked, the disabled value is reported
        // whatever currentValue holds.
        if (!Float.isNaN(this.disabledValue) && !this.activeCheckBox.isChecked()) {
            return this.disabledValue;
        }

        return this.currentValue;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i == DialogInterface.BUTTON_POSITIVE) {
            String val;

            // NaN is sent as the literal "nan"; otherwise the value times factor is formatted, and
            // a comma from the locale's decimal separator becomes a dot, e.g. 12,5 becomes 12.5.
            if(Float.isNaN(getValue())) {
                val = "nan";
            } else {
                val = formatter.format(getValue() * factor).replace(",", ".");
            }

            // The parent fragment is preferred over the activity; the negative button does not
            // pass the check above and sends nothing.
            if(getParentFragment() instanceof DataPointSender) {
                ((DataPointSender) getParentFragment()).sendDataPoint(vid, tid, val);
            } else if(getActivity() instanceof DataPointSender) {
                ((DataPointSender) getActivity()).sendDataPoint(vid, tid, val);
            }
        }
    }
}
