package app.room;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.dialog.TimePickerDialogFragment;

import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

/**
 * Edits one block of a room's day in TimePickerDialogFragment: start and end in half-hour slots
 * (0 to 48) and the level, 0 (off) to 3 (the room's low, normal and high temperature, given as
 * texts). The result reaches the fragment's onActivityResult with requestCode and the extras
 * Level, Day, HourStart, HourStop, HourStartNew and HourStopNew.
 */
public class EditSlotDialog extends TimePickerDialogFragment {

    public static EditSlotDialog newInstance(Fragment fragment, int requestCode, String title, int day, int hourStart, int hourStop, int level, String tempLo, String tempNorm, String tempHi) {
        EditSlotDialog dialog = new EditSlotDialog();
        // The levels as the room schedule pages show them: short texts on the level buttons,
        // long ones under the pickers, and the room colours.
        int[] colors = new int[ThermostatZone.colorResIds.length];
        for (int i = 0; i < colors.length; i++) {
            // colors[i] is the colour of level i, in the order of ThermostatZone.colorResIds.
            colors[i] = fragment.getResources().getColor(ThermostatZone.colorResIds[i]);
        }
        Bundle args = new Bundle();
        args.putInt("ARG_REQUEST_CODE", requestCode);
        args.putString("Title", title);
        // Start and stop are slot numbers, 0 to 48, not clock hours.
        args.putInt("HourStart", hourStart);
        args.putInt("HourStop", hourStop);
        args.putInt("Level", level);
        args.putInt("Day", day);
        // Index = level: 0 is off, and 1 to 3 take tempLo, tempNorm and tempHi, so Level indexes
        // both arrays.
        args.putStringArray("ARG_VALUES_SHORT", new String[]{
                fragment.getString(R.string.room_disabled), tempLo, tempNorm, tempHi});
        args.putStringArray("ARG_VALUES_LONG", new String[]{
                fragment.getString(R.string.txt_predefined_temperature_short_off),
                fragment.getString(R.string.txt_predefined_temperature_short_lo) + ": " + tempLo,
                fragment.getString(R.string.txt_predefined_temperature_short_hi) + ": " + tempNorm,
                fragment.getString(R.string.txt_predefined_temperature_short_hi_plus) + ": " + tempHi});
        args.putIntArray("colors", colors);
        dialog.setArguments(args);
        // Not cancelable: only Save or Cancel closes it, and only Save sends a result.
        dialog.setCancelable(false);
        // The request code is passed both here and in the arguments, so the result reaches
        // onActivityResult of this fragment with it.
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }
}
