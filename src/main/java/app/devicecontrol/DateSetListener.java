/*
 * Receives the date chosen in the picker that RfDevicesFragment.showDatePicker opens, turns it
 * into a Calendar at midnight, logs it, and hands it with the slot id to a DateSetTask on a new
 * thread.
 */
package app.devicecontrol;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.util2.Logger;

import java.text.DateFormat;
import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    DateSetListener(RfDevicesFragment fragment, int slotId) {
        this.fragment = fragment;
        this.slotId = slotId;
    }

    final RfDevicesFragment fragment;
    final int slotId;

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // build a calendar from the chosen year, month and day
        Calendar d = Calendar.getInstance();
        // The month is zero-based in both DatePicker and Calendar, so it passes through unchanged;
        // milliseconds keep the value from getInstance.
        d.set(year, month, day, 0, 0, 0);

        // log the selected date
        Logger.debug("Fragment_RFDevices", "Set date: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(d.getTime()));

        // The device write runs on its own thread so the UI thread is not blocked.
        new Thread(new DateSetTask(this, d)).start();
    }
}
