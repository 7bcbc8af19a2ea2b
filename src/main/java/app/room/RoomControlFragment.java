/*
 * Shows one room's current temperature, humidity, set-point slider, flame and status icons, and a
 * countdown to the next scheduled change. It reads all of these from the API and zone objects that
 * the hosting RoomDetailsActivity owns. updateRoomView reloads the zone and repaints every widget;
 * it runs on resume, on two of the listened broadcasts, and after a temperature command.
 * updateNextChangeText repaints the countdown every 200 ms from nextChangeTime, nextTemperature
 * and timeOffset, which updateRoomView sets. Tapping the slider opens a temperature dialog, and
 * its result comes back through the fragment result listener to be sent as a command.
 */
package app.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.teldevio.android.app.rooms.WundaSelectTempView;
import com.teldevio.android.app.rooms.RoomSelectTempDialog;
import com.wundasmart.app.R;

import app.util2.StringUtils;
import app.util2.Logger;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RoomControlFragment extends Fragment {
    private static final String TAG = "RoomDetails_Control_Fragment";
    private TextView temperatureText;
    private TextView nextChangeText;
    private ImageView fireIcon;
    private TextView humidityText;
    private ImageView roomStatusIcon;
    private WundaSelectTempView seekBar;
    /**
     * Created anew in every onResume and cancelled in onPause, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer refreshTimer;

    private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    /**
     * Registered in onResume and unregistered in onPause, so repaints happen only while the
     * fragment is resumed; the chart-refresh action is received but deliberately does nothing.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive: " + intent.getAction());
            if (intent.getAction().equals("com.wundasmart.app.INTENT_UPDATE")) {
                updateRoomView();
            } else if (intent.getAction().equals("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED")) {
                updateRoomView();
            } else if (intent.getAction().equals("com.teldevio.android.bero.INTENT_CHART_REFRESHED")) {
                // no action needed
            }
        }
    };
    /**
     * Seconds between the phone clock and the device's datetime register, added back in
     * updateNextChangeText so a device-clock time can be counted down on the phone clock.
     */
    private long timeOffset = 0;
    /**
     * Device-clock seconds of the next change, or a sentinel: -1 shows the
     * manual-until-next-change label and -2 hides the label.
     */
    private long nextChangeTime = 0;
    private float nextTemperature = 0;

    public RoomControlFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // Keeping the instance across configuration changes preserves timeOffset and the
        // next-change fields; views are still rebound in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_room_details_control, container, false);
        temperatureText = view.findViewById(R.id.txt_temperature);
        humidityText = view.findViewById(R.id.txt_rhumudity);
        nextChangeText = view.findViewById(R.id.txt_nextchange);

        seekBar = (WundaSelectTempView) view.findViewById(R.id.room_details_seekbar);
        // Mode 0 keeps the countdown label live, since updateNextChangeText returns early only in
        // mode 1.
        seekBar.setMode(0);
        seekBar.setOnClickListener(this::onSeekBarClicked);
        roomStatusIcon = view.findViewById(R.id.img_RoomStatus);
        fireIcon = view.findViewById(R.id.room_fireicon);

        // Tied to the view lifecycle, so results are delivered only while the view exists; the key
        // must match the one the temperature dialog sends.
        getParentFragmentManager().setFragmentResultListener("com.teldevio.android.app.rooms.RoomSelectTemp_Dialog.REQUEST_KEY_ROOMSELECTTEMP",
                getViewLifecycleOwner(), this::onTempSelectResult);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(stateReceiver);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wundasmart.app.INTENT_UPDATE");
        filter.addAction("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED");
        filter.addAction("com.teldevio.android.bero.INTENT_CHART_REFRESHED");
        if (getActivity() != null) {
            getActivity().registerReceiver(stateReceiver, filter);
        }

        updateRoomView();

        // First tick runs immediately, then every 200 ms on the timer thread, so the label update
        // is posted to the UI thread and ticks are skipped once the activity is gone.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateNextChangeText());
                }
            }
        }, 0, 200);
    }

    private void showTempDialog() {
        // The dialog opens only when DialogUtils2 grants write access to the room's "temp"
        // register.
        if (DialogUtils2.checkWritePrivilege(getActivity(), getRoomState().getRoom().findEntry("temp"))) {
            RoomSelectTempDialog.newInstance(getRoomData(), getRoomState()).show(getParentFragmentManager(), "dialog");
        }
    }

    private void onSeekBarClicked(View v) {
        showTempDialog();
    }

    private int getModeState() {
        // Reads "mode_state" from device 0; a missing register or the parse fallback yields 0,
        // which disables the slider.
        Register modeState = getRoomData().getRegister(0, "mode_state");
        if (modeState != null) {
            return modeState.parseIntValue(0);
        }
        return 0;
    }

    private void updateRoomView() {
        // Both come from the host activity; returning here leaves every widget as it was.
        if (getRoomData() == null || getRoomState() == null) {
            return;
        }

        // Refreshes the zone from the API data first, so every getter below sees current values.
        getRoomState().loadFrom(getRoomData());
        // Bit flags; only bit 0 affects the label (manual versus none), the rest are only logged
        // below.
        int temp_pre = getRoomState().getRoom().findEntry("temp_pre").parseIntValue(0);

        if (temperatureText != null && humidityText != null) {

            temperatureText.setText(getRoomState().getTempDisplay());
            temperatureText.setVisibility(
                    getRoomState().getTempDisplay() != null ? View.VISIBLE : View.GONE);
            humidityText.setText(getRoomState().getHumidityText());
            humidityText.setVisibility(
                    getRoomState().getHumidityText() != null ? View.VISIBLE : View.GONE);
        }

        int modeState = getModeState();
        Register regTemp = getRoomState().getRoom().findEntry("temp");

        getResources().getColor(getRoomState().getColorRes());
        // Active set point means writable and mode neither 0 nor 3; the same test drives slider
        // enablement, flame visibility and the next-change branch.
        boolean isSetPointVisible = !getRoomState().isReadOnly() && modeState != 0 && modeState != 3;

        // Order decides the label: read-only wins over pre-frost, then mode 0, then mode 3, e.g. a
        // read-only room in mode 0 shows "...".
        if (getRoomState().isReadOnly()) {
            seekBar.setDisabledText("...");
        } else if (getRoomState().isPreFrost()) {
            seekBar.setDisabledText(getString(R.string.room_disabled));
        } else if (modeState == 0) {
            seekBar.setDisabledText(getString(R.string.room_disabled));
        } else if (modeState == 3) {
            seekBar.setDisabledText("HOL");
        } else {
            seekBar.setDisabledText("");
        }

        seekBar.setEnabled(!getRoomState().isReadOnly() && modeState != 0 && modeState != 3);

        // Pre-frost or mode 0 shows 0.0 instead of the stored set point.
        seekBar.setValue(!getRoomState().isPreFrost() && modeState != 0 ? regTemp.parseFloatValue(0) : 0.0);
        // Bounds come from the register's own min and max, with 0 and 40 only as parse fallbacks.
        seekBar.setRange(regTemp.parseValueMin(0), regTemp.parseValueMax(40));
        // Three markers from t_lo, t_norm and t_hi, falling back to 19, 21 and 23.
        seekBar.setRangeValues(new float[]{
                getRoomState().getRoom().findEntry("t_lo").parseFloatValue(19),
                getRoomState().getRoom().findEntry("t_norm").parseFloatValue(21),
                getRoomState().getRoom().findEntry("t_hi").parseFloatValue(23),
        });

        boolean isWarm = isSetPointVisible;
        // flame icon visibility
        fireIcon.setVisibility(isWarm ? View.VISIBLE : View.INVISIBLE);
        // flame icon state
        fireIcon.setImageResource(getRoomState().isWarm() ? R.drawable.ic_flame_on : R.drawable.ic_flame_off);
        // status icon, only while the set point is active
        if (isWarm) {
            // The first matching flag picks the icon, so boost hides eco and frost.
            if (getRoomState().isBoost()) {
                roomStatusIcon.setImageResource(R.drawable.ic_geofence_outhome);
            } else if (getRoomState().isEco()) {
                roomStatusIcon.setImageResource(R.drawable.ic_openwindow);
            } else if (getRoomState().isFrostSet()) {
                roomStatusIcon.setImageResource(R.drawable.ic_manual);
            } else {
                roomStatusIcon.setImageResource(R.drawable.ic_sheduling);
            }
        } else {
            roomStatusIcon.setImageDrawable(null);
        }


        // Any exception while reading registers clears the label and sets the hide sentinel,
        // leaving the widgets above already updated.
        try {
            Register ntime = getRoomState().getRoom().findEntry("ntime");
            Register datetime = getRoomData().findDevice(0).findEntry("datetime");


            if (!getRoomState().isReadOnly() && modeState != 0 && modeState != 3) {
                long curTime = ntime.parseLongValue(0L);

                // Values of 10 or less are treated as no scheduled time.
                if (curTime > 10) { // there is a real time value here
                    long serverTime = System.currentTimeMillis() / 1000/*ms to s*/;
                    // E.g. phone at 1100 s and device datetime 1000 s gives newOffset 100.
                    long newOffset = serverTime - datetime.parseLongValue(0);

                    // handle time offset issues
                    if (Math.abs(newOffset - timeOffset) > 10) {
                        // Adopted only when it moves more than 10 s, so small jitter between
                        // refreshes doesn't make the countdown jump; the first refresh, starting
                        // from 0, adopts any offset larger than 10.
                        timeOffset = newOffset;
                    }

                    nextChangeTime = ntime.parseIntValue(0);
                    nextTemperature = getRoomState().getRoom().findEntry("ntemp").parseFloatValue(0);
                } else if ((temp_pre & 1) != 0) { // manual mode setting
                    // No scheduled time but bit 0 of temp_pre set selects the manual label.
                    nextChangeTime = -1L;
                } else { // no manual override set
                    nextChangeTime = -2L;
                }
            } else {
                // An inactive set point always hides the label.
                nextChangeTime = -2L;
            }
            // Repaints at once instead of waiting up to 200 ms for the next timer tick.
            updateNextChangeText();

            String logString = "";
            logString += "\nntime: " + (getRoomState().getRoom().findEntry("ntime") != null ? getRoomState().getRoom().findEntry("ntime").getDisplayValue() : "n/a");
            logString += " ntemp: " + (getRoomState().getRoom().findEntry("ntemp") != null ? getRoomState().getRoom().findEntry("ntemp").getDisplayWithUnit(true) : "n/a");
            // Raw seconds until the next change, measured on the device clock alone.
            logString += "\ncalc time: " + (getRoomState().getRoom().findEntry("ntime").parseIntValue(0) - getRoomData().findDevice(0).findEntry("datetime").parseIntValue(0));
            // Labels each of the eight low bits that are set, in bit order.
            logString += "\ntemppre: " + ((temp_pre & 0x1) != 0 ? "-FIX" : "")
                    + ((temp_pre & 0x2) != 0 ? "-WINDOW" : "")
                    + ((temp_pre & 0x4) != 0 ? "-OFF" : "")
                    + ((temp_pre & 0x8) != 0 ? "-FLOOR" : "")
                    + ((temp_pre & 0x10) != 0 ? "-MANUAL" : "")
                    + ((temp_pre & 0x20) != 0 ? "-HEAT" : "")
                    + ((temp_pre & 0x40) != 0 ? "-BOOST" : "")
                    + ((temp_pre & 0x80) != 0 ? "-TIMER" : "");
            Logger.debug(TAG, logString);
        } catch (Exception ignored) {
            nextChangeText.setText("");
            nextChangeTime = -2L;
        }
    }

    private void updateNextChangeText() {

        if (seekBar.getMode() == 1) {
            return; // mode 1 does not show the next change label
        }

        // Remaining device time minus elapsed phone time: with offset 100 and ntime 1600, at phone
        // time 1150 this gives 1600 - 1150 + 100 = 550 s; past changes clamp to 0. For the
        // sentinels the value is computed but not shown.
        long diff = nextChangeTime - (System.currentTimeMillis() / 1000L) + timeOffset;
        if (diff < 0) {
            diff = 0;
        }

        if (nextChangeTime == -1L) {
            nextChangeText.setText(R.string.until_next_manual_change);
        } else if (nextChangeTime == -2L) {
            nextChangeText.setText("");
        } else {
            // A next temperature below 10 is shown as "OFF", otherwise as the number with a degree
            // sign.
            nextChangeText.setText(getString(R.string.next_change_room_time, StringUtils.formatDuration(diff), nextTemperature < 10 ? "OFF" : nextTemperature + getString(R.string.degress_sign)));
        }
    }


    /**
     * Assumes the fragment is attached to a RoomDetailsActivity; getRoomState relies on the same
     * host.
     */
    public DeviceApi getRoomData() {
        return ((RoomDetailsActivity) getActivity()).getApi();
    }


    public ThermostatZone getRoomState() {
        return ((RoomDetailsActivity) getActivity()).getZone();
    }

    private void applySelectedTemp(Bundle result) throws ApiException {
        // Builds request parameters from the dialog's result bundle and sends them; an
        // ApiException propagates to the loading dialog.
        getRoomData().applyCommand(RoomSelectTempDialog.buildRequestParams(result));
    }

    private void onTempSelectResult(String key, Bundle result) {
        // The first callback sends the command and the second repaints the room from the refreshed
        // data.
        DialogUtils2.showLoadingDialog(getActivity(),
                () -> applySelectedTemp(result),
                () -> updateRoomView());
    }

}
