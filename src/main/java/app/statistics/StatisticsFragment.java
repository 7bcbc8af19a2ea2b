/*
 * Shows per-room heating statistics for the current device in two charts and several text lines,
 * with controls to switch room and to pick and step through a week, month or year range.
 * onCreateView reads the visible rooms, builds both charts and their series, opens the statistics
 * database and sets the click handlers. onResume, the loading observer and most handlers then call
 * updateView, which queries the database for the selected room and range and refills the series
 * and texts. The range, grouping and mode live in a RoomStatisticsViewModel kept in the parent
 * fragment's store, so it outlives this view.
 */
package app.statistics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelStoreOwner;

import app.binding.FragmentStatisticsRoomBinding;
import app.chart.BarSeries;
import app.chart.LineSeries;
import app.chart.axis.Axis;
import app.chart.axis.HorizontalAxis;
import app.chart.axis.VerticalAxis;
import app.dialog.DialogUtils2;
import app.util2.Logger;
import app.util2.StringUtils;
import app.statistics2.RoomStatisticsViewModel;
import app.ui.device.BaseDeviceFragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import kotlin.math.MathKt;

import pl.dorbezo.android.chart.ChartConfig;
import pl.dorbezo.android.chart.VenChart;

import statistics.StatisticsDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StatisticsFragment extends BaseDeviceFragment {

    public static final Companion Companion = new Companion(null);
    public static final int MAX_ROOMS = 8;
    /**
     * Created in onCreateView; updateView throws if it runs before that.
     */
    private StatisticsDatabase statisticsDatabase;
    /**
     * Replaced by the device's visible rooms in onCreateView. selectedRoom indexes into it, and
     * the room picker uses that index as its item id.
     */
    private ArrayList roomList = new ArrayList();
    /**
     * Built in the constructor and resolved on the first getViewModel call, which needs the parent
     * fragment to be reachable at that moment.
     */
    private final Lazy viewModelLazy;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
    /**
     * Binding for the inflated layout. Every access checks that it was set, so any method touching
     * it must run after onCreateView.
     */
    private FragmentStatisticsRoomBinding view;
    /**
     * Bars on the stat chart for hours not off, one per entry and labelled with its date. box2
     * holds head-open hours without labels, and box3 holds zero-valued labelled points on the
     * temperature chart.
     */
    private BarSeries box1;
    private BarSeries box2;
    private BarSeries box3;
    /**
     * Average room temperature per entry, drawn on the temperature chart.
     */
    private LineSeries line;
    /**
     * Stays -1 when there are no active rooms; updateView then shows no room.
     */
    private int selectedRoom = -1;
    /**
     * Shared by both charts' axis labels and by the bar labels set in createBox.
     */
    private final Typeface typeface = StringUtils.resolveTypeface(Typeface.create("sans-serif", 0));

    /**
     * The picker's item id is the room index as text (see showRoomPicker), so parsing it gives the
     * new selectedRoom directly. A non-numeric id would throw NumberFormatException.
     */
    private static final void onRoomSelected(StatisticsFragment fragment, DialogUtils2.MultiSelectItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        String id = item.id;
        Intrinsics.checkNotNullExpressionValue(id, "item.id");
        fragment.selectedRoom = Integer.parseInt(id);
        fragment.updateView();
    }

    private static final void showRoomPicker(StatisticsFragment fragment, View v) {
        fragment.showRoomPicker();
    }

    private static final void showInfoDialog(StatisticsFragment fragment, View v) {
        fragment.showDisclaimer();
    }

    /**
     * Builds one item per room, with its list index as the id and only the item at selectedRoom
     * marked selected; with selectedRoom at -1 no item is marked. Choosing an item goes through
     * onRoomSelected, which redraws.
     */
    private final void showRoomPicker() {
        List list = new ArrayList();
        int i = 0;
        for (Object item : this.roomList) {
            ThermostatZone room = (ThermostatZone) item;
            boolean isSelected = true;
            boolean isDisabled = false;
            if (i != this.selectedRoom) {
                isSelected = false;
            }
            list.add(
                    new DialogUtils2.MultiSelectItem(String.valueOf(i), true, isSelected, isDisabled, room.getName()));
            i++;
        }
        final StatisticsFragment fragment = this;
        // requireActivity throws if the fragment is not attached, so the picker can only open
        // while it is attached.
        DialogUtils2.showSingleChoiceDialog(this.requireActivity(),
                this.getString(R.string.select_room),
                "",
                this.getString(R.string.cancel),
                null,
                list,
                selected -> onRoomSelected(fragment, selected));
    }

    /**
     * Shows the disclaimer text under the efficiency report title, using the same activity
     * requirement as the picker.
     */
    private final void showDisclaimer() {
        DialogUtils2.showMessageOnUiThread(this.requireActivity(),
                getString(R.string.devmenu_efficiency_report),
                getString(R.string.stat_room_info_disclaimer));
    }

    /**
     * Steps forward with wraparound. With 3 rooms, index 2 becomes 3, which is past the last index
     * 2, so it resets to 0. With no rooms it ends at 0, and updateView returns before reading the
     * list.
     */
    private static final void nextRoom(StatisticsFragment fragment, View v) {
        fragment.selectedRoom = fragment.selectedRoom + 1;
        if (fragment.selectedRoom > fragment.roomList.size() - 1) {
            fragment.selectedRoom = 0;
        }
        fragment.updateView();
    }

    /**
     * Steps back with wraparound. With 3 rooms, index 0 becomes -1 and resets to 2. With no rooms
     * it ends at -1, and updateView returns before reading the list.
     */
    private static final void previousRoom(StatisticsFragment fragment, View v) {
        fragment.selectedRoom = fragment.selectedRoom - 1;
        if (fragment.selectedRoom < 0) {
            fragment.selectedRoom = fragment.roomList.size() - 1;
        }
        fragment.updateView();
    }

    /**
     * The first call resolves viewModelLazy, which fetches or creates the model in the parent
     * fragment's store; later calls return the same instance.
     */
    private final RoomStatisticsViewModel getViewModel() {
        return (RoomStatisticsViewModel) viewModelLazy.getValue();
    }

    /**
     * Applies the shared look to both charts. Touch, saved state, animation and the series list
     * are off. The left axis is fixed from 0 to 26 with a step of 6, and the time-based bottom
     * axis is hidden. onCreateView later switches the temperature chart's left axis to an
     * automatic range.
     */
    private final void styleChart(VenChart chart) {
        chart.autoSaveInstance = false;
        chart.touchMode = VenChart.TouchMode.Disable;
        chart.serieListEnabled = false;
        ChartConfig style = chart.style;
        style.marginLeft = -1;
        style.axisColor = 16777215;
        style.valueColor = 0;
        style.lineColor = -16777216;
        style.animated = false;
        style.titleColor = 0;
        chart.leftAxes.get(0).visible = true;
        chart.leftAxes.get(0).unit = "";
        chart.leftAxes.get(0).position = Axis.AxisPosition.Left;
        chart.leftAxes.get(0).setMaximum(Axis.RangeMode.Manual, 26.0);
        chart.leftAxes.get(0).setMinimum(Axis.RangeMode.Manual, 0.0);
        chart.leftAxes.get(0).setFixedStep(6.0);
        // Spacing is 5 dp converted to pixels: at density 2.0 that is 10 px.
        chart.leftAxes.get(0).labelSpacing = 5 * getResources().getDisplayMetrics().density;
        chart.leftAxes.get(0).fixedTextSize = getResources().getDimensionPixelSize(
                R.dimen.wunda_chart_axes_text_size);
        chart.leftAxes.get(0).setLabelColor(getResources().getColor(
                R.color.textColorPrimary));
        chart.leftAxes.get(0).setTypeface(this.typeface);
        chart.leftAxes.get(0).bottomOffset = 0;
        // The bottom axis is set up as time based with a day-of-month format, but it stays hidden
        // because visible is set to false below.
        chart.bottomAxes.get(0).timeBased = true;
        chart.bottomAxes.get(0).dateFormat = "d";
        chart.bottomAxes.get(0).secondaryDateFormat = "";
        chart.bottomAxes.get(0).fixedTextSize = getResources().getDimensionPixelSize(
                R.dimen.wunda_chart_axes_text_size);
        chart.bottomAxes.get(0).visible = false;
        chart.bottomAxes.get(0).labelSpacing = 20.0d;
        chart.bottomAxes.get(0).setPaddingPercent(10.0d);
        chart.bottomAxes.get(0).setLabelColor(getResources().getColor(
                R.color.textColorPrimary));
        chart.bottomAxes.get(0).setTypeface(this.typeface);
    }

    /**
     * Redraws everything for the selected room and current range. The period step buttons are
     * shown when the view model reports isNotYearly; otherwise they are INVISIBLE and keep their
     * layout space. The remaining steps need at least one room.
     */
    private final void updateView() {
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding = null;
        if (getViewModel().isNotYearly()) {
            FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding2 = this.view;
            if (fragmentStatisticsRoomBinding2 == null) {
                // The helper throws, so an unset binding stops the method here; the same guard
                // protects each field read below.
                Intrinsics.throwUninitializedPropertyAccessException("view");
                fragmentStatisticsRoomBinding2 = null;
            }
            fragmentStatisticsRoomBinding2.btnTimeP.setVisibility(View.VISIBLE);
        } else {
            FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding3 = this.view;
            if (fragmentStatisticsRoomBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("view");
                fragmentStatisticsRoomBinding3 = null;
            }
            fragmentStatisticsRoomBinding3.btnTimeP.setVisibility(View.INVISIBLE);
        }
        if (getViewModel().isNotYearly()) {
            FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding4 = this.view;
            if (fragmentStatisticsRoomBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("view");
                fragmentStatisticsRoomBinding4 = null;
            }
            fragmentStatisticsRoomBinding4.btnTimeN.setVisibility(View.VISIBLE);
        } else {
            FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding5 = this.view;
            if (fragmentStatisticsRoomBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("view");
                fragmentStatisticsRoomBinding5 = null;
            }
            fragmentStatisticsRoomBinding5.btnTimeN.setVisibility(View.INVISIBLE);
        }
        // Without active rooms there is no room to show.
        if (this.roomList.isEmpty()) {
            return;
        }
        // Relies on selectedRoom being in range. onCreateView sets it to 0 when rooms exist, the
        // room buttons wrap it, and picker ids are list indices.
        Object obj = this.roomList.get(this.selectedRoom);
        Intrinsics.checkNotNullExpressionValue(obj, "roomList[selectedRoom]");
        ThermostatZone room = (ThermostatZone) obj;
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding6 = this.view;
        if (fragmentStatisticsRoomBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding6 = null;
        }
        fragmentStatisticsRoomBinding6.txtRoomName.setText(room.getName());
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding7 = this.view;
        if (fragmentStatisticsRoomBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding7 = null;
        }
        fragmentStatisticsRoomBinding7.txtTime.setText(getViewModel().getTimeRangeLabel());
        StatisticsDatabase statisticsDatabase3 = this.statisticsDatabase;
        if (statisticsDatabase3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statisticsDatabase");
            statisticsDatabase3 = null;
        }
        // The API config must exist; checkNotNull throws if it is null.
        DeviceApi deviceApi = MyApp.getApiConfig();
        Intrinsics.checkNotNull(deviceApi);
        // Queries a single room, passed as a one-element array, over the view model's start and
        // stop times and with its grouping.
        StatisticsDatabase.RoomSeries query = statisticsDatabase3.getRoomSeries(deviceApi.getDeviceId(),
                new Integer[]{room.getRoomId()},
                getViewModel().getTimeRangeStart(),
                getViewModel().getTimeRangeStop(),
                getViewModel().getGrouping());
        // All four series are cleared first, so points from the previous room or range do not stay
        // on the charts.
        BarSeries barSeries = this.box1;
        if (barSeries == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box1");
            barSeries = null;
        }
        barSeries.clear();
        BarSeries barSeries2 = this.box2;
        if (barSeries2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box2");
            barSeries2 = null;
        }
        barSeries2.clear();
        BarSeries barSeries3 = this.box3;
        if (barSeries3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box3");
            barSeries3 = null;
        }
        barSeries3.clear();
        LineSeries lineSeries = this.line;
        if (lineSeries == null) {
            Intrinsics.throwUninitializedPropertyAccessException("line");
            lineSeries = null;
        }
        lineSeries.clear();
        // Labels use the view model's date pattern in the time zone of the range start, so bucket
        // labels follow the zone the range was built in rather than the device default.
        SimpleDateFormat old = new SimpleDateFormat(getViewModel().getDateFormatPattern());
        old.setTimeZone(getViewModel().getTimeRangeStart().getTimeZone());
        // Each entry adds one point to every series at the same timestamp, which keeps the bars
        // and the temperature line aligned.
        Iterator it = query.getEntries().iterator();
        while (it.hasNext()) {
            StatisticsDatabase.SerieData p = (StatisticsDatabase.SerieData) it.next();
            BarSeries barSeries4 = this.box1;
            if (barSeries4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("box1");
                barSeries4 = null;
            }
            // Only box1, box3 and the line carry the formatted date label; box2 is added with a
            // value only.
            barSeries4.addValueWithLabel(p.timestamp,
                    p.getAvgTimeNotOffHours(),
                    old.format(Long.valueOf(p.timestamp)));
            BarSeries barSeries5 = this.box2;
            if (barSeries5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("box2");
                barSeries5 = null;
            }
            barSeries5.addValue(p.timestamp, p.getAvgTimeHeadOpenHours());
            BarSeries barSeries6 = this.box3;
            if (barSeries6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("box3");
                barSeries6 = null;
            }
            // box3 gets a zero value with the date label, so the temperature chart shows a
            // labelled bar slot for each entry.
            barSeries6.addPoint(p.timestamp,
                    0.0d,
                    false,
                    0,
                    old.format(Long.valueOf(p.timestamp)),
                    true,
                    true);
            LineSeries lineSeries2 = this.line;
            if (lineSeries2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("line");
                lineSeries2 = null;
            }
            lineSeries2.addValueWithLabel(p.timestamp,
                    p.avgTempRoomAvg,
                    old.format(Long.valueOf(p.timestamp)));
            Logger.debug("Fragment_Statistics", "Seria: " + p);
        }
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding8 = this.view;
        if (fragmentStatisticsRoomBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding8 = null;
        }
        // Both charts are redrawn only after every series has been filled.
        fragmentStatisticsRoomBinding8.chartStat.redraw();
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding9 = this.view;
        if (fragmentStatisticsRoomBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding9 = null;
        }
        fragmentStatisticsRoomBinding9.chartTemp.redraw();
        Logger.debug("Fragment_Statistics", "Suma1: " + query.getTotalTimeNotOffHours());
        // Modes 0, 1 and 2 choose the week, month and year wording for total heating hours; any
        // other mode leaves the text empty. Example: 12.6 total hours is rounded by roundToInt and
        // shows as 13.
        int i = getViewModel().getMode();
        CharSequence fromHtml = "";
        if (!(i == 0)) {
            if (!(i == 1)) {
                if (i == 2) {
                    fromHtml = Html.fromHtml(
                            getString(R.string.stat_room_info_heating_hours_year,
                                    Integer.valueOf(MathKt.roundToInt(query.getTotalTimeNotOffHours()))));
                }
            } else {
                fromHtml = Html.fromHtml(
                        getString(R.string.stat_room_info_heating_hours_month,
                                Integer.valueOf(MathKt.roundToInt(query.getTotalTimeNotOffHours()))));
            }
        } else {
            fromHtml = Html.fromHtml(
                    getString(R.string.stat_room_info_heating_hours_week,
                            Integer.valueOf(MathKt.roundToInt(query.getTotalTimeNotOffHours()))));
        }
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding10 = this.view;
        if (fragmentStatisticsRoomBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding10 = null;
        }
        TextView textView = fragmentStatisticsRoomBinding10.txtHeatingRequested;
        textView.setText(fromHtml);
        Logger.debug("Fragment_Statistics", "AVG power: " + query.getHeadOpenRatio());
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding11 = this.view;
        if (fragmentStatisticsRoomBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding11 = null;
        }
        // Total hours and the head-open ratio are both rounded to whole numbers before formatting;
        // for example, a ratio of 37.4 shows as 37.
        fragmentStatisticsRoomBinding11.txtStatPower.setText(Html.fromHtml(
                getString(R.string.stat_room_info_power,
                        Integer.valueOf(MathKt.roundToInt(query.getTotalTimeNotOffHours())),
                        Integer.valueOf(MathKt.roundToInt(query.getHeadOpenRatio())))));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding12 = this.view;
        if (fragmentStatisticsRoomBinding12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding12 = null;
        }
        // The average temperature is passed as a float, so the resource string decides how many
        // decimals are shown.
        fragmentStatisticsRoomBinding12.txtStatAvgRoomTemp.setText(Html.fromHtml(
                getString(R.string.stat_room_info_avg_temperature,
                        Float.valueOf(query.getAvgTempRoomAvg()))));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding13 = this.view;
        if (fragmentStatisticsRoomBinding13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        } else {
            fragmentStatisticsRoomBinding = fragmentStatisticsRoomBinding13;
        }
        // Away-from-home time and the open-window count are passed as whole numbers straight from
        // the query.
        fragmentStatisticsRoomBinding.txtStatSmartPerf.setText(Html.fromHtml(
                getString(R.string.stat_room_info_smart_performance,
                        Long.valueOf(query.getTotalTimeAwayHome()),
                        Long.valueOf(query.getTotalCntOpenWindow()))));
    }

    /**
     * Builds a bar series with the given color. The long is narrowed to int, which keeps its low
     * 32 bits as the color value. The bar gap is 2 scaled pixels: at scaledDensity 3.0 that is 6
     * px. Labels get the axis text size, the primary text color and the shared typeface only when
     * showLabel is true.
     */
    private final BarSeries createBox(long colorInt, boolean showLabel) {
        BarSeries box = new BarSeries();
        box.setColor((int) colorInt);
        box.avoidOverlap = false;
        box.gradientBars = false;
        box.barWidth = 0.0f;
        box.baseline = 0.0d;
        box.setBarGap(getResources().getDisplayMetrics().scaledDensity * 2.0f);
        box.labelOffset = 0;
        if (showLabel) {
            box.setLabelStyle(getResources().getDimensionPixelSize(R.dimen.wunda_chart_axes_text_size),
                    getResources().getColor(R.color.textColorPrimary), this.typeface);
        }
        return box;
    }

    /**
     * When mask has the 2 bit set, showLabel is forced to false whatever was passed. onCreateView
     * calls it with mask 2, so box2 gets no labels.
     */
    static BarSeries createBoxWithDefaults(StatisticsFragment statisticsFragment, long colorInt, boolean showLabel, int mask, Object marker) {
        if ((mask & 2) != 0) {
            showLabel = false;
        }
        return statisticsFragment.createBox(colorInt, showLabel);
    }

    /**
     * The week, month and year buttons set modes 0, 1 and 2, which match the wording choice in
     * updateView, and redraw at once.
     */
    private static final void selectWeekPeriod(StatisticsFragment fragment, View v) {
        fragment.getViewModel().setMode(0);
        fragment.updateView();
    }

    private static final void selectMonthPeriod(StatisticsFragment fragment, View v) {
        fragment.getViewModel().setMode(1);
        fragment.updateView();
    }

    private static final void selectYearPeriod(StatisticsFragment fragment, View v) {
        fragment.getViewModel().setMode(2);
        fragment.updateView();
    }

    /**
     * Redraws only when stepToPrevious reports true; otherwise the view is left as is.
     */
    private static final void previousPeriod(StatisticsFragment fragment, View v) {
        if (fragment.getViewModel().stepToPrevious()) {
            fragment.updateView();
        }
    }
    /**
     * Redraws only when stepToNext reports true; otherwise the view is left as is.
     */
    private static final void nextPeriod(StatisticsFragment fragment, View v) {
        if (fragment.getViewModel().stepToNext()) {
            fragment.updateView();
        }
    }

    /**
     * Builds the screen once per view. Rooms are read first so that selectedRoom is valid before
     * any redraw. Both charts are then styled and given their series, the database is opened and
     * all listeners are set. Data is drawn later, when onResume calls updateView.
     */
    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured by the click lambdas below, which pass it to the static handlers.
        StatisticsFragment fragment = this;

        Intrinsics.checkNotNullParameter(inflater, "inflater");

        DeviceApi deviceApi = MyApp.getApiConfig();
        Intrinsics.checkNotNull(deviceApi);
        // Visible rooms from the device's cache store. With none, selectedRoom stays -1 and
        // updateView shows no room.
        ArrayList activeRoomList = deviceApi.getCacheStore().getVisibleRooms();
        Intrinsics.checkNotNullExpressionValue(activeRoomList, "getDevice()!!.roomList.activeRoomList");
        this.roomList = activeRoomList;
        if (activeRoomList.size() > 0) {
            this.selectedRoom = 0;
        }

        FragmentStatisticsRoomBinding inflate = FragmentStatisticsRoomBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(inflater, container, false)");
        this.view = inflate;
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding = null;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            inflate = null;
        }
        VenChart venChart = inflate.chartStat;
        Intrinsics.checkNotNullExpressionValue(venChart, "view.chartStat");
        // The stat chart keeps the fixed 0 to 26 left axis from styleChart.
        styleChart(venChart);

        // box1 is labelled; box2 goes through the defaults helper, so its labels are off. Both are
        // then added to the stat chart's legend.
        this.box1 = createBox(4285113595L, true);
        this.box2 = createBoxWithDefaults(this, 4291765006L, false, 2, null);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding2 = this.view;
        if (fragmentStatisticsRoomBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding2 = null;
        }
        ArrayList arrayList = fragmentStatisticsRoomBinding2.chartStat.legendItems;
        BarSeries barSeries = this.box1;
        if (barSeries == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box1");
            barSeries = null;
        }
        arrayList.add(barSeries);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding3 = this.view;
        if (fragmentStatisticsRoomBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding3 = null;
        }
        ArrayList arrayList2 = fragmentStatisticsRoomBinding3.chartStat.legendItems;
        BarSeries barSeries2 = this.box2;
        if (barSeries2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box2");
            barSeries2 = null;
        }
        arrayList2.add(barSeries2);

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding4 = this.view;
        if (fragmentStatisticsRoomBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding4 = null;
        }
        VenChart venChart2 = fragmentStatisticsRoomBinding4.chartTemp;
        Intrinsics.checkNotNullExpressionValue(venChart2, "view.chartTemp");
        // The temperature chart starts with the same style, and its left axis is changed below.
        styleChart(venChart2);
        // box3 reuses box2's color value and shows labels; it is the temperature chart's first
        // legend entry.
        this.box3 = createBox(4291765006L, true);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding5 = this.view;
        if (fragmentStatisticsRoomBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding5 = null;
        }
        ArrayList arrayList3 = fragmentStatisticsRoomBinding5.chartTemp.legendItems;
        BarSeries barSeries3 = this.box3;
        if (barSeries3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("box3");
            barSeries3 = null;
        }
        arrayList3.add(barSeries3);

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding6 = this.view;
        if (fragmentStatisticsRoomBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding6 = null;
        }
        // Switches the left axis to Auto mode in place of the manual 0 to 26 range from
        // styleChart; the step below is given NaN in place of the 6.
        fragmentStatisticsRoomBinding6.chartTemp.leftAxes.get(0).setMaximum(Axis.RangeMode.Auto, 0.0d);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding7 = this.view;
        if (fragmentStatisticsRoomBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding7 = null;
        }
        fragmentStatisticsRoomBinding7.chartTemp.leftAxes.get(0).setMinimum(Axis.RangeMode.Auto, 100.0d);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding8 = this.view;
        if (fragmentStatisticsRoomBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding8 = null;
        }
        fragmentStatisticsRoomBinding8.chartTemp.leftAxes.get(0).setFixedStep(Double.NaN);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding9 = this.view;
        if (fragmentStatisticsRoomBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding9 = null;
        }
        // Padding and a 10 percent padding share are set on the auto-ranged axis.
        fragmentStatisticsRoomBinding9.chartTemp.leftAxes.get(0).setPadding(0.5d);
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding10 = this.view;
        if (fragmentStatisticsRoomBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding10 = null;
        }
        fragmentStatisticsRoomBinding10.chartTemp.leftAxes.get(0).setPaddingPercent(10.0d);
        // The temperature line is 6 wide, hides its points and is added to the temperature chart's
        // legend after box3.
        this.line = new LineSeries();
        LineSeries lineSeries = this.line;
        if (lineSeries == null) {
            Intrinsics.throwUninitializedPropertyAccessException("line");
            lineSeries = null;
        }
        lineSeries.lineWidth = 6.0f;
        LineSeries lineSeries2 = this.line;
        if (lineSeries2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("line");
            lineSeries2 = null;
        }
        lineSeries2.setColor(-1126862);
        LineSeries lineSeries3 = this.line;
        if (lineSeries3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("line");
            lineSeries3 = null;
        }
        lineSeries3.showPoints = false;
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding11 = this.view;
        if (fragmentStatisticsRoomBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding11 = null;
        }
        ArrayList arrayList5 = fragmentStatisticsRoomBinding11.chartTemp.legendItems;
        LineSeries lineSeries4 = this.line;
        if (lineSeries4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("line");
            lineSeries4 = null;
        }
        arrayList5.add(lineSeries4);

        // Must be set before the first updateView, which onResume triggers after this method
        // returns.
        this.statisticsDatabase = new StatisticsDatabase(getActivity());
        // The shared view model's loading LiveData drives the redraws on this screen.
        LiveData refreshData = getViewModel().getLoading();

        // Redraws the statistics whenever the view model signals a refresh
        final class RefreshLambda extends Lambda implements Function1 {
            RefreshLambda() {
                super(1);
            }

            /**
             * Only a true value redraws. A null value fails the check and throws instead of being
             * ignored.
             */
            public final void invoke(Boolean aBoolean) {
                Intrinsics.checkNotNullExpressionValue(aBoolean, "aBoolean");
                if (aBoolean) {
                    StatisticsFragment.refresh(StatisticsFragment.this);
                }
            }

            @Override
            public Object invoke(Object o) {
                invoke((Boolean) o);
                return Unit.INSTANCE;
            }
        }
        final RefreshLambda observer = new RefreshLambda();
        // Tied to the view's lifecycle, so the observer is removed when this view is destroyed.
        refreshData.observe(getViewLifecycleOwner(), new FunctionObserver(observer));

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding12 = this.view;
        if (fragmentStatisticsRoomBinding12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding12 = null;
        }
        // Each listener forwards to a static handler with the captured fragment; handlers change
        // state and then call updateView.
        fragmentStatisticsRoomBinding12.btnStatWeek.setOnClickListener(v -> selectWeekPeriod(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding13 = this.view;
        if (fragmentStatisticsRoomBinding13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding13 = null;
        }
        fragmentStatisticsRoomBinding13.btnStatMonth.setOnClickListener(v -> selectMonthPeriod(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding14 = this.view;
        if (fragmentStatisticsRoomBinding14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding14 = null;
        }
        fragmentStatisticsRoomBinding14.btnStatYear.setOnClickListener(v -> selectYearPeriod(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding15 = this.view;
        if (fragmentStatisticsRoomBinding15 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding15 = null;
        }
        // Period stepping redraws only when the view model reports that the step happened.
        fragmentStatisticsRoomBinding15.btnTimeP.setOnClickListener(v -> previousPeriod(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding16 = this.view;
        if (fragmentStatisticsRoomBinding16 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding16 = null;
        }
        fragmentStatisticsRoomBinding16.btnTimeN.setOnClickListener(v -> nextPeriod(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding17 = this.view;
        if (fragmentStatisticsRoomBinding17 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding17 = null;
        }
        // Room stepping wraps around at both ends of roomList.
        fragmentStatisticsRoomBinding17.btnRoomN.setOnClickListener(v -> nextRoom(fragment, v));
        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding18 = this.view;
        if (fragmentStatisticsRoomBinding18 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding18 = null;
        }
        fragmentStatisticsRoomBinding18.btnRoomP.setOnClickListener(v -> previousRoom(fragment, v));

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding19 = this.view;
        if (fragmentStatisticsRoomBinding19 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding19 = null;
        }
        // Tapping the room name opens the single-choice room picker.
        fragmentStatisticsRoomBinding19.txtRoomName.setOnClickListener(v -> showRoomPicker(fragment, v));

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding20 = this.view;
        if (fragmentStatisticsRoomBinding20 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            fragmentStatisticsRoomBinding20 = null;
        }
        // The info button shows the disclaimer dialog.
        fragmentStatisticsRoomBinding20.btnStatisticsInfo.setOnClickListener(v -> showInfoDialog(fragment, v));

        FragmentStatisticsRoomBinding fragmentStatisticsRoomBinding21 = this.view;
        if (fragmentStatisticsRoomBinding21 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
        } else {
            fragmentStatisticsRoomBinding = fragmentStatisticsRoomBinding21;
        }
        // The layout root is a ScrollView; it is returned as this fragment's view.
        ScrollView scrollView = fragmentStatisticsRoomBinding.getRoot();
        Intrinsics.checkNotNullExpressionValue(scrollView, "view.root");
        return scrollView;
    }

    /**
     * Redraws on every resume, so the current room and range are queried again each time the
     * screen returns.
     */
    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Title required by BaseDeviceFragment, taken from the efficiency report string.
     */
    @Override // app.ui.device.BaseDeviceFragment
    public String getTitle() {
        String string = getString(R.string.devmenu_efficiency_report);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.devmenu_efficiency_report)");
        return string;
    }

    /**
     * Sets up the view model lazy, scoped to the parent fragment. The owner lazy uses
     * LazyThreadSafetyMode.NONE, so it is resolved without locking and must not be read from
     * several threads. The store, extras and factory lambdas all share that one lazy, so the
     * parent fragment is looked up once.
     */
    public StatisticsFragment() {
        // The view model is scoped to the parent fragment
        final class ParentFragmentProducer extends Lambda implements Function0 {
            ParentFragmentProducer() {
                super(0);
            }

            @Override
            public final ViewModelStoreOwner invoke() {
                // requireParentFragment throws if this fragment has no parent fragment, so this
                // screen must be nested inside one.
                Fragment fragment = StatisticsFragment.this.requireParentFragment();
                Intrinsics.checkNotNullExpressionValue(fragment, "requireParentFragment()");
                return fragment;
            }
        }

        final ParentFragmentProducer ownerProducer = new ParentFragmentProducer();

        final Lazy lazy = LazyKt.lazy(
                LazyThreadSafetyMode.NONE,
                new OwnerLambda(ownerProducer));

        // No extras producer is passed, so CreationExtrasLambda always falls back to the parent's
        // default extras, or the empty extras if the parent offers none.
        this.viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(
                this,
                Reflection.getOrCreateKotlinClass(RoomStatisticsViewModel.class),
                new StoreLambda(lazy),
                new CreationExtrasLambda(null, lazy),
                new FactoryLambda(this, lazy));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Static entry used by the loading observer; it only calls updateView.
     */
    public static final void refresh(StatisticsFragment fragment) {
        fragment.updateView();
    }
}
