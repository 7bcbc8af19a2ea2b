package app.hotwater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.wundasmart.app.R;

/**
 * Page 0 of HotWaterDialogFragment: the hot water mode, kept in the dialog's HotWaterViewModel.
 * Mode 1 is on for a time and mode 0 off for a time (both go on to the time page), mode 2 is back
 * to the schedule (the dialog ends at once), as WundaDevice.setMode sends them.
 */
public class HotWaterModeFragment extends Fragment {
    private HotWaterDialogFragment.HotWaterViewModel viewModel;
    private RadioGroup modeGroup;

    public HotWaterModeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hotwater_mode_page, container, false);
        // Scoped to the parent dialog, so the mode and time pages share one HotWaterViewModel.
        viewModel = new ViewModelProvider(requireParentFragment()).get(HotWaterDialogFragment.HotWaterViewModel.class);

        modeGroup = view.findViewById(R.id.rg_hotwater_mode);
        // Off for a time is offered only where the hub knows it; without it a current mode 0 starts
        // the choice at on for a time.
        view.findViewById(R.id.rb_hotwater_off).setVisibility(viewModel.offModeEnabled ? View.VISIBLE : View.GONE);
        // The mode must already hold a value here; unboxing a null value throws.
        if (!viewModel.offModeEnabled && (int) viewModel.getMode().getValue() == 0) {
            viewModel.setMode(1);
        }

        // Bound to the view's lifecycle, so updates stop when this page's view is destroyed.
        viewModel.getMode().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer mode) {
                showMode(mode);
            }
        });
        // Registered after the observer; from here on, every check by the user writes the mode
        // back to the view model.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> onModeChecked(checkedId));
        return view;
    }

    private void showMode(int mode) {
        if (mode == 0) {
            modeGroup.check(R.id.rb_hotwater_off);
        } else if (mode == 1) {
            modeGroup.check(R.id.rb_hotwater_on);
        } else {
            modeGroup.check(R.id.rb_hotwater_schedule);
        }
    }

    private void onModeChecked(int checkedId) {
        if (checkedId == R.id.rb_hotwater_off) {
            viewModel.setMode(0);
        } else if (checkedId == R.id.rb_hotwater_on) {
            viewModel.setMode(1);
        } else if (checkedId == R.id.rb_hotwater_schedule) {
            viewModel.setMode(2);
        }
    }
}
