/*
 * A two-page dialog in which the user picks a target temperature for a thermostat zone and then a
 * hold duration, then reports the choice as a fragment result. newInstance packs the zone's
 * current temperature, its limits, the preset flags, the preset temperatures and the seconds until
 * the next change into arguments. onCreateDialog seeds temperature and timeIndex from saved state
 * or from those arguments. The two page fragments read and write these two fields through their
 * target fragment. Next first moves to the time page and then sends the hold seconds from
 * timeOffsets, while the calendar button sends -2; buildRequestParams turns either result bundle
 * into a query string.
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

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import app.util2.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class RoomSelectTempDialog extends DialogFragment implements TimePageFragment.TimeSelectionHost
{
	/**
	 * Package-private so that SelectTempFragment can read and write it through its target
	 * fragment; 0 is the off preset and makes buildRequestParams send pre=0 instead of a
	 * temperature.
	 */
	float temperature = 0f;
	/**
	 * Index into timeOffsets and into TimePageFragment's timeLabels; both arrays hold 15 entries,
	 * so index 14 means "until manual change" in both.
	 */
	private int timeIndex = 0;

	private ViewPager2 viewPager;
	private Button nextButton;
	private PagerAdapter pagerAdapter;
	public ArrayList entries = new ArrayList();

	// Hold durations in seconds; -1 holds until the next manual change.
	int[] timeOffsets = new int[] {0,1800,3600,7200, 3600*3, 3600*4, 3600*5, 3600*6, 3600*7, 3600*8, 3600*9, 3600*10, 3600*11, 3600*12, -1};

	/**
	 * The framework recreates fragments through a no-argument constructor, so every input travels
	 * in the arguments set by newInstance.
	 */
	public RoomSelectTempDialog()	{
	}

	private void onCancelClicked(View v)
	{
		dismiss();
	}

	private void onCalendarClicked(View v)
	{
		sendProgramResult();
	}

	private void onNextClicked(View v)
	{
		// On the temperature page Next only advances; on the time page it commits, matching the
		// Next/OK label set in onCreateDialog.
		if (this.viewPager.getCurrentItem()==0)
		{
			this.viewPager.setCurrentItem(1, true);
		}
		else
		{
			sendTempResult();
		}
	}

	private void onDialogShown(DialogInterface dialog)
	{
        // Rebinds the pages once the dialog is visible, then gives the window explicit pixel
        // dimensions, so it no longer sizes itself to its content when pages change.
        pagerAdapter.notifyDataSetChanged();

		int width = getDialog().getWindow().getDecorView().getWidth();
 		int height = getDialog().getWindow().getDecorView().getHeight();
		getDialog().getWindow().setLayout(width, height);

	}




	public static RoomSelectTempDialog newInstance(DeviceApi deviceApi, ThermostatZone zone)
	{
		RoomSelectTempDialog frag = new RoomSelectTempDialog();
		Bundle args = new Bundle();
		DeviceInfo room = zone.getRoom();
		args.putString("Title", zone.getName());
		args.putInt("room.id", zone.getRoomId());
		args.putInt("room.vid", zone.getZoneBase());
		// The temp, temp_pre, t_lo, t_norm and t_hi entries are used without the null check that
		// ntime gets, so the room must provide them.
		Register tempEntry = room.findEntry("temp");
		args.putFloat("room.temp", tempEntry.parseFloatValue(0f));
		args.putFloat("room.tempmin", tempEntry.parseValueMin(0f));
		args.putFloat("room.tempmax", tempEntry.parseValueMax(40f));
		args.putInt("room.temp.pre", zone.getRoom().findEntry("temp_pre").parseIntValue(0));

		Register ntimeEntry = room.findEntry("ntime");
        if (ntimeEntry!=null) {
            DeviceInfo dateInfo = deviceApi.findDevice(0);
            Register wtimeEntry = dateInfo.findEntry("datetime");
            // Seconds until the zone's next change: its ntime minus device 0's datetime, e.g.
            // 10000 - 6400 = 3600. When there is no ntime the key is absent and getLong later
            // yields 0.
            args.putLong("ARG_TIME",
                    ntimeEntry.parseLongValue(0) -
                            wtimeEntry.parseLongValue(0));
        }
        // Slot 0 stays 0 for the off button; slots 1-3 hold the low, normal and high presets that
        // SelectTempFragment shows.
        float[] values = new float[4];
        values[0] = 0;
        values[1] = zone.getRoom().findEntry("t_lo").parseFloatValue(19);
        values[2] = zone.getRoom().findEntry("t_norm").parseFloatValue(21);
        values[3] = zone.getRoom().findEntry("t_hi").parseFloatValue(23);
        args.putFloatArray("room.temp.pre.values",values);


		frag.setArguments(args);
		frag.setCancelable(true);

		return frag;
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	/**
	 * Supplies the two pages, temperature then time, and makes the dialog their target fragment so
	 * both can reach temperature and timeIndex.
	 */
	private class PagerAdapter extends FragmentStateAdapter
	{
		public PagerAdapter(FragmentActivity fm)
		{
			super( fm);
		}

		@Override
		public int getItemCount()
		{
			return 2;
		}

		@Override
		public Fragment createFragment(int position)
		{
			Fragment fr = null;
			if (fr==null && position==0) fr = new SelectTempFragment();
			if (fr==null && position==1) fr = new TimePageFragment();
			if (fr!=null ) fr.setTargetFragment(RoomSelectTempDialog.this , 0);
			return fr;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putFloat("room.temp",temperature);
		// Stored as a long under the key newInstance uses for seconds; onCreateDialog tells the
		// two apart by whether savedInstanceState exists.
		bundle.putLong("ARG_TIME", timeIndex );
	}

	// Picks the time index from the preset flags and the seconds left until the next change.
	private void restoreTimeIndex(long time)
	{
		int preFlags = getArguments().getInt("room.temp.pre");
		// Bit 0x1 selects the last index, "until manual change", whatever the time.
		if ((preFlags & 0x1)!=0)
		{
			timeIndex = timeOffsets.length-1;
		}
		else
		{
			// A hold is restored only when time is positive and bit 0x40 is set; otherwise index
			// 0, no hold.
			if ((time<=0) || ((preFlags&0x40)==0) )
			{
				timeIndex = 0;
			}
			else
			{
				// The last entry (-1) is skipped, and because offsets rise through index 13 the
				// last match wins: 5000 passes 0, 1800 and 3600 but not 7200, giving index 2;
				// 100000 gives index 13.
				for (int idx = 0; idx<timeOffsets.length-1; idx++) {
					if (time >= timeOffsets[idx]) timeIndex = idx;
				}
			}
		}
	}

	private void sendProgramResult()
	{
    	dismiss();
    	Bundle result = new Bundle();
    	result.putInt("room.id", getArguments().getInt("room.id"));
    	result.putInt("room.vid", getArguments().getInt("room.vid"));
    	result.putFloat("room.temp", temperature);
    	// -2 sends buildRequestParams down its prog branch, which ignores the temperature; both
    	// senders use the same request key, so one listener receives either result.
    	result.putInt("ARG_TIME", -2 );
    	getParentFragmentManager().setFragmentResult("com.teldevio.android.app.rooms.RoomSelectTemp_Dialog.REQUEST_KEY_ROOMSELECTTEMP", result);
	}

	private void sendTempResult()
	{
		Logger.debug("RoomSelectTemp_Dialog", "Ustawiamy temp: "+temperature+", czas: "+timeIndex);
		dismiss();
		Bundle result = new Bundle();
		result.putInt("room.id", getArguments().getInt("room.id"));
		result.putInt("room.vid", getArguments().getInt("room.vid"));
		result.putFloat("room.temp", temperature);
		// Index 3 sends 7200 seconds, index 0 sends 0 and index 14 sends -1.
		result.putInt("ARG_TIME", timeOffsets[timeIndex] );
		getParentFragmentManager().setFragmentResult("com.teldevio.android.app.rooms.RoomSelectTemp_Dialog.REQUEST_KEY_ROOMSELECTTEMP", result);

	}


	@Override
	public int getTimeIndex()
	{
		return timeIndex;
	}

	@Override
	public void setTimeIndex(int index)
	{
		timeIndex = index;
	}

	// A time of -2 follows the program, -1 locks the temperature.
	public static String buildRequestParams(Bundle args)
	{
		NumberFormat f1Format = new DecimalFormat("0.0");
		// The id sent is room.vid, not room.id.
		int roomid = args.getInt("room.vid", -1);
		float temp = args.getFloat("room.temp",0f);
		int time = args.getInt("ARG_TIME",0);

		// Example: vid 3, temperature 21.5 and time 3600 give
		// "roomid=3&locktt=0&time=3600&temp=21.5".
		StringBuilder url = new StringBuilder();
    	url.append("roomid=").append(roomid);
		if (time==-2)
		{
			url.append("&prog&locktt=0&time=0");
		}
		else if (time==0)
		{
			// DecimalFormat follows the default locale, so a comma separator such as "20,5" is
			// rewritten as "20.5"; a temperature of 0 sends pre=0 instead.
			url.append("&locktt=0&time=0").append(temp!=0 ? "&temp="+f1Format.format(temp).replace(",", "."):"&pre=0");
		}
		else if (time==-1)
		{
			url.append("&locktt=1&time=0").append(temp!=0 ? "&temp="+f1Format.format(temp).replace(",", "."):"&pre=0");
		}
		else
		{
			url.append("&locktt=0&time=").append(time).append(temp!=0 ? "&temp="+f1Format.format(temp).replace(",", "."):"&pre=0");
		}

		return url.toString();
	}

	private Button getNextButton()
	{
		return this.nextButton;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlayAlertDialog);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_room_select_temp, null, false);
		dialogBuilder.setView(dialogView);

		Dialog dialog = dialogBuilder.create();

		TextView tv = dialogView.findViewById(R.id.txt_title);
		tv.setText(getArguments().getString("Title"));
		nextButton = dialogView.findViewById(R.id.btn_next);

		final RoomSelectTempDialog self = this;
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> self.onCancelClicked(v));
		dialogView.findViewById(R.id.btn_calendar).setOnClickListener(v -> self.onCalendarClicked(v));
		nextButton.setOnClickListener(v -> self.onNextClicked(v));
		ViewPager2 vp = dialogView.findViewById(R.id.viewPager);
		this.viewPager = vp;
		// With swiping off, the time page can only be reached through Next.
		vp.setUserInputEnabled(false);
		vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				// Shows OK on the time page, where onNextClicked sends the result instead of
				// advancing.
				getNextButton().setText((position==0) ? R.string.next : R.string.ok);
			}
		});
		pagerAdapter = new PagerAdapter(getActivity());
		vp.setAdapter(pagerAdapter);

		final RoomSelectTempDialog me = this;


		if (savedInstanceState!=null)
		{
			temperature = savedInstanceState.getFloat("room.temp");
			// The saved state holds the selected index, not a time offset.
			timeIndex = (int) savedInstanceState.getLong("ARG_TIME");
		}
		else
		{
			temperature = getArguments().getFloat("room.temp");
			// A missing ARG_TIME reads as 0, which restoreTimeIndex turns into index 0 unless bit
			// 0x1 is set.
			restoreTimeIndex(getArguments().getLong( "ARG_TIME"));
		}


		// onDialogShown needs the window's measured size, which exists only once the dialog is
		// shown.
		dialog.setOnShowListener(dialog1 -> {
			me.onDialogShown(dialog1);
		} );





		return dialog;
	}
}
