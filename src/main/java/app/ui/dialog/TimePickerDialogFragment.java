/*
 * Shows a dialog for editing one schedule entry: a start time, an optional stop time in half-hour
 * steps, and one of up to four modes drawn as labelled rings. Each time is held by an hour picker
 * and a minute picker. These are combined into a step count (hour index times two plus minute
 * index) that getPickerTotalMinutes reads and setPickerTotalMinutes writes. The four change
 * listeners keep start strictly before stop and lock stop at 24 to :00. On save, the original and
 * new step counts and the mode go to the target fragment through onActivityResult, and
 * onSaveInstanceState keeps edits across recreation.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

import app.util2.RingProgressView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TimePickerDialogFragment extends DialogFragment {
    private static final String[] AM_PM_LABELS = {"AM", "PM"};
    private static final String[] MINUTE_VALUES = {"00", "30"};
    /**
     * Index 24 ("24") is reachable only on the stop picker, so a range can end at midnight; the
     * start picker stops at index 23.
     */
    private static final String[] HOUR_24_VALUES = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
    private static final String[] HOUR_12_VALUES = {"12", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11"};
    private ImageButton[] modeButtons;
    /**
     * Used to attach click listeners; each button's tag is its index here, which setMode then uses
     * to index the label and colour arrays.
     */
    private int[] modeButtonIds = {R.id.btn_mode_0, R.id.btn_mode_1, R.id.btn_mode_2, R.id.btn_mode_3};
    private NumberPicker startHourPicker;
    private NumberPicker startMinutePicker;
    private NumberPicker stopHourPicker;
    private NumberPicker stopMinutePicker;
    private TextView selectedTempText;
    private String[] modeShortLabels;
    private String[] modeLongLabels;
    private int[] modeColors;
    private boolean is24HourFormat = true;
    private int selectedMode = 0;

    /**
     * hourStart and hourStop are half-hour step counts as the pickers read them; an hourStop above
     * 99 hides the stop pickers. The short labels set how many mode buttons show, and the long
     * labels and colours must cover every mode index used. The dialog is not cancelable, so only
     * Cancel or Save close it, and the result goes to the given fragment under requestCode.
     */
    public static TimePickerDialogFragment newInstance(Fragment fragment, int requestCode, String title, int day, int hourStart, int hourStop, int selectedMode, String[] helpBlindsStates, String[] strings_level_full, int[] backgroundColors) {
        TimePickerDialogFragment fragment1 = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_REQUEST_CODE", requestCode);
        args.putString("Title", title);
        args.putInt("HourStart", hourStart);
        args.putInt("HourStop", hourStop);
        args.putInt("Level", selectedMode);
        args.putInt("Day", day);
        args.putStringArray("ARG_VALUES_SHORT", helpBlindsStates);
        args.putStringArray("ARG_VALUES_LONG", strings_level_full);
        args.putIntArray("colors", backgroundColors);
        fragment1.setArguments(args);
        fragment1.setCancelable(false);
        fragment1.setTargetFragment(fragment, requestCode);
        return fragment1;
    }

    /**
     * Converts the pair into half-hour steps: hour index 9 with minute index 1 (09:30) gives 19.
     * The cap at 48 turns hour 24 with :30 (49) into 24:00.
     */
    private int getPickerTotalMinutes(NumberPicker hourPicker, NumberPicker minutePicker) {
        return Math.min(48, (hourPicker.getValue() * 2) + minutePicker.getValue());
    }

    /**
     * Inverse of the step count: 21 sets hour index 10 and minute index 1, showing 10:30.
     */
    private void setPickerTotalMinutes(NumberPicker hourPicker, NumberPicker minutePicker, int totalMinutes) {
        hourPicker.setValue(totalMinutes / 2);
        minutePicker.setValue(totalMinutes % 2);
    }

    private void onStartHourChanged(NumberPicker picker, int oldVal, int newVal) {
        int startTotal = getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker);
        // Moving start onto or past stop pushes stop one step later: start 20 (10:00) with stop 20
        // gives stop 21 (10:30). Start tops out at 47 (23:30), so stop reaches at most 48 (24:00).
        if (startTotal >= getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker)) {
            setPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker, startTotal + 1);
        }
    }

    private void onStartMinuteChanged(NumberPicker picker, int oldVal, int newVal) {
        int startTotal = getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker);
        // Same rule as for the start hour, since a minute change alone can make start reach stop,
        // e.g. 10:00 to 10:30 against a stop of 10:30.
        if (startTotal >= getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker)) {
            setPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker, startTotal + 1);
        }
    }

    private void onStopHourChanged(NumberPicker picker, int oldVal, int newVal) {
        int startTotal = getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker);
        int stopTotal = getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker);
        // Pulls start one slot before stop when stop is moved onto or before it; stop is kept at
        // 00:30 or later so that slot exists. setValue does not re-trigger the other pickers'
        // listeners.
        if (startTotal >= stopTotal) {
            stopTotal = Math.max(1, stopTotal);
            setPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker, stopTotal);
            setPickerTotalMinutes(this.startHourPicker, this.startMinutePicker, stopTotal - 1);
        }
        // Index 24 is the last hour value and 24:30 is not allowed, so the minute is fixed at :00
        // until another hour is picked.
        if (newVal == HOUR_24_VALUES.length - 1) {
            this.stopMinutePicker.setValue(0);
            this.stopMinutePicker.setEnabled(false);
        } else {
            this.stopMinutePicker.setEnabled(true);
        }
    }

    private void onStopMinuteChanged(NumberPicker picker, int oldVal, int newVal) {
        int startTotal = getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker);
        int stopTotal = getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker);
        // Same correction as for the stop hour: start 0 with stop 0 becomes stop 1 (00:30) and
        // start 0.
        if (startTotal >= stopTotal) {
            stopTotal = Math.max(1, stopTotal);
            setPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker, stopTotal);
            setPickerTotalMinutes(this.startHourPicker, this.startMinutePicker, stopTotal - 1);
        }
        // Reads the hour picker because newVal here is the minute index; this keeps stop from
        // moving off :00 at hour 24.
        if (this.stopHourPicker.getValue() == HOUR_24_VALUES.length - 1) {
            this.stopMinutePicker.setValue(0);
            this.stopMinutePicker.setEnabled(false);
        } else {
            this.stopMinutePicker.setEnabled(true);
        }
    }

    private void setMode(int mode) {
        this.selectedMode = mode;
        // mode must be a valid index into both the long labels and the colours, or these lookups
        // throw.
        this.selectedTempText.setText(this.modeLongLabels[mode]);
        this.selectedTempText.setTextColor(this.modeColors[mode]);
    }

    private void onModeClicked(View view) {
        // The tag is the button's index, set in onCreateDialog.
        setMode(((Integer) view.getTag()).intValue());
    }

    private void onCancelClicked(View v) {
        finishWithResult(false);
    }

    private void onSaveClicked(View v) {
        finishWithResult(true);
    }

    /**
     * Cancel only dismisses, and nothing is sent back. Save sends the original HourStart and
     * HourStop from the arguments alongside the edited step counts, so the target can tell which
     * entry changed.
     */
    private void finishWithResult(boolean save) {
        if (save && getActivity() != null) {
            // The activity's own intent carries the extras passed to the target.
            Intent intent = getActivity().getIntent();
            intent.putExtra("Level", this.selectedMode);
            intent.putExtra("Day", getArguments().getInt("Day"));
            intent.putExtra("HourStart", getArguments().getInt("HourStart"));
            intent.putExtra("HourStop", getArguments().getInt("HourStop"));
            intent.putExtra("HourStartNew", getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker));
            intent.putExtra("HourStopNew", getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker));
            if (getTargetFragment() != null) {
                // Result code -1 equals Activity.RESULT_OK.
                getTargetFragment().onActivityResult(getTargetRequestCode(), -1, intent);
            }
        }
        dismiss();
    }

    private void adjustDialogWindow(DialogInterface dialog) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(-2, -2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Level", this.selectedMode);
        outState.putInt("HourStartNew", getPickerTotalMinutes(this.startHourPicker, this.startMinutePicker));
        // When the stop pickers are hidden, the original HourStop (above 99) is kept so that
        // restoring the dialog hides them again.
        outState.putInt("HourStopNew", this.stopHourPicker.getVisibility() == View.GONE ? getArguments().getInt("HourStop") : getPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.modeShortLabels = getArguments().getStringArray("ARG_VALUES_SHORT");
        this.modeLongLabels = getArguments().getStringArray("ARG_VALUES_LONG");
        this.modeColors = getArguments().getIntArray("colors");
        this.is24HourFormat = DateFormat.is24HourFormat(getActivity());
        int startMinutes = getArguments().getInt("HourStart");
        int stopMinutes = getArguments().getInt("HourStop");
        int mode = getArguments().getInt("Level");
        // Saved state wins over the arguments, so edits made before recreation are shown again.
        if (savedInstanceState != null) {
            startMinutes = savedInstanceState.getInt("HourStartNew");
            stopMinutes = savedInstanceState.getInt("HourStopNew");
            mode = savedInstanceState.getInt("Level");
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View timepickerLayout = inflater.inflate(R.layout.timepicker_dialog, null, false);
        builder.setView(timepickerLayout);
        ((TextView) timepickerLayout.findViewById(R.id.txt_title)).setText(getArguments().getString("Title"));
        this.selectedTempText = (TextView) timepickerLayout.findViewById(R.id.txt_selected_temp);
        this.startHourPicker = (NumberPicker) timepickerLayout.findViewById(R.id.numberPicker1);
        this.stopHourPicker = (NumberPicker) timepickerLayout.findViewById(R.id.numberPicker2);
        this.startMinutePicker = (NumberPicker) timepickerLayout.findViewById(R.id.numberPicker11);
        this.stopMinutePicker = (NumberPicker) timepickerLayout.findViewById(R.id.numberPicker22);
        this.modeButtons = new ImageButton[]{(ImageButton) timepickerLayout.findViewById(R.id.btn_mode_0), (ImageButton) timepickerLayout.findViewById(R.id.btn_mode_1), (ImageButton) timepickerLayout.findViewById(R.id.btn_mode_2), (ImageButton) timepickerLayout.findViewById(R.id.btn_mode_3)};
        // Buttons past the number of short labels are hidden. Each shown button gets a full ring
        // in its mode colour with its short label, so the colours must be at least as long as the
        // short labels.
        for (int i = 0; i < this.modeButtons.length; i++) {
            if (i < this.modeShortLabels.length) {
                RingProgressView ring = new RingProgressView(getActivity());
                ring.setColor(this.modeColors[i]);
                ring.setStrokeWidth(getResources().getDisplayMetrics().density * 2.0f);
                ring.setProgress(100);
                ring.setFillColor(0);
                ring.setText(this.modeShortLabels[i]);
                ring.setShowText(true);
                ring.setAnimated(false);
                this.modeButtons[i].setImageDrawable(ring);
            } else {
                this.modeButtons[i].setVisibility(View.GONE);
            }
        }
        this.startMinutePicker.setDisplayedValues(MINUTE_VALUES);
        this.startMinutePicker.setMinValue(0);
        this.startMinutePicker.setMaxValue(1);
        this.startMinutePicker.setWrapSelectorWheel(true);
        this.startMinutePicker.setDescendantFocusability(393216);
        this.stopMinutePicker.setDisplayedValues(MINUTE_VALUES);
        this.stopMinutePicker.setMinValue(0);
        this.stopMinutePicker.setMaxValue(1);
        this.stopMinutePicker.setWrapSelectorWheel(true);
        this.stopMinutePicker.setDescendantFocusability(393216);
        this.startHourPicker.setDisplayedValues(HOUR_24_VALUES);
        this.startHourPicker.setMinValue(0);
        // Start may go only up to index 23, leaving 23:30 as its last step and room for a stop
        // after it.
        this.startHourPicker.setMaxValue(HOUR_24_VALUES.length - 2);
        this.startHourPicker.setWrapSelectorWheel(false);
        this.startHourPicker.setDescendantFocusability(393216);
        this.stopHourPicker.setDisplayedValues(HOUR_24_VALUES);
        this.stopHourPicker.setMinValue(0);
        this.stopHourPicker.setMaxValue(HOUR_24_VALUES.length - 1);
        this.stopHourPicker.setWrapSelectorWheel(false);
        this.stopHourPicker.setDescendantFocusability(393216);
        // The listeners are set before the initial values, but setValue does not call them, so the
        // values below go in without the start-before-stop correction.
        this.startHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onStartHourChanged(picker, oldVal, newVal));
        this.startMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> onStartMinuteChanged(picker, oldVal, newVal));
        this.stopHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onStopHourChanged(picker, oldVal, newVal));
        this.stopMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> onStopMinuteChanged(picker, oldVal, newVal));
        setPickerTotalMinutes(this.startHourPicker, this.startMinutePicker, startMinutes);
        // A stop above 99 marks an entry with no stop time, so the stop pickers are hidden instead
        // of set.
        if (stopMinutes > 99) {
            this.stopHourPicker.setVisibility(View.GONE);
            this.stopMinutePicker.setVisibility(View.GONE);
        } else {
            setPickerTotalMinutes(this.stopHourPicker, this.stopMinutePicker, stopMinutes);
        }
        setMode(mode);
        // Repeats the hour-24 check from the stop listeners, since the setValue calls above do not
        // trigger them.
        int maxHourIndex = HOUR_24_VALUES.length - 1;
        if (stopHourPicker.getValue() == maxHourIndex) {
            stopMinutePicker.setValue(0);
            stopMinutePicker.setEnabled(false);
        } else {
            stopMinutePicker.setEnabled(true);
        }
        // Hidden buttons still get a tag and listener, but cannot be clicked while gone.
        for (int i = 0; i < this.modeButtonIds.length; i++) {
            ImageButton button = (ImageButton) timepickerLayout.findViewById(this.modeButtonIds[i]);
            button.setTag(Integer.valueOf(i));
            button.setOnClickListener(view -> onModeClicked(view));
        }
        timepickerLayout.findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClicked(v));
        timepickerLayout.findViewById(R.id.btn_save).setOnClickListener(v -> onSaveClicked(v));
        Dialog dialog = builder.create();
        // Runs once the dialog is shown; adjustDialogWindow checks that the dialog and its window
        // exist before setting the layout size.
        dialog.setOnShowListener(dialogInterface -> adjustDialogWindow(dialogInterface));
        return dialog;
    }
}
