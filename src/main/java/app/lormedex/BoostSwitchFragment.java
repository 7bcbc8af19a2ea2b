/*
 * Screen with two booster buttons whose text shows each booster's enable register from the app's
 * API configuration. A broadcast receiver refreshes the buttons on the app's connect and update
 * broadcasts. It is registered in onResume and unregistered in onPause, so it is active only while
 * the fragment is resumed. onCreateView must fill the button array before the first refresh.
 */
package app.lormedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.util2.DataPointSender;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

public class BoostSwitchFragment extends Fragment implements DataPointSender {

    /**
     * Index 0 belongs to the first button and index 1 to the second in each of these key arrays.
     */
    private static final String[] boosterIds = {"hs_bb1", "hs_bb2"};
    private static final String[] boosterSetTimeKeys = {"hs_bb1_settime", "hs_bb2_settime"};
    private static final String[] boosterTimeKeys = {"hs_bb1_time", "hs_bb2_time"};
    private static final String[] boosterEnableKeys = {"hs_bb1_enable", "hs_bb2_enable"};
    private Button[] boostButtons;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread as the receiver fires, and routes to the same refresh used
            // in onResume.
            onReceiverEvent(BoostSwitchFragment.this);
        }
    };

    static void onReceiverEvent(BoostSwitchFragment boostSwitchFragment) {
        boostSwitchFragment.refreshBoostButtons();
    }

    @Override
    public void sendDataPoint(int event, String id, String value) {
    }

    private void refreshBoostButtons() {
        // Without an API configuration there is nothing to show, so the buttons keep their current
        // text.
        if (MyApp.getApiConfig() == null)
            return;
        // The first argument of getRegister is fixed at 0 for both buttons.
        boostButtons[0].setText(MyApp.getApiConfig().getRegister(0, boosterEnableKeys[0]).getDisplayValue());
        boostButtons[1].setText(MyApp.getApiConfig().getRegister(0, boosterEnableKeys[1]).getDisplayValue());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_lormedex_boost, container, false);
        // The order here matches the key arrays: btn_boost1 is index 0.
        boostButtons = new Button[]{view.findViewById(R.id.btn_boost1), view.findViewById(R.id.btn_boost2)};
        ((DeviceActivity)getActivity()).setActionBarTitle(getString(R.string.devmenu_lormedex));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws.
        getActivity().unregisterReceiver(this.connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.INTENT_CONNECT");
        intentFilter.addAction("com.wundasmart.app.INTENT_UPDATE");
        getActivity().registerReceiver(this.connectionReceiver, intentFilter);
        // Refreshes at once, so values that changed while paused show without waiting for a
        // broadcast.
        refreshBoostButtons();
    }
}
