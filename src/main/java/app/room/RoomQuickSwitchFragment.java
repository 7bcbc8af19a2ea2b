/*
 * Turns taps on a five-button page into a temperature-override level for the target fragment. The
 * four temperature buttons send levels 3, 2, 1 and 0, and the schedule button sends -2. If no
 * target fragment is set, a tap does nothing.
 */
package app.room;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.rooms.RoomQuickSwitchListener;
import com.wundasmart.app.R;

public class RoomQuickSwitchFragment extends Fragment {

    private void onTemp3Click(View view) {
        setTemperatureOverride(3);
    }

    private void onTemp2Click(View view) {
        setTemperatureOverride(2);
    }

    private void onTemp1Click(View view) {
        setTemperatureOverride(1);
    }

    private void onTemp0Click(View view) {
        setTemperatureOverride(0);
    }

    /**
     * The schedule button sends -2, which is outside the 0..3 range the other buttons use, so the
     * listener can tell "follow schedule" apart from a fixed level.
     */
    private void onTempScheduleClick(View view) {
        setTemperatureOverride(-2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.dialog_room_quick_switch_page1, container, false);
        dialogLayout.findViewById(R.id.btn_temp3).setOnClickListener(this::onTemp3Click);
        dialogLayout.findViewById(R.id.btn_temp2).setOnClickListener(this::onTemp2Click);
        dialogLayout.findViewById(R.id.btn_temp1).setOnClickListener(this::onTemp1Click);
        dialogLayout.findViewById(R.id.btn_temp0).setOnClickListener(this::onTemp0Click);
        dialogLayout.findViewById(R.id.btn_temp_schedule).setOnClickListener(this::onTempScheduleClick);
        return dialogLayout;
    }

    /**
     * The target fragment must implement RoomQuickSwitchListener, or this cast throws
     * ClassCastException.
     */
    public void setTemperatureOverride(int level) {
        if (getTargetFragment() != null)
            ((RoomQuickSwitchListener)getTargetFragment()).onTemperatureOverride(level);
    }
}
