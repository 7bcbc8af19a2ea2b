/*
 * Loads one weekly schedule register, identified by vid and tid, into a single WeekSchedule that
 * seven DayScheduleFragment pages in a ViewPager share and edit. Two static starters build the
 * launch intent with state colors, labels and register ids. Each edit is saved by
 * saveScheduleAsync, which writes the whole encoded week on a background thread. Every pause also
 * returns the encoded schedule to the caller under ARG_POINTLIST.
 */
package com.teldevio.android.app.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util2.Logger;
import app.util2.WeekSchedule;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Parameters: ARG_VID, ARG_TID - register of schedule ARG_DAY - day of week to
 * show (0-6),
 * 
 * 
 */
public class ScheduleActivity extends AppCompatActivity {

	/**
	 * array of state colors.
	 */
	private static int[] colors = new int[4];

	/**
	 * Array of short value labels.
	 */
	private static String shortValues[] = new String[4];

	/**
	 * Array of long value labels.
	 */
	private static String longValues[] = new String[4];

	private ViewPager pager = null;

	private TextView titleView;

	/**
	 * The one instance behind all pages; fragments copy it, edit the copy and set it back.
	 */
	private WeekSchedule schedule = new WeekSchedule();

	/**
	 * Together with tid this names the register to load and write; the defaults hold only until
	 * onCreate reads the intent.
	 */
	private int vid = -1;
	private String tid = "";

	private DayPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_room_schedule);

		// Stored in the static fields so DayPagerAdapter.getItem can pass the same arrays to every
		// page.
		colors = getIntent().getIntArrayExtra(ARG_COLORS);
		shortValues = getIntent().getStringArrayExtra(ARG_SHORT_VALUES);
		longValues = getIntent().getStringArrayExtra(ARG_LONG_VALUES);
		vid = getIntent().getIntExtra(ARG_VID, -1);
		tid = getIntent().getStringExtra(ARG_TID);

		Register register = MyApp.getApiConfig().getRegister(vid, tid);

		// An unknown register ends the activity before any view is wired.
		if (register == null) {
			finish();
			return;
		}

		app.device.WeekSchedule weekSchedule = new app.device.WeekSchedule();
		weekSchedule.loadFromDevice(register);
		// The device register is first decoded into a device-level schedule, then placed in the
		// shared holder.
		schedule.setState(weekSchedule, false);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		titleView = (TextView) findViewById(R.id.txt_title);

		adapter = new DayPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(adapter);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the title in step with swipes. It fires only on a change, so onCreate sets
				// the first title itself, and opening on day 0 produces no change event.
				titleView.setText(adapter.getPageTitle(position));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
		});

		titleView.setText(adapter.getPageTitle(0));

		findViewById(R.id.btn_prev).setOnClickListener(v -> onPrevClick(v));
		findViewById(R.id.btn_next).setOnClickListener(v -> onNextClick(v));


		// if starting, show selected day, or monday.
		pager.setCurrentItem(getIntent().getExtras().getInt(ARG_DAY));

	}

	private void onPrevClick(View view) {
		// Stops at the first page; onNextClick stops at the last, so the index stays within 0 to
		// 6.
		if (pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
		}
	}

	private void onNextClick(View view) {
		if (pager.getCurrentItem() < adapter.getCount() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public static final String ARG_DAY = "ARG_DAY";

	/**
	 * Result extra carrying the encoded schedule set in onPause.
	 */
	public static final String ARG_POINTLIST = "ARG_POINTLIST";

	public static final String ARG_COLORS = "ARG_COLORS";

	public static final String ARG_SHORT_VALUES = "ARG_SHORT_VALUES";

	public static final String ARG_LONG_VALUES = "ARG_LONG_VALUES";
	public static final String ARG_VID = "ARG_VID";
	public static final String ARG_TID = "ARG_TID";

	@Override
	protected void onPause() {
		super.onPause();

		// Once loaded, every pause sets RESULT_OK with the full encoded week, whether or not
		// anything was edited.
		if (schedule.isLoaded()) {
			Logger.debug("RoomScheduleActivity", "Dane zostały zmienone.");

			Intent i = new Intent();
			i.putExtra(ARG_POINTLIST, schedule.copy().encode());
			setResult(Activity.RESULT_OK, i);
		}
	}

	/**
	 * Hot water has two states, and its long labels reuse the short-state strings. The register is
	 * vid 0 with tid "hw_prog", and request code 0 is used.
	 */
	public static void startHotWaterSchedule(Activity activity, int dayOfWeek) {
		Intent startIntent = new Intent(activity, ScheduleActivity.class);
		startIntent.putExtra(ARG_DAY, dayOfWeek);

		startIntent.putExtra(ARG_COLORS, new int[] {
				activity.getResources().getColor(R.color.hotwater_off),
				activity.getResources().getColor(R.color.hotwater_on), });
		startIntent
				.putExtra(
						ARG_SHORT_VALUES,
						new String[] {
								activity.getString(R.string.hotwater_shortstate_off),
								(activity.getString(R.string.hotwater_shortstate_on)) });

		startIntent
				.putExtra(
						ARG_LONG_VALUES,
						new String[] {
								activity.getString(R.string.hotwater_shortstate_off),
								(activity.getString(R.string.hotwater_shortstate_on)) });

		startIntent.putExtra(ARG_VID, 0);
		startIntent.putExtra(ARG_TID, "hw_prog");

		activity.startActivityForResult(startIntent, 0);
	}

	public static void startRoomSchedule(Activity activity, int vid,
			int dayOfWeek) {
		String[] longValues;
		String[] shortValues;

		// One decimal place, so thresholds of 21.5 and 20 show as "21.5" and "20.0" before the
		// degree suffix.
		final String pattern = "0.0";
		NumberFormat format = new DecimalFormat(pattern);

		String suffix = activity.getString(R.string.degress_sign2);
		// States 1 to 3 are labelled from threshold indexes 1 to 3, while state 0 uses the
		// disabled text. The register vid passed on later comes from the thermostat's room number,
		// not from the vid argument.
		ThermostatZone thermostat = MyApp.getApiConfig().getCacheEntry(vid);

		Intent startIntent = new Intent(activity, ScheduleActivity.class);
		startIntent.putExtra(ARG_DAY, dayOfWeek);

		startIntent.putExtra(ARG_COLORS, new int[] {
				activity.getResources().getColor(R.color.bero_temp_o_af),
				activity.getResources().getColor(R.color.bero_temp_o_lo),
				activity.getResources().getColor(R.color.bero_temp_o_norm),
				activity.getResources().getColor(R.color.bero_temp_o_hi), });
		startIntent.putExtra(ARG_SHORT_VALUES,
				shortValues = new String[] {
						activity.getString(R.string.room_disabled),
						format.format(thermostat.getThresholds()[1]) + suffix,
						format.format(thermostat.getThresholds()[2]) + suffix,
						format.format(thermostat.getThresholds()[3]) + suffix });

		startIntent
				.putExtra(
						ARG_LONG_VALUES,
						longValues = new String[] {
								activity.getString(R.string.txt_predefined_temperature_short_off),
								activity.getString(R.string.txt_predefined_temperature_short_lo)
										+ ": "
										+ format.format(thermostat
												.getThresholds()[1]) + suffix,
								activity.getString(R.string.txt_predefined_temperature_short_hi)
										+ ": "
										+ format.format(thermostat
												.getThresholds()[2]) + suffix,
								activity.getString(R.string.txt_predefined_temperature_short_hi_plus)
										+ ": "
										+ format.format(thermostat
												.getThresholds()[3]) + suffix });

		startIntent.putExtra(ARG_VID, thermostat.getRoom().number);
		startIntent.putExtra(ARG_TID, "tbl");
		activity.startActivityForResult(startIntent, 0);
	}

	/**
	 * Pager adapter with one page per day of week.
	 * 
	 */
	public class DayPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * This array is indexed by Calendar day constants, Sunday 1 to Saturday 7, with index 0
		 * unused.
		 */
		String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();

		public DayPagerAdapter(FragmentManager fm) {
			// Flag 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page reaches
			// onResume, where DayScheduleFragment refreshes itself.
			super(fm, 1);

		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Fragment getItem(int position) {
			DayScheduleFragment s = new DayScheduleFragment();
			Bundle bundle = new Bundle();
			// Each page gets its day index plus the shared color and label arrays.
			bundle.putInt(ARG_DAY, position);
			bundle.putIntArray(ARG_COLORS, ScheduleActivity.colors);
			bundle.putStringArray(ARG_SHORT_VALUES, ScheduleActivity.shortValues);
			bundle.putStringArray(ARG_LONG_VALUES, ScheduleActivity.longValues);
			s.setArguments(bundle);
			return s;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Maps pages to Monday through Sunday: position 0 gives index 2 (Monday), 5 gives 7
			// (Saturday), and 6 gives (7 % 7) + 1 = 1 (Sunday).
			return weekdays[((position + 1) % 7) + 1];
		}
	}

	WeekSchedule getSchedule() {
		return schedule;
	}

	/**
	 * The register write runs off the main thread; several quick edits start several threads,
	 * which saveSchedule lets write one at a time.
	 */
	void saveScheduleAsync() {
		// One new thread per edit; ordering between them comes only from the synchronized
		// saveSchedule.
		new Thread(() -> saveSchedule()).start();
	}

	/**
	 * Each write sends the whole encoded week, read when its turn comes, so the last write
	 * carries every edit made before it. Failures are only printed.
	 */
	private synchronized void saveSchedule() {
		try {
			// With no API config the write is skipped without notice.
			if (MyApp.getApiConfig() != null) {
				MyApp.getApiConfig().setRegisterValue(vid, tid, schedule.copy().encode());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
