package app.hotwater;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.util2.Logger;

import alert.AlertBuilder;

import com.wundasmart.app.R;

public class HotWaterDialogFragment extends DialogFragment {
    private ViewPager2 pager;
    private PagerAdapter pagerAdapter;
    private Button nextButton;
    private HotWaterViewModel viewModel;
    
    public static class HotWaterViewModel extends ViewModel {
        /**
         * Mode 2 means off: it skips the time page, and the time is sent as 0.
         */
        private final MutableLiveData modeData = new MutableLiveData<Integer>(0);
        private final MutableLiveData timeData = new MutableLiveData<Integer>(0);
        public boolean offModeEnabled = false;

        public LiveData getMode() {
            return modeData;
        }

        public LiveData getTime() {
            return timeData;
        }

        public void setMode(int mode) {
            modeData.n(mode);
        }

        public void setTime(int reason) {
            timeData.n(reason);
        }
    }
    
    public HotWaterDialogFragment() {
    }

    public static int getModeArg(Bundle result) {
        return result.getInt("ARG_HOTWATER_MODE");
    }

    public static int getTimeArg(Bundle result) {
        return result.getInt("ARG_HOTWATER_TIME");
    }
    
    @Override
    public void Z0(Bundle outState) {
        super.Z0(outState);
        // Only the mode is saved; the time page picks up state from the view model.
        outState.putInt("ARG_HOTWATER_MODE", (int)viewModel.getMode().f());
    }

    public static HotWaterDialogFragment newInstance(int mode, boolean offModeFeature) {
        HotWaterDialogFragment fragment = new HotWaterDialogFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_HOTWATER_MODE", mode);
        args.putBoolean("ARG_HW_OFF_MODE_FEATURE", offModeFeature);
        // Cancelable; the chosen mode and off-mode flag travel in the arguments so they survive
        // re-creation.
        fragment.O1(args);
        fragment.q2(true);
        return fragment;
    }

    private static class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Page 0 chooses the mode and page 1 the duration; the count is fixed at 2.
            if (position == 0) {
                return new HotWaterModeFragment();
            }
            else {
                return new HotWaterTimeFragment();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
    
    private void onDialogShow(DialogInterface dialog) {
       pagerAdapter.notifyDataSetChanged();

       // Keep original layout size
        int w = j2().getWindow().getDecorView().getWidth();
        int h = j2().getWindow().getDecorView().getHeight();
        j2().getWindow().setLayout(w, h);
    }

    void updateNextButtonText() {
        nextButton.setText((pager.getCurrentItem() == 0 && viewModel.getMode().f().equals(2))?
                R.string.ok:
                R.string.next);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertBuilder builder = new AlertBuilder(u(), R.style.MyThemeOverlayAlertDialog);

        View content = u().getLayoutInflater().inflate(R.layout.dialog_room_select_temp, null, false);
        builder.setView(content);
        Dialog dialog = builder.create();
        
        ((TextView)content.findViewById(R.id.txt_title)).setText(R.string.devmenu_hotwater);

        nextButton = content.findViewById(R.id.btn_next);
        content.findViewById(R.id.btn_calendar).setVisibility(View.GONE);
        
        content.findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClick(v));
        nextButton.setOnClickListener(v -> onNextClick(v));
        
        pagerAdapter = new PagerAdapter(this);
        pager = content.findViewById(R.id.viewPager);
        pager.g(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void c(int position) {
                super.c(position);
                updateNextButtonText();
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        
        viewModel = new ViewModelProvider(this).get(HotWaterViewModel.class);
        
        viewModel.offModeEnabled = A().getBoolean("ARG_HW_OFF_MODE_FEATURE");
        // Shows "OK" instead of "Next" on page 0 when off is chosen, as no time page follows.
        viewModel.getMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer mode) {
                nextButton.setText((pager.getCurrentItem() == 0 && mode.equals(2))?
                        R.string.ok:
                        R.string.next);
            }
        });

        // A saved state wins over the original arguments, keeping the user's choice across
        // re-creation.
        if (savedInstanceState != null) {
            viewModel.setMode(savedInstanceState.getInt("ARG_HOTWATER_MODE"));
        } else {
            viewModel.setMode(A().getInt("ARG_HOTWATER_MODE"));
        }
        
        dialog.setOnShowListener(di -> onDialogShow(di));

        return dialog;
    }

    private void onCancelClick(View v) {
        h2();
    }

    private void onNextClick(View v) {
        Logger.debug("HotWater_Dialog", "onClickNext: " + pager.getCurrentItem() + ", HW mode: " + viewModel.getMode().f());
        if (pager.getCurrentItem() == 0) {
            if ((int) viewModel.getMode().f() == 2) {
                // return off mode immediately
                viewModel.setTime(0);
                finishWithResult();
            } else {
                pager.setCurrentItem(1, true);
            }
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // Dismisses before posting the result; the listener keyed by REQUEST_KEY_HOTWATER_MODE in
        // the control fragment receives it.
        h2();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_HOTWATER_MODE", (int) viewModel.getMode().f());
        bundle.putInt("ARG_HOTWATER_TIME", (int) viewModel.getTime().f());
        R().setFragmentResult("REQUEST_KEY_HOTWATER_MODE", bundle);
    }
}
