/*
 * Shows a two-step quick switch dialog. A Material alert dialog hosts a ViewPager2: the first page
 * (RoomQuickSwitchFragment) picks a temperature and the second page (TimePageFragment) picks a
 * duration. Both pages get this dialog as their target fragment and report back through
 * onTemperatureOverride and the time index getter and setter. A non-negative temperature moves the
 * pager to the time page, where OK sends the result; a negative one sends a schedule result at
 * once. The result Bundle goes to the parent fragment manager under REQUEST_KEY_QUICK_SWITCH, and
 * buildSwitchCommand turns such a Bundle into a parameter string.
 */
package com.teldevio.android.app.rooms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.wundasmart.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.room.RoomQuickSwitchFragment;

public class QuickSwitchDialog extends DialogFragment implements TimePageFragment.TimeSelectionHost, RoomQuickSwitchListener {

    /**
     * Null until onCreateDialog runs, so onTemperatureOverride relies on the dialog having been
     * built first.
     */
    private ViewPager2 viewPager;

    private QuickSwitchPagerAdapter pagerAdapter;
    /**
     * Index into switchTimes, written by the time page through setTimeIndex; sendResult reads
     * switchTimes with it, so it must stay between 0 and 14.
     */
    private int selectedIndex = 0;
    /**
     * Last temperature from onTemperatureOverride; a negative value means return to the schedule
     * and carries no temperature.
     */
    private int pendingTemp = 0;

    // Durations in seconds for each time choice; -1 locks without a time limit.
    int[] switchTimes = new int[]{0, 1800, 3600, 3600 * 2, 3600 * 3, 3600 * 4, 3600 * 5, 3600 * 6, 3600 * 7, 3600 * 8, 3600 * 9, 3600 * 10, 3600 * 11, 3600 * 12, -1};


    /**
     * Gives the fragment an empty argument Bundle and lets the user cancel it.
     */
    public static QuickSwitchDialog newInstance() {
        QuickSwitchDialog f = new QuickSwitchDialog();
        f.setArguments(new Bundle());
        f.setCancelable(true);
        return f;
    }

    private void onCancelClick(View v) {

        dismiss();

    }

    private void onNextClick(View v) {
        sendResult();

    }

    /**
     * Dismisses first, then posts the result. Example: pendingTemp 21 with selectedIndex 2 gives
     * ARG_TEMP_PRE 21 and ARG_TIME 3600, while pendingTemp -1 gives only ARG_TIME -2.
     */
    private void sendResult() {
        dismiss();
        Bundle resultBundle = new Bundle();
        if (pendingTemp < 0) {
            resultBundle.putInt("ARG_TIME", -2);
        } else {
            resultBundle.putInt("ARG_TEMP_PRE", pendingTemp);
            resultBundle.putInt("ARG_TIME", switchTimes[selectedIndex]);
        }
        getParentFragmentManager().setFragmentResult("REQUEST_KEY_QUICK_SWITCH", resultBundle);
    }

    /**
     * Non-negative values wait on page 1 for a duration; negative values skip the time page and
     * finish at once.
     */
    public void onTemperatureOverride(int value) {
        pendingTemp = value;
        if (pendingTemp >= 0) {
            viewPager.setCurrentItem(1, true);
        } else {
            sendResult();
        }
    }

    @Override
    public int getTimeIndex() {
        return selectedIndex;
    }

    @Override
    public void setTimeIndex(int timeIndex) {
        selectedIndex = timeIndex;
    }

    private void onDialogShow(DialogInterface d) {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Runs once, on the first switch to the time page, and pins the window to the decor view's
     * current width and height so it keeps that size from then on.
     */
    private void fixWindowSize() {
        if (!sizeFixed) {
            sizeFixed = true;
            int height = this.getDialog().getWindow().getDecorView().getWidth();
            int width = this.getDialog().getWindow().getDecorView().getHeight();

            this.getDialog().getWindow().setLayout(height, width);
        }
    }

    boolean sizeFixed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);

        LayoutInflater layoutInflater =
                getActivity().getLayoutInflater();
        View dialogView =
                layoutInflater.inflate(R.layout.dialog_room_select_temp,
                        null, false);

        dialogBuilder.setView(dialogView);
        Dialog dialog = dialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.txt_title)).setText(R.string.quick_switch);
        // INVISIBLE keeps the button's space until the page callback shows it on the time page.
        dialogView.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);

        ((Button) dialogView.findViewById(R.id.btn_next)).setText(R.string.ok);
        dialogView.findViewById(R.id.btn_next).setOnClickListener((this::onNextClick));
        dialogView.findViewById(R.id.btn_calendar).setVisibility(View.GONE);

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener((this::onCancelClick));


        viewPager = dialogView.findViewById(R.id.viewPager);
        // Swiping is off, so pages change only through onTemperatureOverride.
        viewPager.setUserInputEnabled(false);
        // Built on the activity, so the pages live in the activity's fragment manager and
        // lifecycle.
        pagerAdapter = new QuickSwitchPagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Only the time page shows OK; any other page hides it with GONE.
                if (position == 1) {
                    fixWindowSize();
                }

                dialogView.findViewById(R.id.btn_next).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }
        });

        // Makes the adapter rebind its pages once the dialog window is on screen.
        dialog.setOnShowListener((this::onDialogShow));

        return dialog;

    }


    private class QuickSwitchPagerAdapter extends FragmentStateAdapter {

        public QuickSwitchPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {

            Fragment fragment = null;
            if (position == 0) {
                fragment = new RoomQuickSwitchFragment();
            }
            if (position == 1) {
                fragment = new TimePageFragment();
            }

            if (fragment != null) {
                // Lets each page reach this dialog as its host to report the temperature and time.
                fragment.setTargetFragment(QuickSwitchDialog.this, 0);
            }

            return fragment;

        }
    }


    // Builds the request parameters from a quick switch result; ARG_TIME -2 selects the schedule.
    public static String buildSwitchCommand(Bundle bundle) {


        // Missing keys read as 0, so an empty Bundle gives locktt=0&time=0&pre=0.
        final int temp = bundle.getInt("ARG_TEMP_PRE", 0);
        final int time = bundle.getInt("ARG_TIME", 0);

        StringBuilder parameters = new StringBuilder();
        switch (time) {
            case 0:
                parameters.append("locktt=0&time=0&pre=" + temp);
                break;
            case -1:
                parameters.append("locktt=1&time=0&pre=" + temp);
                break;
            case -2:
                parameters.append("prog&locktt=0&time=0");
                break;

            default:
                // Any other duration is passed through in seconds. Example: temp 21 with 7200
                // gives locktt=0&time=7200&pre=21.
                parameters.append("locktt=0&time=" + time + "&pre=" + temp);
        }
        return parameters.toString();

    }
}
