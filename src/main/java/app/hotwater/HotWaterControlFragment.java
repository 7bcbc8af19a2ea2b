/*
 * Shows the live hot water state of device 0 and lets the user change its mode. refreshView reads
 * the state, boost, clock and next-change registers and the OpenTherm temperatures into the views,
 * while a 200 ms timer turns the stored next-change time and clock offset into a countdown. While
 * the fragment is resumed, an update broadcast triggers refreshView; onPause cancels the timer and
 * unregisters the receiver. Tapping the circle opens HotWaterDialogFragment. Its result comes back
 * through the parent fragment manager and is written to the device with setMode inside a progress
 * dialog, after which the view is refreshed.
 */
package app.hotwater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import app.dialog.DialogUtils2;
import app.help.OpenThermStatus;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class HotWaterControlFragment extends Fragment {
    /**
     * Next change time in device clock seconds. refreshView reads it from hw_ntime and
     * updateCountdown uses it.
     */
    private long nextChangeTime = 0L;
    /**
     * Phone seconds minus device seconds, so the countdown can compare device times with the phone
     * clock.
     */
    private long timeOffset = 0L;
    private ImageView circleView;
    private LinearLayout setpointLayout;
    private LinearLayout tempLayout;
    private ImageView modeIcon;
    private TextView statusText;
    private TextView setpointText;
    private TextView tempText;
    private TextView nextChangeText;
    /**
     * A new Timer is created on each resume and cancelled on pause, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer refreshTimer;
    
    /**
     * Registered only between onResume and onPause. It refreshes the view when the app's update
     * broadcast arrives.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.wundasmart.app.INTENT_UPDATE")) {
                refreshView();
            }
        }
    };

    public HotWaterControlFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hotwater_details_control, container, false);

        circleView = rootView.findViewById(R.id.iv_HotWaterCircle);
        circleView.setOnClickListener(v -> onCircleClick(v));
        
        setpointLayout = rootView.findViewById(R.id.ll_HotWaterTempSP);
        tempLayout = rootView.findViewById(R.id.ll_HotWaterTemp);
        modeIcon = rootView.findViewById(R.id.img_HotWaterModeStatus);
        statusText = rootView.findViewById(R.id.tv_HotWaterStatus);
        setpointText = rootView.findViewById(R.id.tv_HotWaterTempSP);
        tempText = rootView.findViewById(R.id.tv_HotWaterTemp);
        nextChangeText = rootView.findViewById(R.id.txt_nextchange);
        
        // Receive dialog result
        getParentFragmentManager().setFragmentResultListener(
                "REQUEST_KEY_HOTWATER_MODE",
                getViewLifecycleOwner(),
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        Logger.debug("HotWaterDetails_Control_Fragment", "Chyba dzia\u0142a");
                        // Runs setMode off the UI thread inside a progress dialog, using the mode
                        // and time from the dialog's result bundle. The view is refreshed only if
                        // the call succeeds. The listener is tied to the view lifecycle, so it is
                        // dropped together with the view.
                        DialogUtils2.showProgressDialog(getActivity(), new DialogUtils2.BackgroundTask() {
                            @Override
                            public void execute() throws ApiException {
                                getApi().setMode(
                                        HotWaterDialogFragment.getModeArg(result),
                                        HotWaterDialogFragment.getTimeArg(result));
                            }

                            @Override
                            public void onSuccess() {
                                refreshView();
                            }
                        });
                    }
                });
        
        return rootView;
    }
    
    private WundaDevice getApi() {
        return MyApp.getApiConfig();
    }

    /**
     * Stops when there is no API config or no write privilege on hw_mode. Otherwise it opens the
     * mode dialog preset to the current mode and passes the matchesVersion result as the off-mode
     * feature flag.
     */
    private void onCircleClick(View v) {
        if (getApi() == null) {
            return;
        }
        Register reg = MyApp.getApiConfig().getRegister(0, "hw_mode");
        if (!DialogUtils2.checkWritePrivilege(getActivity(), reg)) {
            return;
        }
        int mode = reg.parseIntValue(0);

        HotWaterDialogFragment dialog = HotWaterDialogFragment.newInstance(
            mode,
            getApi().matchesVersion("1.0.7.3")
        );
        dialog.show(getParentFragmentManager(), "");
    }

    // ### Update status
    private void refreshView() {
        // With no API config it returns silently and leaves the views as they were.
        if (getApi() == null) {
            return;
        }

        Register stateReg = getApi().findDevice(0).findEntry("hw_mode_state");
        int state = stateReg.parseIntValue(0);
        // Only state 1 counts as on. Any other value, including 0, shows the off text and colour.
        boolean isOn = (state == 1);
        int color = getResources().getColor(isOn ? R.color.hotwater_on : R.color.hotwater_off);
        
        statusText.setText(getString(isOn ? R.string.hotwater_shortstate_on : R.string.hotwater_shortstate_off));
        statusText.setTextColor(color);
        circleView.setColorFilter(color);

        Register reg = getApi().findDevice(0).findEntry("datetime");
        nextChangeTime = getApi().findDevice(0).findEntry("hw_ntime").parseIntValue(0);
        long deviceTime = reg.parseLongValue(0);
        long currentTime = System.currentTimeMillis() / 1000;
        // Example: phone 1000 s and device 990 s give an offset of 10. A later reading of 1200 s
        // against 1185 s gives 15, which is within 10 of the stored offset, so 10 is kept and the
        // countdown does not jitter.
        long newOffset = currentTime - deviceTime;
        if (Math.abs(newOffset - timeOffset) > 10) {
            timeOffset = newOffset;
        }
        
        // update icons
        getApi().findDevice(0).findEntry("hw_mode").parseIntValue(0);
        // Boost state 0 shows the scheduling icon; any other value shows the manual icon.
        int boost_state = getApi().findDevice(0).findEntry("hw_boost_state").parseIntValue(0);
        if (boost_state == 0) {
            modeIcon.setImageResource(R.drawable.ic_sheduling);
        } else {
            modeIcon.setImageResource(R.drawable.ic_manual);
        }

        //temperature
        OpenThermStatus status = new OpenThermStatus(getApi());
        // When OpenTherm communication is down, both temperature rows keep their space but are
        // hidden, and their texts are left unchanged.
        setpointLayout.setVisibility(status.isCommOk()? View.VISIBLE: View.INVISIBLE);
        tempLayout.setVisibility(status.isCommOk()? View.VISIBLE: View.INVISIBLE);
        if (status.isCommOk()) {
            setpointText.setText(status.getDhwSetpointText());
            tempText.setText(status.getDhwTemperature());
        }
    }

    /**
     * Called every 200 ms by the timer, on the UI thread.
     */
    private void updateCountdown() {
        long currentTime = System.currentTimeMillis() / 1000;
        // Next change minus the estimated device time. For example, next change 2000, phone 1500
        // and offset 10 give 510 s left.
        long remainingTime = nextChangeTime - currentTime + timeOffset;
        Logger.debug("HotWaterDetails_Control_Fragment", "ntime: " + nextChangeTime +  " - " + System.currentTimeMillis() + " = " + ((nextChangeTime - System.currentTimeMillis())/1000/60) + " minut");
        // A time that is zero or already past blanks the text instead of showing a negative
        // countdown.
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        if (remainingTime > 0) {
            String countdown = StringUtils.formatDuration(remainingTime);
            nextChangeText.setText(getString(R.string.next_change_hw_time, countdown));
        }
        else {
            nextChangeText.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Guarded because getActivity returns null once the fragment is detached.
        if (getActivity() != null)
            getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before the timer starts, so the first countdown tick uses current register
        // values.
        refreshView();
        refreshTimer = new Timer();
        
        // Timer threads cannot touch views, so each tick posts updateCountdown to the UI thread.
        // Ticks that fire after detach are skipped.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateCountdown());
                }
            }
        }, 0, 200L);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
        
        if (getActivity() != null) {
            getActivity().registerReceiver(updateReceiver, intentFilter);
        }
    }
}
