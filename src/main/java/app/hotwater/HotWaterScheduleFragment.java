package app.hotwater;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.WeekSchedule;
import app.dialog.DialogUtils2;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.Register;
import com.teldevio.android.app.helpers.DayView;
import com.teldevio.android.app.schedule.ScheduleActivity;
import com.wundasmart.app.R;

import java.text.DateFormatSymbols;

public class HotWaterScheduleFragment extends Fragment {
    
    private RecyclerView scheduleList;
    private WeekdayAdapter adapter;
    private WeekSchedule scheduleData = new WeekSchedule();
    
    public HotWaterScheduleFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hotwater_details_schedule, container, false);
        
        scheduleList = rootView.findViewById(R.id.rv_schedule_list);
        scheduleList.setLayoutManager(new LinearLayoutManager(u(), RecyclerView.VERTICAL, false));
        adapter = new WeekdayAdapter(u());
        scheduleList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return rootView;
    }

    @Override
    public void Y0() {
        super.Y0();
        Logger.debug("HotWaterDetails_Schedule_Fragment", "onResume()");
        // Without a device there is no schedule to show, so the host activity is closed.
        if (MyApp.getDevice() == null) {
            if (u() != null) {
                u().finish();
            }
        }
        else {
            Register reg = MyApp.getDevice().getRegister(0, "hw_prog");
            // The shared WeekSchedule is reloaded on every resume, so edits from ScheduleActivity
            // appear on return.
            scheduleData.loadFromDevice(reg);
            adapter.notifyDataSetChanged();
        }
    }

    public class WeekdayAdapter extends RecyclerView.Adapter {
        private String[] dayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        private int[] colors;

        public WeekdayAdapter(Context context) {
            // Index 0 is the off color and indexes 1 to 3 all use the on color; DayView reads
            // these by schedule state.
            this.colors = new int[]{
                    context.getResources().getColor(R.color.hotwater_off),
                    context.getResources().getColor(R.color.hotwater_on),
                    context.getResources().getColor(R.color.hotwater_on),
                    context.getResources().getColor(R.color.hotwater_on)};
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.roomdetails_weeklytable_header, parent, false);
            return new DayHeaderHolder(header);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DayHeaderHolder context = (HotWaterScheduleFragment.WeekdayAdapter.DayHeaderHolder) holder;
            // getShortWeekdays is 1-based, with Sunday at 1, so (position+1)%7+1 maps row 0 to
            // Monday (2) and row 6 to Sunday (1).
            context.dayNameView.setText(dayNames[(((position + 1) % 7) + 1)]);
            context.dayView.setData(scheduleData.getDayRow(position));
            context.dayView.refresh();
            // Opening a day's editor needs admin rights, not just write rights.
            context.itemView.setOnClickListener((View v) -> onDayClicked(position, v));
        }

        private void onDayClicked(int position, View v) {
            if (!DialogUtils2.checkAdminPrivilege(HotWaterScheduleFragment.this.u())) {
                return;
            }
            ScheduleActivity.startHotWaterSchedule(HotWaterScheduleFragment.this.u(), position);
        }

        @Override
        public int getItemCount() {
            // One row for each weekday, always seven.
            return 7;
        }

        private class DayHeaderHolder extends RecyclerView.ViewHolder  {

            TextView dayNameView;
            DayView dayView;
            ImageView chevronView;

            DayHeaderHolder(View v) {
                super(v);

                dayNameView = v.findViewById(R.id.txt_header_weekname);
                dayView = v.findViewById(R.id.statView);
                dayView.setColors(colors);

                chevronView = v.findViewById(R.id.img_header_icon);
                chevronView.setImageResource(R.drawable.ic_chevron_right_white_36dp);
                chevronView.setColorFilter(0xFF999999);
            }
        }
    }
}
