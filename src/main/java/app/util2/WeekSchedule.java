/*
 * Keeps a week of per-slot values in a device schedule and derives, for each of seven days, a list
 * of labelled time ranges where consecutive slots share one positive value. Each mutating call
 * (clearDay, applyDaySelection, setState) changes the slots first and then calls rebuildRanges, so
 * the DayEntry lists from getDays match the current slots. copy builds a separate device schedule
 * from the current values.
 */
package app.util2;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import app.device.SlotEntry;

public class WeekSchedule {


    private app.device.WeekSchedule bits = new app.device.WeekSchedule();
    private boolean loaded = false;

    public class DayEntry{
        public String dayName;
        public int dayIndex = 0;
        public int startSlot = 0;
        public int endSlot = 0;

        public List<TimeRange> ranges = new ArrayList<>();

        public boolean selected = false;

        DayEntry(){}
    }

    public class TimeRange{
        public DayEntry day;
        public int value = 0;
        public int startIndex = 0;
        public int endIndex = 0;
        public int flag = 0;
        public String label = "";
    }

    private DayEntry[] days = new DayEntry[7];

    public WeekSchedule(){

        //get array of weekday names
        String days[] = DateFormatSymbols.getInstance().getShortWeekdays();

        for(int i=0; i<this.days.length; i++){
            this.days[i] = new DayEntry();
            // getShortWeekdays is indexed by Calendar constants (SUNDAY=1 to SATURDAY=7), so
            // (i+1)%7+1 maps i=0 to 2 (Monday) and i=6 to 1 (Sunday), ordering the days Monday
            // first.
            this.days[i].dayName = days[(i+1)%7+1];
            this.days[i].selected = false;
            this.days[i].dayIndex = i;
        }

    }


    // Schedule data changed: re-generate ranges
    private void rebuildRanges(){

        for(int i=0;i<days.length; i++){
            days[i].ranges.clear();
            int b[] = bits.getDayRow(i);
            Logger.debug("MYDEBUG", "b.length = "+b.length);

            int start = 0;
            for(int d = 1; d<=b.length; d++){
                // A run ends where a slot differs from the one before it, or at the row's end;
                // e.g. b=[0,0,3,3,0,...] closes the zero run at d=2 and emits range 2..4 with
                // value 3 at d=4.
                if(d==b.length || b[d-1]!=b[d] ){                    
                    TimeRange r = new TimeRange();
                    Logger.debug("MYDEBUG", "i: "+i+", current: "+start+", d: "+d);
                    // A last slot that differs from its neighbour becomes the single final range
                    // 47 to 48.
                    if(d==b.length && b[d-2]!=b[d-1] && b[d-1]>0){
                        r.value = b[d-1];
                        r.startIndex = 47;
                        r.endIndex = 48;
                    }else if(b[d-1]>0){
                        r.startIndex = start;
                        r.endIndex   = d;
                        r.value      = b[d-1];
                    }

                    // Zero runs get no range, so empty slots never show up in a day's list.
                    if(r.value>0) {                    
                        r.label = SlotEntry.timeLabels[r.startIndex]+" - "+SlotEntry.timeLabels[r.endIndex];
                        r.day = days[i];
                        days[i].ranges.add(r);
                    }                    
                    start = d;
                }
            }
        }
    }

    public void clearDay(int dayIndex){
        // Zeroing all 48 slots leaves rebuildRanges with no range for that day.
        for(int i=0; i<48; i++){
            bits.setSlot(dayIndex, i, 0);
        }
        rebuildRanges();
        loaded = true;
    }

    // weekDaySelection: array of boolean with size of 7 (weekdays)
    public void applyDaySelection(int sourceDay, boolean[] weekDaySelection){
        for(int i=0; i<7; i++){
            if(weekDaySelection[i]){
                bits.copyRow(sourceDay, i);
            }
        }
       rebuildRanges();
       loaded = true;
    }

    /**
     * Builds a new device schedule slot by slot rather than returning the held one.
     */
    public app.device.WeekSchedule copy(){
        app.device.WeekSchedule result = new app.device.WeekSchedule();
        for(int i=0; i<7; i++){
            int r[] = getDayValues(i);
            for(int e=0; e<r.length; e++){
                result.setSlot(i, e, r[e]);
            }
        }
        return result;

    }

    public int[] getDayValues(int index){
        return bits.getDayRow(index);
    }

    public DayEntry[] getDays() {
        return days;
    }

    public boolean isLoaded(){
        return loaded;
    }

    /**
     * Keeps the passed schedule by reference; unlike the other mutators, the loaded flag comes
     * from the caller instead of being set to true.
     */
    public void setState(app.device.WeekSchedule schedule, boolean loaded){
        this.bits = schedule;
        rebuildRanges();
        this.loaded = loaded;
    }

}
