/*
 * Shows one day of the host activity's shared WeekSchedule as a list of time ranges plus a DayView
 * chart. Adding, editing, deleting and copying all copy the schedule, change slots in the copy,
 * and put it back with setState. Each then asks the activity to save asynchronously and refreshes
 * the list and chart. The time-picker and copy dialogs report back through onActivityResult with
 * request codes 1 (add), 2 (edit) and 4 (copy). Colors and labels come from the arguments and are
 * indexed by slot value.
 */
package com.teldevio.android.app.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CopyToDayDialog;
import app.dialog.DialogUtils2;
import app.util2.WeekSchedule;
import app.util2.WeekSchedule.TimeRange;

import com.teldevio.android.app.helpers.DayView;
import com.wundasmart.app.R;

import java.util.Calendar;

import app.ui.dialog.TimePickerDialogFragment;

/**
 * Fragment showing and editing the schedule of a single day.
 * 
 */
public class DayScheduleFragment extends Fragment {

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

	private RecyclerView recyclerView;
	private DayView dayView;

	/**
	 * Day of the week, 0 to 6, taken from ARG_DAY; it indexes getDays() and the schedule rows.
	 */
	private int dayIndex;

	private DayEntryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_room_schedule_day, container, false);

		dayIndex = getArguments().getInt(ScheduleActivity.ARG_DAY);
		// These fields are static, so each page's onCreateView overwrites the same arrays; the
		// pager hands every page the same arrays, so the values agree.
		colors = getArguments().getIntArray(ScheduleActivity.ARG_COLORS);
		shortValues = getArguments().getStringArray(ScheduleActivity.ARG_SHORT_VALUES);
		longValues = getArguments().getStringArray(ScheduleActivity.ARG_LONG_VALUES);

		dayView = (DayView) rootView.findViewById(R.id.statView);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_WeeklyTable);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new DayEntryAdapter();
		recyclerView.setAdapter(adapter);

		rootView.findViewById(R.id.btn_copy).setOnClickListener(v -> onCopyClick(v));
		rootView.findViewById(R.id.btn_add).setOnClickListener(v -> onAddClick(v));

		return rootView;

	}

	// get holding activity's schedule field
	private WeekSchedule getScheduleHolder() {
		// Assumes the host is ScheduleActivity; every day page reads and writes this one schedule
		// object.
		return ((ScheduleActivity) getActivity()).getSchedule();
	}

	////////////////////////// listeners/actions

	private void onCopyClick(View view) {
		showCopyDialog();
	}

	private void onAddClick(View view) {
		showAddTimePicker();
	}

	private void showAddTimePicker() {
		String txt_title = getString(R.string.add);
		// Request code 1 is handled in onActivityResult. The range defaults to slots 0 through 48.
		// The value defaults to 1 when there are at most two states (hot water off/on) and to 2
		// otherwise, for example with four temperature states.
		TimePickerDialogFragment
				.newInstance(DayScheduleFragment.this, 1, txt_title, dayIndex, 0, 48,
						longValues.length <= 2 ? 1 : 2,
						shortValues, longValues, colors)
				.show(getParentFragmentManager(), "");

	}

	
	private void showEditTimePicker(TimeRange entry) {
		String txt_title = getString(R.string.edit);

		// Request code 2, prefilled with the entry's day, slot range and value so the result can
		// clear the old range.
		TimePickerDialogFragment
				.newInstance(DayScheduleFragment.this, 2, txt_title, entry.day.dayIndex,
						entry.startIndex, entry.endIndex, entry.value, shortValues,
						longValues, colors)
				.show(getParentFragmentManager(), "timePicker");

	}

	private void showCopyDialog() {
		// Request code 4; the dialog returns the source day and seven per-day checkbox flags.
		CopyToDayDialog
		.newInstance(this, 4,
				getString(R.string.copy), dayIndex)
		.show(getParentFragmentManager(), "copy_item");	
		
	}

	private class EntryViewHolder extends RecyclerView.ViewHolder {
		TextView hourView;
		TextView valueView;
		ImageView iconView;

		EntryViewHolder(View v) {
			super(v);
			iconView = (ImageView) v.findViewById(R.id.iv_scheduling_icon);

			hourView = (TextView) v.findViewById(R.id.txt_scheduling_hour);
			valueView = (TextView) v.findViewById(R.id.txt_scheduling_value);

		}
	}

	/**
	 * Reads straight from the shared schedule on every call, so notifyDataSetChanged after
	 * setState is enough to show edits.
	 */
	public class DayEntryAdapter extends RecyclerView.Adapter {

		TimeRange getEntry(int position) {
			return getScheduleHolder().getDays()[dayIndex].ranges.get(position);
		}

		@Override
		public int getItemCount() {
			return getScheduleHolder().getDays()[dayIndex].ranges.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final TimeRange entry = getEntry(position);

			EntryViewHolder myholder = (EntryViewHolder) holder;

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);

			// The entry's value indexes both colors and shortValues, so it must be below their
			// length: 2 for hot water, 4 for rooms.
			int color = colors[entry.value];

			myholder.iconView.setColorFilter(color);

			myholder.hourView.setText((entry.label));
			myholder.valueView.setText(shortValues[entry.value]);

			myholder.valueView.setTextColor(color);

			// Listeners are re-set on every bind so the captured entry matches the row's current
			// item after recycling.
			myholder.itemView.setOnClickListener(v -> onEntryClick(entry, v));
			myholder.itemView.setOnLongClickListener(v -> onEntryLongClick(entry, v));

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = mInflater.inflate(R.layout.roomdetails_weeklytable_item, parent, false);

			return new EntryViewHolder(v);

		}

		private void onEntryClick(TimeRange entry, View v) {
			showEditTimePicker(entry);	
		}

		private boolean onEntryLongClick(TimeRange entry, View v) {
			showDeleteConfirm(entry);
			// Returning true consumes the long press, so the ordinary click handler does not also
			// open the editor.
			return true;
		}

	}

	private void showDeleteConfirm(TimeRange entry) {
		DialogUtils2.showYesNoDialog(getActivity(), getString(R.string.scheduling_delete_time_block_title),
				getString(R.string.scheduling_delete_time_block_text), new DialogUtils2.YesNoCallback() {

					@Override
					public void onPositive() {
						// The end index is exclusive: a range with start 10 and end 14 resets
						// slots 10 to 13 to state 0.
						app.device.WeekSchedule schedule = getScheduleHolder().copy();

						for (int i = entry.startIndex; i < entry.endIndex; i++) {
							schedule.setSlot(dayIndex, i, 0);
						}

						getScheduleHolder().setState(schedule, true);
						saveScheduleAsync();
						refreshView();
					}

					@Override
					public void onNegative() {
					}
				});

	}

	private void saveScheduleAsync() {
		((ScheduleActivity) getActivity()).saveScheduleAsync();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs whenever this page resumes, so the list and chart show the shared schedule's
		// current state.
		refreshView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled dialogs fall through unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				// editing entry

				int startTimeOld = data.getIntExtra("HourStart", -1);
				int endTimeOld = data.getIntExtra("HourStop", -1);
				int startTime = data.getIntExtra("HourStartNew", -1);
				int endTime = data.getIntExtra("HourStopNew", -1);
				int level = data.getIntExtra("Level", -1);
				int day = data.getIntExtra("Day", -1);

				app.device.WeekSchedule schedule = getScheduleHolder().copy();

				// The old range is cleared before the new one is written, so overlaps resolve to
				// the new level. For example, old 10–14 and new 12–16 at level 3 leave slots 10
				// and 11 at 0 and set 12 to 15 to 3. If both old extras are missing they default
				// to -1 and this loop runs zero times.
				for (int i = startTimeOld; i < endTimeOld; i++) {
					schedule.setSlot(day, i, 0);
				}

				for (int i = startTime; i < endTime; i++) {
					schedule.setSlot(day, i, level);
				}

				getScheduleHolder().setState(schedule, true);
				saveScheduleAsync();
				refreshView();
			} else if (requestCode == 1) {
				// new entry

				int startTime = data.getIntExtra("HourStartNew", -1);
				int endTime = data.getIntExtra("HourStopNew", -1);
				int level = data.getIntExtra("Level", -1);
				int day = data.getIntExtra("Day", -1);

				app.device.WeekSchedule schedule = getScheduleHolder().copy();
				for (int i = startTime; i < endTime; i++) {
					schedule.setSlot(day, i, level);
				}

				getScheduleHolder().setState(schedule, true);
				saveScheduleAsync();
				refreshView();

			} else if (requestCode == 4) {
				// copy day

				app.device.WeekSchedule schedule = getScheduleHolder().copy();

				// Nothing is applied unless a source day came back. Each of the 7 flags selects a
				// target day, and copying the source onto itself changes nothing.
				int source_day = data.getIntExtra("src_day", -1);
				boolean[] cb = data.getBooleanArrayExtra("cb");
				if (source_day >= 0) {
					for (int i = 0; i < 7; i++) {
						if (cb[i]) {
							schedule.copyRow(source_day, i);
						}
					}
					getScheduleHolder().setState(schedule, true);
					adapter.notifyDataSetChanged();
					saveScheduleAsync();
					refreshView();
				}

			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refreshView() {
		// The adapter re-reads the ranges, and the chart gets the colors and this day's slot
		// values.
		adapter.notifyDataSetChanged();
		dayView.setColors(colors);
		dayView.setData(getScheduleHolder().getDayValues(dayIndex));
		dayView.refresh();
	}

}
