/*
 * Shows one room's weekly heating schedule as an expandable list and lets the user edit it, copy
 * it between days or rooms, and toggle the room's adaptive-start bit. onResume loads the room's
 * "tbl" register into scheduleData, fills the threshold labels and registers a broadcast receiver.
 * Picker dialogs report back through onActivityResult, which changes a copy of the schedule and
 * stores it with setState. onPause writes the schedule to the device on a new thread when
 * scheduleData.isLoaded() is true, then unregisters the receiver. WeeklyTableAdapter reads
 * scheduleData directly, so each change is followed by notifyDataSetChanged.
 */
package app.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AccessMode;
import app.dialog.CopyToDayDialog;
import app.dialog.ChoiceDialogs;
import app.dialog.DialogUtils2;
import app.help.HelpLinks;
import app.ui.dialog.TimePickerDialogFragment;
import app.util2.Logger;
import app.util2.StringUtils;
import app.util2.WeekSchedule;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.helpers.DayView;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.teldevio.android.app.schedule.ScheduleActivity;
import com.wundasmart.app.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

public class RoomScheduleFragment extends Fragment {
    private final static String LOG_TAG = "RoomDetails_Schedule_Fragment";
    /**
     * Request codes passed to the dialogs; onActivityResult uses them to tell an added slot, an
     * edited slot and a day copy apart.
     */
    private static final int TP_SLOT_ADD = 1;
    private static final int TP_SLOT_EDIT = 2;
    private static final int TP_COPY_DAY = 3;
    /**
     * This is static, so it is shared by every instance; onCreateView overwrites it from resources
     * before onResume builds labels with it.
     */
    private static String degreeSign = "C";

    private RecyclerView weeklyTable;
    private LinearLayout adaptiveStartLayout;
    private ImageButton adaptiveStartSwitch;
    private Button copyToRoomsButton;
    private Button copyFromRoomButton;

    private WeeklyTableAdapter weeklyAdapter;
    private DecimalFormat temperatureFormat = new DecimalFormat("0.0");
    private WeekSchedule scheduleData = new WeekSchedule();

    /**
     * Both arrays are indexed by a slot level from 0 to 3. Colors and label 0 are filled in
     * onCreateView, and labels 1 to 3 in onResume. Any slot value outside 0..3 would overflow them
     * when a row is bound.
     */
    private int[] temperatureColors = new int[4];
    private String[] temperatureLabels = new String[4];

    /**
     * Registered in onResume and unregistered in onPause, so device update broadcasts refresh the
     * controls only while the fragment is resumed.
     */
    private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(LOG_TAG, "onReceive: " + intent.getAction());
            updateControls();
        }
    };

    /**
     * The result arrives in onActivityResult under TP_SLOT_ADD. The same label array is passed for
     * both label parameters, next to the colors it is indexed with.
     */
    private void openAddPicker(int day) {
        String title = getString(R.string.add);
        TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(this, TP_SLOT_ADD,
                title, day, 0, 48, 2, temperatureLabels, temperatureLabels, temperatureColors);
        dialog.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * The remote toggle is a device call, so it runs on a new thread, and only after the admin
     * check passes.
     */
    private void toggleAdaptiveStart() {
        if (DialogUtils2.checkAdminPrivilege(getActivity())) {
            new Thread(this::toggleAdaptiveStartRemote).start();
        }
    }

    /**
     * "No" goes to an empty handler, so the dialog just closes. "Yes" clears the day only in
     * scheduleData; the device gets the change when onPause saves.
     */
    private void confirmDeleteDay(WeekSchedule.DayEntry day) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_all_enteries_of_the_day);
        builder.setNegativeButton(R.string.no, RoomScheduleFragment::dismissDialog);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> deleteAllEntries(day, dialog, which));
        builder.create().show();
    }

    /**
     * The dialog reports back under TP_COPY_DAY, and onActivityResult then applies the chosen days
     * with applyDaySelection.
     */
    private void copyDay(WeekSchedule.DayEntry day) {
        weeklyAdapter.notifyDataSetChanged();
        CopyToDayDialog dialog = CopyToDayDialog.newInstance(this, TP_COPY_DAY,
                getString(R.string.copy), day.dayIndex);
        dialog.show(getParentFragmentManager(), "copy_item");
    }

    /**
     * Nothing is shown without an API and a room. The current room id is handed to the dialog, and
     * the chosen ids come back in onCopyFromRoomSelected.
     */
    private void showCopyFromRoomDialog() {
        if (getRoomApi() != null && getRoom() != null) {
            ChoiceDialogs.showSingleChoice(getActivity(), getString(R.string.copy_from_room), getRoom().getRoomId(),
                    this::onCopyFromRoomSelected);
        }
    }

    /**
     * Same guard as the copy-from dialog; several ids can be chosen, and they arrive in
     * onCopyToRoomsSelected.
     */
    private void showCopyToRoomsDialog() {
        if (getRoomApi() != null && getRoom() != null) {
            ChoiceDialogs.showMultiChoice(getActivity(), getString(R.string.copy_to_rooms), getRoom().getRoomId(),
                    this::onCopyToRoomsSelected);
        }
    }

    /**
     * Empty on purpose: the AlertDialog button closes the dialog by itself, so "No" needs no
     * further action.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {

    }

    /**
     * Only labels 1 to 3 are passed, so the edit dialog offers the three temperature levels and
     * not level 0. The chosen range returns under TP_SLOT_EDIT together with the old bounds.
     */
    private void editSlot(WeekSchedule.TimeRange slot) {
        String title = getString(R.string.edit);
        EditSlotDialog dialog = EditSlotDialog.newInstance(this, TP_SLOT_EDIT,
                title, slot.day.dayIndex, slot.startIndex, slot.endIndex,
                slot.value, temperatureLabels[1], temperatureLabels[2], temperatureLabels[3]);
        dialog.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * Returns null once the fragment is detached. The host must be a RoomDetailsActivity, or the
     * cast throws.
     */
    private DeviceApi getRoomApi() {
        return getActivity() != null ? ((RoomDetailsActivity) getActivity()).getApi() : null;
    }

    private ThermostatZone getRoom() {
        return getActivity() != null ? ((RoomDetailsActivity) getActivity()).getZone() : null;
    }

    /**
     * Runs on a background thread. It toggles this room's bit in the "es_rooms" register: room id
     * 3 gives mask 1 << 3 = 8. The redraw is posted back to the UI thread because views can only
     * be touched there. Errors are only printed, so a failed toggle leaves the switch unchanged.
     */
    private void toggleAdaptiveStartRemote() {
        try {
            if (getRoomApi() != null && getRoom() != null) {
                getRoomApi().changeBit(0, "es_rooms", 1 << getRoom().getRoomId(), "toggle");
                getActivity().runOnUiThread(this::updateControls);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the local schedule; the device is written when onPause saves.
     */
    private void deleteAllEntries(WeekSchedule.DayEntry day, DialogInterface dialog, int which) {
        scheduleData.clearDay(day.dayIndex);
        weeklyAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only when exactly one room was chosen. execute reads that room's "tbl" register at
     * getRoomStartVid() plus the chosen id, and replaces scheduleData with it using setState(...,
     * true), the same flag local edits use, so onPause later saves it as this room's schedule.
     * onSuccess then redraws the table.
     */
    private void onCopyFromRoomSelected(Integer[] res) {
        if (res.length == 1) {
            DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                @Override
                public void execute() {
                    Register table = getRoomApi().getRegister(getRoomApi().getRoomStartVid() + res[0], "tbl");
                    app.device.WeekSchedule schedule = new app.device.WeekSchedule();
                    schedule.loadFromDevice(table);
                    scheduleData.setState(schedule, true);
                }

                @Override
                public void onSuccess() {
                    weeklyAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * An empty selection does nothing. The loop variable is named day, but it holds a chosen room
     * id. The current schedule is encoded again for each id and written to register
     * getRoomStartVid() plus that id. Example: a start of 10 with ids 2 and 5 writes registers 12
     * and 15.
     */
    private void onCopyToRoomsSelected(Integer[] res) {
        if (res.length > 0) {
            DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                @Override
                public void execute() throws ApiException {
                    for (Integer day : res) {
                        getRoomApi().setRegisterValue(getRoomApi().getRoomStartVid() + day,
                                "tbl", scheduleData.copy().encode());
                    }
                }
            });
        }
    }

    private void onAdaptiveStartToggleClick(View view) {
        toggleAdaptiveStart();
    }

    private void onAdaptiveStartHelpClick(View view) {
        showAdaptiveStartInfo();
    }

    private void onCopyToRoomsClick(View view) {
        showCopyToRoomsDialog();
    }

    private void onCopyFromRoomClick(View view) {
        showCopyFromRoomDialog();
    }

    private void onMoreHelpClick(View view) {
        HelpLinks.openQuestionPage(getActivity(), R.integer.SupportPage_HowToSetupScheduling);
    }

    /**
     * Writes the encoded schedule to the zone's own register number, then reloads the zone from
     * the API so its cached copy matches the device. Exceptions are printed and dropped, so a
     * failed save leaves no trace in the UI.
     */
    private void saveSchedule() {
        try {
            if (getRoomApi() != null && getRoom() != null) {
                getRoomApi().setRegisterValue(getRoom().getRoom().number, "tbl", scheduleData.copy().encode());
                getRoom().loadFrom(getRoomApi());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slot is not used; the whole table is redrawn.
     */
    private void refreshTable(WeekSchedule.TimeRange slot) {
        weeklyAdapter.notifyDataSetChanged();
    }

    /**
     * saveSchedule makes a device call, so it runs on a new thread, and onPause does not wait for
     * it.
     */
    private void saveScheduleAsync() {
        new Thread(this::saveSchedule).start();
    }

    private void showAdaptiveStartInfo() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.wunda_early_start_info, null);
        DialogUtils2.showCustomViewDialog(getActivity(), getString(R.string.adaptive_start), dialogLayout);
    }

    /**
     * Expects a non-null API and room; onResume calls it only after checking both. The
     * adaptive-start row shows only when the room is writable and the "es_rooms" register exists.
     * A read-only room also hides the table and disables both copy buttons.
     */
    private void updateControls() {
        DeviceApi api = getRoomApi();
        Register regEs = api.getRegister(0, "es_rooms");
        adaptiveStartLayout.setVisibility(!getRoom().isReadOnly() && regEs != null ? View.VISIBLE : View.GONE);
        if (regEs != null) {
            // Shift binds tighter than &, so this tests value & (1 << roomId). With value 5
            // (binary 101), room 2 tests 4 and is on, while room 1 tests 2 and is off.
            boolean adaptive = (regEs.parseLongValue(0L) & 1 << getRoom().getRoomId()) != 0L;
            adaptiveStartSwitch.setImageResource(adaptive ? R.drawable.ic_toogle_button_on : R.drawable.ic_toogle_button_off);
        }
        copyToRoomsButton.setEnabled(!getRoom().isReadOnly());
        copyFromRoomButton.setEnabled(!getRoom().isReadOnly());
        weeklyTable.setVisibility(getRoom().isReadOnly() ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_details_weeklytable2, container, false);
        adaptiveStartLayout = view.findViewById(R.id.ll_AdaptiveStart);
        (adaptiveStartSwitch = view.findViewById(R.id.btn_AdaptiveStartSwitch)).setOnClickListener(this::onAdaptiveStartToggleClick);
        view.findViewById(R.id.btn_AdaptiveStart_help).setOnClickListener(this::onAdaptiveStartHelpClick);
        (weeklyTable = view.findViewById(R.id.rv_WeeklyTable)).setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter exists before labels 1 to 3 are filled; they stay null until onResume.
        weeklyAdapter = new WeeklyTableAdapter(this);
        weeklyTable.setAdapter(weeklyAdapter);
        degreeSign = getString(R.string.degress_sign);
        temperatureColors[0] = getActivity().getResources().getColor(R.color.bero_temp_o_af);
        temperatureColors[1] = getActivity().getResources().getColor(R.color.bero_temp_o_lo);
        temperatureColors[2] = getActivity().getResources().getColor(R.color.bero_temp_o_norm);
        temperatureColors[3] = getActivity().getResources().getColor(R.color.bero_temp_o_hi);
        temperatureLabels[0] = getString(R.string.room_disabled);
        copyFromRoomButton = view.findViewById(R.id.btn_copy_from_room);
        (copyToRoomsButton = view.findViewById(R.id.btn_copy_to_rooms)).setOnClickListener(this::onCopyToRoomsClick);
        copyFromRoomButton.setOnClickListener(this::onCopyFromRoomClick);
        view.findViewById(R.id.btn_more_help).setOnClickListener(this::onMoreHelpClick);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(LOG_TAG, "Data Changed: " + scheduleData.isLoaded());
        // Only saves when isLoaded() is true. setState is called with true after each local edit
        // and with false on load in onResume.
        if (scheduleData.isLoaded()) {
            saveScheduleAsync();
        }

        Logger.debug(LOG_TAG, "onPause()");
        // unregisterReceiver throws when the receiver was never registered, as happens after
        // onResume finishes the activity without registering it, so the call is wrapped.
        try {
            if (getActivity() != null)
                getActivity().unregisterReceiver(dataChangeReceiver);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(LOG_TAG, "onResume()");
        // Without a room or an API nothing can be shown, so the else branch closes the activity.
        if (getRoom() != null && getRoomApi() != null) {
            Logger.debug(LOG_TAG, "onResume()1");
            // Thresholds 1 to 3 become one-decimal labels: a threshold of 21 gives "21.0" followed
            // by the degree sign.
            temperatureLabels[1] = temperatureFormat.format(getRoom().getThresholds()[1]) + degreeSign;
            temperatureLabels[2] = temperatureFormat.format(getRoom().getThresholds()[2]) + degreeSign;
            temperatureLabels[3] = temperatureFormat.format(getRoom().getThresholds()[3]) + degreeSign;
            Register table = getRoom().getRoom().findEntry("tbl");
            app.device.WeekSchedule schedule = new app.device.WeekSchedule();
            schedule.loadFromDevice(table);
            // Passing false here, where edits pass true, separates a fresh load from a local
            // change.
            scheduleData.setState(schedule, false);
            // The access mode comes from the "tbl" register's privilege at the API's access level.
            // The adapter uses it to decide whether slot rows are clickable and whether the day
            // buttons show.
            weeklyAdapter.accessMode = table.buildPrivilege(getRoomApi().getAccessLevel());
            weeklyAdapter.notifyDataSetChanged();
            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
            getActivity().registerReceiver(dataChangeReceiver, intentToReceiveFilter);
            updateControls();
        } else {
            Logger.debug(LOG_TAG, "onResume()2");
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // An edit clears the old range before writing the new one; the change reaches the
            // device when saveSchedule runs from T0.
            if (requestCode == TP_SLOT_EDIT) {
                int startFull = data.getIntExtra("HourStart", -1);
                int stopFull = data.getIntExtra("HourStop", -1);
                int startNew = data.getIntExtra("HourStartNew", -1);
                int stopNew = data.getIntExtra("HourStopNew", -1);
                int level = data.getIntExtra("Level", -1);
                int dayNr = data.getIntExtra("Day", -1);
                app.device.WeekSchedule schedule = scheduleData.copy();
                // Clearing the old range before writing the new one matters when they overlap. Old
                // 10..14 and new 12..16 leave slots 10 and 11 at 0 and set 12 to 15 to the level;
                // in the reverse order, the clear would wipe 12 and 13. Missing extras default to
                // -1, which makes the loops run zero times.
                for (int i = startFull; i < stopFull; i++) {
                    schedule.setSlot(dayNr, i, 0);
                }
                for (int i = startNew; i < stopNew; i++) {
                    schedule.setSlot(dayNr, i, level);
                }
                scheduleData.setState(schedule, true);
                weeklyAdapter.notifyDataSetChanged();
            } else if (requestCode == TP_SLOT_ADD) {
                int startNew = data.getIntExtra("HourStartNew", -1);
                int stopNew = data.getIntExtra("HourStopNew", -1);
                int level = data.getIntExtra("Level", -1);
                int dayNr = data.getIntExtra("Day", -1);
                app.device.WeekSchedule schedule = scheduleData.copy();
                // An add does not clear anything first, so it overwrites any slots already inside
                // the new range.
                for (int i = startNew; i < stopNew; i++) {
                    schedule.setSlot(dayNr, i, level);
                }
                scheduleData.setState(schedule, true);
                weeklyAdapter.notifyDataSetChanged();
            } else if (requestCode == TP_COPY_DAY) {
                int src = data.getIntExtra("src_day", -1);
                // Each true entry in the "cb" array marks a day that receives a copy of the
                // src_day schedule.
                boolean[] cb = data.getBooleanArrayExtra("cb");
                scheduleData.applyDaySelection(src, cb);
                weeklyAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists three row types: 0 is a day header, 1 is a time slot, and 2 is a day's buttons row.
     * Slots and buttons appear only for days whose selected flag is set. The positions are stored
     * on the schedule objects by getItemCount, and findItemAt and getItemViewType match against
     * those stored values.
     */
    public class WeeklyTableAdapter extends RecyclerView.Adapter {
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * Stays none until onResume sets it. With none, slot rows are not clickable and the day
         * buttons are hidden.
         */
        AccessMode accessMode = AccessMode.none;
        private RoomScheduleFragment fragment;
        String[] predefinedTemps = new String[4];

        WeeklyTableAdapter(RoomScheduleFragment fragment) {
            this.fragment = fragment;
            this.predefinedTemps = new String[]{
                    fragment.getString(R.string.txt_predefined_temperature_short_off),
                    fragment.getString(R.string.txt_predefined_temperature_short_lo),
                    fragment.getString(R.string.txt_predefined_temperature_short_hi),
                    fragment.getString(R.string.txt_predefined_temperature_short_hi_plus)
            };
        }

        /**
         * The header's stat view gets the fragment's label array once, when the holder is created.
         */
        private class DayHeaderViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            DayView statView;
            ImageView iconView;

            DayHeaderViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.txt_header_weekname);
                statView = view.findViewById(R.id.statView);
                statView.setValues(temperatureLabels);
                iconView = view.findViewById(R.id.img_header_icon);
                StringUtils.applyStyle(nameView);
            }
        }

        private void onCopyDayClick(WeekSchedule.DayEntry day, View view) {
            fragment.copyDay(day);
        }

        /**
         * Despite its name, this handles the clear button and asks before deleting all entries of
         * the day.
         */
        private void onEditDayClick(WeekSchedule.DayEntry day, View view) {
            fragment.confirmDeleteDay(day);
        }

        private void onAddDayClick(WeekSchedule.DayEntry day, View view) {
            fragment.openAddPicker(day.dayIndex);
        }

        /**
         * A header tap does not expand the day; after the admin check it opens ScheduleActivity
         * for this room and day.
         */
        private void onDayHeaderClick(WeekSchedule.DayEntry day, View view) {
            if (DialogUtils2.checkAdminPrivilege(RoomScheduleFragment.this.getActivity())) {
                ScheduleActivity.startRoomSchedule(RoomScheduleFragment.this.getActivity(), getRoom().getRoomId(), day.dayIndex);
            }
        }

        /**
         * Returning true consumes the long press, so no normal click follows it; the table is only
         * redrawn.
         */
        private boolean onSlotLongClick(WeekSchedule.TimeRange slot, View view) {
            fragment.refreshTable(slot);
            return true;
        }

        private void onSlotClick(WeekSchedule.TimeRange slot, View view) {
            fragment.editSlot(slot);
        }

        private class SlotViewHolder extends RecyclerView.ViewHolder {
            TextView slotValue;
            TextView slotHour;
            ImageView slotIcon;

            SlotViewHolder(View view) {
                super(view);
                slotIcon = view.findViewById(R.id.iv_scheduling_icon);
                slotHour = view.findViewById(R.id.txt_scheduling_hour);
                slotValue = view.findViewById(R.id.txt_scheduling_value);
            }
        }

        private class ButtonsViewHolder extends RecyclerView.ViewHolder {
            Button addButton;
            Button copyButton;
            Button clearButton;

            ButtonsViewHolder(View view, AccessMode accessMode) {
                super(view);
                addButton = view.findViewById(R.id.btn_wti_add);
                copyButton = view.findViewById(R.id.btn_wti_copy);
                clearButton = view.findViewById(R.id.btn_wti_clear);
                addButton.setVisibility(accessMode == AccessMode.write ? View.VISIBLE : View.GONE);
                copyButton.setVisibility(accessMode == AccessMode.write ? View.VISIBLE : View.GONE);
                clearButton.setVisibility(accessMode == AccessMode.write ? View.VISIBLE : View.GONE);

                StringUtils.applyStyle(addButton);
                StringUtils.applyStyle(copyButton);
                StringUtils.applyStyle(clearButton);
            }
        }

        /**
         * A header matches any day's startSlot, but the buttons row and slots match only for
         * selected days. Returns null for a position no stored value matches.
         */
        public Object findItemAt(int position) {
            for (WeekSchedule.DayEntry day : scheduleData.getDays()) {
                if (day.startSlot == position) {
                    return day;
                } else if (day.selected) {
                    if (day.endSlot == position) {
                        return day;
                    }
                    for (WeekSchedule.TimeRange slot : day.ranges) {
                        if (slot.flag == position) {
                            return slot;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Numbers the rows: a header per day, then for expanded days its slots and a buttons row
            int tableRows = 0;
            // Example: two days with the first expanded and holding 3 ranges. Day one gets
            // startSlot 0, its ranges 1 to 3 and endSlot 4; day two gets startSlot 5; the count is
            // 6.
            for (WeekSchedule.DayEntry day : scheduleData.getDays()) {
                day.startSlot = tableRows;
                tableRows++;
                if (day.selected) {
                    for (WeekSchedule.TimeRange slot : day.ranges) {
                        slot.flag = tableRows;
                        tableRows++;
                    }
                    day.endSlot = tableRows;
                    tableRows++;
                }
            }
            return tableRows;
        }

        @Override
        public int getItemViewType(int position) {
            for (WeekSchedule.DayEntry day : scheduleData.getDays()) {
                if (day.startSlot == position) {
                    return 0;
                } else if (day.selected) {
                    for (WeekSchedule.TimeRange slot : day.ranges) {
                        if (slot.flag == position) {
                            return 1;
                        }
                    }
                }

            }
            // Anything that is not a header or a slot is treated as a buttons row; endSlot is
            // never checked here.
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    WeekSchedule.DayEntry day = (WeekSchedule.DayEntry) findItemAt(position);
                    DayHeaderViewHolder holderT = (DayHeaderViewHolder) holder;
                    // The arrow icon shows whether the day is expanded.
                    holderT.iconView.setImageResource(day.selected ? R.drawable.ic_arrow_drop_down_black_24dp : R.drawable.ic_arrow_drop_up_black_24dp);
                    holderT.nameView.setText(day.dayName);
                    holderT.statView.setData(scheduleData.getDayValues(day.dayIndex));
                    holderT.statView.refresh();
                    holderT.itemView.setOnClickListener(v -> onDayHeaderClick(day, v));
                    return;
                }
                case 1: {
                    WeekSchedule.TimeRange slot = (WeekSchedule.TimeRange) findItemAt(position);
                    SlotViewHolder holderT = (SlotViewHolder) holder;
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    // slot.value indexes the 4-entry arrays, so it must be in 0..3.
                    int color = temperatureColors[slot.value];
                    holderT.slotIcon.setColorFilter(color);
                    holderT.slotHour.setText(slot.label);
                    holderT.slotValue.setText(temperatureLabels[slot.value]);
                    holderT.slotValue.setTextColor(color);
                    // Listeners are attached only with write access, so read-only rows ignore
                    // taps.
                    if (accessMode == AccessMode.write) {
                        holderT.itemView.setOnClickListener(v -> onSlotClick(slot, v));
                        holderT.itemView.setOnLongClickListener(v -> onSlotLongClick(slot, v));
                    }
                    return;
                }
                case 2: {
                    WeekSchedule.DayEntry day = (WeekSchedule.DayEntry) findItemAt(position);
                    ButtonsViewHolder holderT = (ButtonsViewHolder) holder;
                    // These handlers come from the enclosing adapter: copy opens the copy-to-day
                    // dialog, clear asks before clearing, and add opens the add picker.
                    holderT.copyButton.setOnClickListener(v -> onCopyDayClick(day, v));
                    holderT.clearButton.setOnClickListener(v -> onEditDayClick(day, v));
                    holderT.addButton.setOnClickListener(v -> onAddDayClick(day, v));
                    return;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The case numbers must match the codes getItemViewType returns; any other type gets
            // null.
            switch (viewType) {
                case 0: {
                    View view = inflater.inflate(R.layout.roomdetails_weeklytable_header, parent, false);
                    return new DayHeaderViewHolder(view);
                }
                case 1: {
                    View view = inflater.inflate(R.layout.roomdetails_weeklytable_item, parent, false);
                    return new SlotViewHolder(view);
                }
                case 2: {
                    View view = inflater.inflate(R.layout.roomdetails_weeklytable_item_buttons, parent, false);
                    // The buttons' visibility is fixed from accessMode when the holder is created,
                    // not each time it is bound.
                    return new ButtonsViewHolder(view, accessMode);
                }
                default:
                    return null;
            }
        }
    }
}
