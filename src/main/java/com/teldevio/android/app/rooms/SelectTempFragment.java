/*
 * A temperature page with a slider bounded by the room's limits and four preset buttons, one of
 * them off. It keeps no selection of its own: the slider starts from, and every change is written
 * to, the temperature field of its target RoomSelectTempDialog. Limits and preset values come from
 * that dialog's arguments.
 */
package com.teldevio.android.app.rooms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

import app.util2.RingProgressView;

import java.text.DecimalFormat;

public class SelectTempFragment extends Fragment
{
    private DecimalFormat formatter = new DecimalFormat("0.0");
    private WundaSelectTempView seekBar;
    private float minTemp = 0, maxTemp = 40;
    private final int[] presetButtonIds = new int[] {R.id.btn_TempPre0, R.id.btn_TempPre1, R.id.btn_TempPre2, R.id.btn_TempPre3 };
    private final int[] presetColors = new int[] {R.color.bero_temp_o_af, R.color.bero_temp_o_lo, R.color.bero_temp_o_norm, R.color.bero_temp_o_hi };

    /**
     * NaN when detached from a dialog; onCreateView calls it only after checking that a target
     * exists.
     */
    private float getSelectedTemp()
    {
        float result = Float.NaN;
        if (getTargetFragment()!=null) result = ((RoomSelectTempDialog)getTargetFragment()).temperature;
        return result;
    }

    private void onSeekChanged(double val)
    {
        this.setSelectedTemp((float)val);
    }

    private void onPresetClicked(View v)
    {
        // The tag holds a boxed Float, so the slider position and the stored temperature get the
        // same value.
        seekBar.setValue((float)((Float)v.getTag()));
        this.setSelectedTemp((Float)v.getTag());
    }

    private void setSelectedTemp(float value)
    {
        if (getTargetFragment() != null) ((RoomSelectTempDialog)getTargetFragment()).temperature = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_room_select_temp_page1, container, false);
        // Without a target the layout is inflated but the slider and buttons stay unwired.
        if (getTargetFragment() != null)
        {
            minTemp = getTargetFragment().getArguments().getFloat("room.tempmin");
            maxTemp = getTargetFragment().getArguments().getFloat("room.tempmax");
            float[] presetValues = getTargetFragment().getArguments().getFloatArray("room.temp.pre.values");

            seekBar = layout.findViewById(R.id.room_details_seekbar);
            seekBar.setMode(1);
            seekBar.setRange(minTemp, maxTemp);

            // Only the low, normal and high presets mark ranges on the slider; the off slot is
            // left out.
            float[] customRanges = new float[]{presetValues[1],presetValues[2],presetValues[3]};
            seekBar.setRangeValues(customRanges);

            seekBar.setValue(getSelectedTemp());

            seekBar.setOnValueChangeListener(value -> onSeekChanged(value));

            // Four buttons, matching the lengths of presetButtonIds, presetColors and the preset
            // array.
            for (int l=0;l<4;l++) {
                float value = presetValues[l];
                ImageButton btn = layout.findViewById(presetButtonIds[l]);
                RingProgressView ring = new RingProgressView(getActivity());
                // A preset of 21 shows as "21.0°"; slot 0 shows OFF.
                ring.setText(l == 0 ? "OFF" : formatter.format(value) + "\u00b0");
                ring.setColor(getResources().getColor(presetColors[l]));
                ring.setStrokeWidth(getResources().getDimension(R.dimen.ring_width_widget));
                ring.setProgress(100);
                ring.setStartAngle(0);
                // The first preset switches heating off.
                btn.setTag(l == 0 ? 0f : value);
                btn.setImageDrawable(ring);
                btn.setOnClickListener(v -> onPresetClicked(v));
            }
        }

        return layout;
    }


}
