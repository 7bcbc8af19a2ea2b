/*
 * Lets the user edit a register's timestamp with a date picker and a time picker shown on two
 * tabs, and sends the result in seconds since the epoch. The calendar field is the shared state:
 * both pickers and the Today button write to it, and updateDisplay copies it into the tab labels.
 * The register value, read as seconds, sets the starting moment; a value of zero or less starts
 * from the current time. On OK the result goes to the first DataPointSender found among the target
 * fragment, the parent fragment and the activity.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.api.Register;
import com.wundasmart.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util2.DataPointSender;

public class DateTimeDialogFragment extends DialogFragment {
    private Calendar calendar;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private DatePicker datePicker;
    private TabLayout tabLayout;
    private TimePicker timePicker;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    // Set while the pickers are updated in code, so the time listener ignores those changes.
    private boolean suppressTimeListener = false;

    /**
     * Receivers are tried in order and only the first match is used; if none implements
     * DataPointSender, the dialog closes without sending.
     */
    private void onOkClicked(View view) {
        if (getTargetFragment() instanceof DataPointSender) {
            sendResult((DataPointSender) getTargetFragment());
        } else if (getParentFragment() instanceof DataPointSender) {
            sendResult((DataPointSender) getParentFragment());
        } else if (getActivity() instanceof DataPointSender) {
            sendResult((DataPointSender) getActivity());
        }
        dismiss();
    }

    /**
     * vid is the number of the register's parent and tid the register's own id; both are passed
     * unchanged to sendDataPoint.
     */
    public static DateTimeDialogFragment newInstance(Fragment fragment, Register register) {
        DateTimeDialogFragment dateTimeDialogFragment = new DateTimeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", register.description);
        bundle.putString("tid", register.tid);
        bundle.putInt("vid", register.parent.number);
        bundle.putLong("value", register.parseLongValue(0L));
        dateTimeDialogFragment.setArguments(bundle);
        dateTimeDialogFragment.setTargetFragment(fragment, 0);
        return dateTimeDialogFragment;
    }

    /**
     * Replacing the calendar discards any edits made so far and starts again from the current
     * time.
     */
    private void onTodayClicked(View view) {
        calendar = Calendar.getInstance();
        // Zeroing the milliseconds and seconds keeps the sent value on a whole minute.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The flag stays set only around the two picker setters, so any time-change callbacks from
        // them leave the calendar untouched; updateDisplay then runs once with the final values.
        suppressTimeListener = true;
        timePicker.setCurrentHour(Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        timePicker.setCurrentMinute(Integer.valueOf(calendar.get(Calendar.MINUTE)));
        suppressTimeListener = false;
        updateDisplay();
    }

    private void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        if (!suppressTimeListener) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            updateDisplay();
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    // The chosen moment is sent as seconds since the epoch.
    private void sendResult(DataPointSender dataPointSender) {
        // Integer division drops the milliseconds, so 90500 ms is sent as "90".
        dataPointSender.sendDataPoint(getArguments().getInt("vid"), getArguments().getString("tid"), Long.toString(this.calendar.getTimeInMillis() / 1000));
    }

    /**
     * Tab 0 gets the formatted date and tab 1 the time, overwriting the labels they were created
     * with.
     */
    private void updateDisplay() {
        tabLayout.getTabAt(0).setText(dateFormat.format(calendar.getTime()));
        tabLayout.getTabAt(1).setText(timeFormat.format(calendar.getTime()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = Calendar.getInstance();
        // The stored value is in seconds, so it is multiplied by 1000 for the calendar. Unlike
        // Today, seconds are not zeroed here.
        if (getArguments().getLong("value") > 0) {
            calendar.setTimeInMillis(getArguments().getLong("value") * 1000);
        }
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.wunda_dialog_datetime, null, false);
        alertBuilder.setView(inflate);
        androidx.appcompat.app.AlertDialog create = alertBuilder.create();
        datePicker = inflate.findViewById(R.id.ddt_calendar);
        // The month is zero-based.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // init runs with the same values and attaches the listener that copies every date change
        // into the calendar.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public final void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        });
        timePicker = inflate.findViewById(R.id.ddt_timepicker);
        timePicker.setCurrentHour(Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        timePicker.setCurrentMinute(Integer.valueOf(calendar.get(Calendar.MINUTE)));
        // The listener is attached after the initial hour and minute are set, so setting them does
        // not write back into the calendar.
        timePicker.setOnTimeChangedListener((picker, hourOfDay, minute) -> onTimeChanged(picker, hourOfDay, minute));
        inflate.findViewById(R.id.ddt_btn_today).setOnClickListener(view -> onTodayClicked(view));
        tabLayout = inflate.findViewById(R.id.tabLayout);
        // These starting labels are replaced by updateDisplay before the dialog is shown.
        tabLayout.addTab(tabLayout.newTab().setText("DATA").setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText("GODZINA").setTag(1));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Shows the date picker on the first tab and the time picker on the second.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                int i = 0;
                // 0 and 4 are View.VISIBLE and View.INVISIBLE. Position 0 shows the date picker
                // and hides the time picker; position 1 does the opposite.
                datePicker.setVisibility(position == 0 ? 0 : 4);
                TimePicker picker = timePicker;
                if (position != 1) {
                    i = 4;
                }
                picker.setVisibility(i);
            }
        });
        // This must run after both tabs are added, because updateDisplay reads tabs 0 and 1.
        updateDisplay();
        inflate.findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClicked(view));
        inflate.findViewById(R.id.btn_ok).setOnClickListener(view -> onOkClicked(view));
        return create;
    }
}
