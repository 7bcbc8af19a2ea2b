package app.hotwater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.teldevio.android.app.rooms.WundaSelectTimeView;
import com.wundasmart.app.R;

/**
 * Page 1 of HotWaterDialogFragment: how long hot water stays on (or off), in minutes, kept in the
 * dialog's HotWaterViewModel; WundaDevice.setMode sends it to the hub as seconds.
 */
public class HotWaterTimeFragment extends Fragment {
    /**
     * Durations on the dial, in minutes: 30 minutes, then 1 to 12 hours.
     */
    private static final int[] TIMES = {30, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720};
    private HotWaterDialogFragment.HotWaterViewModel viewModel;
    private WundaSelectTimeView timeWheel;
    private TextView timeLabel;
    private String[] timeLabels;

    public HotWaterTimeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hotwater_time_page, container, false);
        viewModel = new ViewModelProvider(requireParentFragment()).get(HotWaterDialogFragment.HotWaterViewModel.class);

        // Long texts for the label, short ones drawn in the dial, both in the order of TIMES.
        timeLabels = new String[TIMES.length];
        // Index i of both arrays matches TIMES[i], and the dial's value is that index.
        String[] dialLabels = new String[TIMES.length];
        for (int i = 0; i < TIMES.length; i++) {
            if (TIMES[i] < 60) {
                timeLabels[i] = getString(R.string.next_change_in_minutes, TIMES[i]);
                dialLabels[i] = "+" + TIMES[i] + " mins";
            } else {
                // The plural form follows the number of hours: 60 gives the "one" form, 120 the
                // "other" form.
                timeLabels[i] = getResources().getQuantityString(R.plurals.next_change_in_hours, TIMES[i] / 60, TIMES[i] / 60);
                dialLabels[i] = "+" + (TIMES[i] / 60) + " hrs";
            }
        }

        // A time already chosen (the dialog re-created) is shown again; otherwise one hour.
        int index = 1;
        for (int i = 0; i < TIMES.length; i++) {
            // The time in the view model must be set before this page is built; a value not in
            // TIMES keeps the one-hour default.
            if (TIMES[i] == (int) viewModel.getTime().getValue()) {
                index = i;
            }
        }

        timeLabel = view.findViewById(R.id.txt_hotwater_time);
        timeWheel = view.findViewById(R.id.wstv_HotWaterTime);
        timeWheel.setValues(dialLabels);
        timeWheel.setValue(index);
        timeLabel.setText(timeLabels[index]);
        timeWheel.setOnValueChangeListener(val -> onTimeChanged(val));
        return view;
    }

    /**
     * The page is shown: the duration on the dial is the one the dialog returns, even if the dial
     * is not touched.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without this, a dial left at its default never reaches the view model, and the dialog
        // would return a stale time.
        viewModel.setTime(TIMES[timeWheel.getValue()]);
    }

    /**
     * index is a position in TIMES, not minutes.
     */
    private void onTimeChanged(int index) {
        timeLabel.setText(timeLabels[index]);
        viewModel.setTime(TIMES[index]);
    }
}
