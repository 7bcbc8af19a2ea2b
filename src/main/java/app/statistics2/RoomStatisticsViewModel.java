/*
 * Holds the state of a statistics screen that shows one period at a time: a week, a month or the
 * last twelve months, chosen by mode, and how many periods back from the current one, chosen by
 * offset. Every change to mode or offset rebuilds three calendars at UTC midnight, the start and
 * stop of the shown period and, in week and month modes, the start of the period before it, along
 * with the chart's label count and date pattern. Callers read these through getters and build a
 * heading with getTimeRangeLabel, while a loading flag is exposed as LiveData.
 */
package app.statistics2;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import statistics.StatisticsUpdater;

public final class RoomStatisticsViewModel extends ViewModel {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * The formatters are static and shared by every instance, so getTimeRangeLabel sets their time
     * zone again before each use.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM");
    public static final int MAX_VISIBLE_LABELS = 8;
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat shortMonthFormat = new SimpleDateFormat("MMM yyyy");
    private final MutableLiveData _loading;
    private String dateFormatPattern;
    private int labelCount;
    /**
     * 0 is a week, 1 a month, 2 twelve months; any other value leaves all three calendars at
     * today's midnight, keeps the previous label count and pattern, and gives an empty label.
     */
    private int mode;
    /**
     * Periods back from the current one; it starts at 0 and cannot drop below 0, because
     * stepToNext stops there.
     */
    private int offset;
    private final StatisticsUpdater statisticsData;
    private Calendar timeRangePrev;
    private Calendar timeRangeStart;
    private Calendar timeRangeStop;

    public RoomStatisticsViewModel(StatisticsUpdater statisticsData) {
        Intrinsics.checkNotNullParameter(statisticsData, "statisticsData");
        this.statisticsData = statisticsData;
        this._loading = new MutableLiveData(Boolean.FALSE);
        this.timeRangeStart = Calendar.getInstance();
        this.timeRangeStop = Calendar.getInstance();
        this.timeRangePrev = Calendar.getInstance();
        this.dateFormatPattern = "dd MMM";
        this.labelCount = 6;
        // Mode and offset both start at 0, so a new instance shows the current week.
        updateTimeRange();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    // Mode 0 covers a week, mode 1 a month, mode 2 the last twelve months.
    private final void updateTimeRange() {
        this.timeRangeStart = Calendar.getInstance();
        // Fields are cleared in UTC, giving today's midnight in UTC.
        this.timeRangeStart.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timeRangeStart.set(Calendar.MILLISECOND, 0);
        this.timeRangeStart.set(Calendar.SECOND, 0);
        this.timeRangeStart.set(Calendar.MINUTE, 0);
        this.timeRangeStart.set(Calendar.HOUR_OF_DAY, 0);
        // Stop and prev are truncated to midnight the same way, so the three ranges only differ by
        // whole days or months.
        this.timeRangeStop = Calendar.getInstance();
        this.timeRangeStop.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timeRangeStop.set(Calendar.MILLISECOND, 0);
        this.timeRangeStop.set(Calendar.SECOND, 0);
        this.timeRangeStop.set(Calendar.MINUTE, 0);
        this.timeRangeStop.set(Calendar.HOUR_OF_DAY, 0);
        this.timeRangePrev = Calendar.getInstance();
        this.timeRangePrev.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timeRangePrev.set(Calendar.MILLISECOND, 0);
        this.timeRangePrev.set(Calendar.SECOND, 0);
        this.timeRangePrev.set(Calendar.MINUTE, 0);
        this.timeRangePrev.set(Calendar.HOUR_OF_DAY, 0);
        switch (this.mode) {
            case 0:
                this.labelCount = 6;
                this.dateFormatPattern = "E";
                // With Monday as the first day of week, this is the current week's Monday, also on
                // a Sunday.
                this.timeRangeStart.setFirstDayOfWeek(Calendar.MONDAY);
                this.timeRangeStop.setFirstDayOfWeek(Calendar.MONDAY);
                this.timeRangePrev.setFirstDayOfWeek(Calendar.MONDAY);
                this.timeRangeStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                this.timeRangeStop.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                this.timeRangePrev.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // Offset 2 puts start two Mondays back, stop seven days after start, and prev
                // seven days before it.
                this.timeRangeStart.add(Calendar.DAY_OF_YEAR, this.offset * -7);
                this.timeRangeStop.add(Calendar.DAY_OF_YEAR, (this.offset * -7) + 7);
                this.timeRangePrev.add(Calendar.DAY_OF_YEAR, (this.offset * -7) - 7);
                return;
            case 1:
                this.labelCount = 6;
                this.dateFormatPattern = "d";
                // Every range starts on the 1st.
                this.timeRangeStart.set(Calendar.DAY_OF_MONTH, 1);
                this.timeRangeStop.set(Calendar.DAY_OF_MONTH, 1);
                this.timeRangePrev.set(Calendar.DAY_OF_MONTH, 1);
                // In March with offset 3, start moves to December 1 of the previous year, stop to
                // January 1 and prev to November 1 of the previous year.
                this.timeRangeStart.add(Calendar.MONTH, this.offset * -1);
                this.timeRangeStop.add(Calendar.MONTH, (this.offset * -1) + 1);
                this.timeRangePrev.add(Calendar.MONTH, (this.offset * -1) - 1);
                return;
            case 2:
                // Offset is ignored here and prev stays at today's midnight; in May, stop becomes
                // June 1 and start June 1 of the previous year, twelve months apart.
                this.labelCount = 2;
                this.dateFormatPattern = "MMM";
                this.timeRangeStop.set(Calendar.DAY_OF_MONTH, 1);
                this.timeRangeStop.add(Calendar.MONTH, 1);
                this.timeRangeStart.set(Calendar.DAY_OF_MONTH, 1);
                this.timeRangeStart.add(Calendar.MONTH, -11);
                return;
            default:
                return;
        }
    }

    public final boolean stepToNext() {
        // Offset 0 is the current period; stepping to the next moves toward it and stops there.
        if (this.offset <= 0) {
            return false;
        }
        this.offset--;
        updateTimeRange();
        return true;
    }

    public final boolean stepToPrevious() {
        // Going back is allowed only in week mode below offset 52 and in month mode below offset
        // 12, so in the twelve-month view this always returns false.
        if ((this.mode != 0 || this.offset >= 52) && (this.mode != 1 || this.offset >= 12)) {
            return false;
        }
        this.offset++;
        updateTimeRange();
        return true;
    }

    public final StatisticsUpdater getStatisticsData() {
        return this.statisticsData;
    }

    public final int getLabelCount() {
        return this.labelCount;
    }

    public final String getDateFormatPattern() {
        return this.dateFormatPattern;
    }

    public final String getTimeRangeLabel() {
        // Both ends come from start and stop, so a week label ends on the following Monday and a
        // twelve-month label ends on the month after the current one.
        switch (this.mode) {
            case 0:
                SimpleDateFormat sdfDay = dayFormat;
                // Formatting in the calendar's UTC zone keeps the printed day matching the fields
                // that were set to UTC midnight.
                sdfDay.setTimeZone(this.timeRangeStart.getTimeZone());
                return sdfDay.format(this.timeRangeStart.getTime()) + " - " + sdfDay.format(this.timeRangeStop.getTime());
            case 1:
                monthFormat.setTimeZone(this.timeRangeStart.getTimeZone());
                String format = monthFormat.format(this.timeRangeStart.getTime());
                Intrinsics.checkNotNullExpressionValue(format, "sdfMonth.format(_timeRangeStart.time)");
                return format;
            case 2:
                SimpleDateFormat sdfShortMonth = shortMonthFormat;
                sdfShortMonth.setTimeZone(this.timeRangeStart.getTimeZone());
                return sdfShortMonth.format(this.timeRangeStart.getTime()) + " - " + sdfShortMonth.format(this.timeRangeStop.getTime());
            default:
                return "";
        }
    }

    public final MutableLiveData getLoading() {
        return this._loading;
    }

    public final Calendar getTimeRangePrev() {
        // The getters return the model's own calendar objects, so a caller that changes one alters
        // the shown range until the next mode or offset change rebuilds it.
        Calendar calendar = this.timeRangePrev;
        Intrinsics.checkNotNullExpressionValue(calendar, "_timeRangePrev");
        return calendar;
    }

    public final Calendar getTimeRangeStart() {
        Calendar calendar = this.timeRangeStart;
        Intrinsics.checkNotNullExpressionValue(calendar, "_timeRangeStart");
        return calendar;
    }

    public final Calendar getTimeRangeStop() {
        Calendar calendar = this.timeRangeStop;
        Intrinsics.checkNotNullExpressionValue(calendar, "_timeRangeStop");
        return calendar;
    }

    public final int getMode() {
        return this.mode;
    }

    public final boolean isNotYearly() {
        return this.mode != 2;
    }

    // The Calendar field the statistics are grouped by: days for a week or a month, months for
    // the twelve-month view.
    public final int getGrouping() {
        return this.mode == 2 ? Calendar.MONTH : Calendar.DAY_OF_YEAR;
    }

    /**
     * LiveData.setValue must be called on the main thread.
     */
    public final void setLoading(boolean isLoading) {
        this._loading.setValue(Boolean.valueOf(isLoading));
    }

    public final void setMode(int mode) {
        // A new mode always returns to the current period.
        this.mode = mode;
        this.offset = 0;
        updateTimeRange();
    }
}
