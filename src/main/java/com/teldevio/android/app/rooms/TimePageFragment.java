/*
 * A time page: a wheel whose index selects how long the chosen temperature is held, plus Auto and
 * Manual shortcuts to the first and last positions. The selected index lives in the host, which is
 * the target fragment reached through TimeSelectionHost, so it survives page recreation. Each
 * change updates the label text and the host together.
 */
package com.teldevio.android.app.rooms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wundasmart.app.R;

public class TimePageFragment extends Fragment
{
	private WundaSelectTimeView timeWheel;
	private String[] timeLabels;
	private TextView timeLabel;

	/**
	 * Implemented by RoomSelectTempDialog; its index picks an entry of timeOffsets.
	 */
	public interface TimeSelectionHost
	{
		int getTimeIndex();
		void setTimeIndex(int index);
	}

	public TimePageFragment()
	{
	}

	/**
	 * Returns 0 when there is no host, which selects the first label.
	 */
	private int getSelectedIndex()
	{
		int result = 0;
		if (getTargetFragment()!=null && getTargetFragment() instanceof TimeSelectionHost) result = ((TimeSelectionHost)getTargetFragment()).getTimeIndex();
		return result;
	}

	/**
	 * The index must lie within timeLabels' 15 entries.
	 */
	private void onTimeChanged(int index)
	{
		this.timeLabel.setText(timeLabels[index]);
		setHostTimeIndex(index);
	}

	/**
	 * Index 0 maps to offset 0, so buildRequestParams sends locktt=0&time=0 with no hold.
	 */
	private void onAutoClicked(View v)
	{
		setHostTimeIndex(0);
		this.timeLabel.setText(this.timeLabels[0]);
		this.timeWheel.setValue(0);
	}

	/**
	 * The last index maps to offset -1, which buildRequestParams sends as locktt=1.
	 */
	private void onManualClicked(View v)
	{
		setHostTimeIndex(timeLabels.length-1);
		this.timeLabel.setText(this.timeLabels[this.timeLabels.length-1]);
		this.timeWheel.setValue(this.timeLabels.length-1);
	}

	private void setHostTimeIndex(int index)
	{
		if (getTargetFragment()!=null && getTargetFragment() instanceof TimeSelectionHost) ((TimeSelectionHost)getTargetFragment()).setTimeIndex(index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_room_select_temp_page2, container, false);


		// Order must mirror the host's timeOffsets: no hold, 30 minutes, 1 to 12 hours, until
		// manual change; changing one array requires changing the other.
		timeLabels = new String[] {
				getString(R.string.until_next_auto_change),
				getString(R.string.next_change_in_minutes,30),

				getResources().getQuantityString(R.plurals.next_change_in_hours, 1, 1),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 2, 2),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 3, 3),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 4, 4),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 5, 5),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 6, 6),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 7, 7),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 8, 8),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 9, 9),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 10, 10),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 11, 11),
				getResources().getQuantityString(R.plurals.next_change_in_hours, 12, 12),

				getString(R.string.until_next_manual_change)
		};
		timeLabel = layout.findViewById(R.id.room_change_time);
		timeWheel = layout.findViewById(R.id.wstv_Time);
		// Wheel and label both start from the host's index, so a restored or preset-derived
		// selection is shown.
		timeWheel.setValue(getSelectedIndex());

		final TimePageFragment me = this;
		timeWheel.setOnValueChangeListener(val -> onTimeChanged(val));
		layout.findViewById(R.id.btn_Auto).setOnClickListener(v -> me.onAutoClicked(v));
		layout.findViewById(R.id.btn_Manual).setOnClickListener(v -> me.onManualClicked(v));
		timeLabel.setText(timeLabels[getSelectedIndex()]);


		return layout;
	}
}
