/*
 * Shows heating hours as a bar chart, with summary lines for a week, month or year range held in a
 * RoomStatisticsViewModel stored in the parent fragment. onCreateView inflates the binding, opens
 * a StatisticsDatabase, wires six buttons, styles the chart and observes the view model's loading
 * LiveData. updateUI is the single redraw path: it reads boiler hours for the current and previous
 * ranges, refills heatingSeries and rewrites the texts. The mode buttons, the loading observer and
 * onResume all call it, while the arrows call it only when a step succeeded. It needs binding and
 * statisticsDatabase, which only onCreateView sets.
 */
package app.statistics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelStoreOwner;

import app.binding.FragmentStatisticsMainBinding;
import app.chart.BarSeries;
import app.chart.axis.Axis;
import app.chart.axis.HorizontalAxis;
import app.chart.axis.VerticalAxis;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R.color;
import com.wundasmart.app.R.dimen;
import com.wundasmart.app.R.string;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import pl.dorbezo.android.chart.ChartConfig;
import pl.dorbezo.android.chart.VenChart;

import statistics.StatisticsDatabase;

import app.statistics2.RoomStatisticsViewModel;
import app.ui.device.BaseDeviceFragment;

public final class HeatingStatisticsFragment extends BaseDeviceFragment {
   public static final HeatingStatisticsFragment.Companion Companion;
   public static final int TIME_STEP_DAY = 8;
   /**
    * One SimpleDateFormat is shared by every instance. SimpleDateFormat keeps mutable state, so it
    * must be used from only one thread at a time.
    */
   private static final SimpleDateFormat dateFormatter;
   /**
    * Set in onCreateView. Every read checks for null and throws
    * UninitializedPropertyAccessException named "view", so updateUI must not run before the view
    * exists.
    */
   private FragmentStatisticsMainBinding binding;
   /**
    * The same series object lasts for the fragment's lifetime. updateUI clears and refills it, and
    * each onCreateView registers it with the new chart's legend items.
    */
   private final BarSeries heatingSeries;
   /**
    * Created again in every onCreateView from the host activity.
    */
   private StatisticsDatabase statisticsDatabase;
   private final Typeface typeface;
   /**
    * Resolves the shared RoomStatisticsViewModel on the first getValue call, not when the fragment
    * is constructed.
    */
   private final Lazy viewModelLazy;

   static {
      Companion = new HeatingStatisticsFragment.Companion(null);
      dateFormatter = new SimpleDateFormat("dd MMMM");
   }

   public HeatingStatisticsFragment() {
      // Looks up the parent only when invoked, because a fragment has no parent yet while it is
      // being constructed. requireParentFragment throws IllegalStateException if this fragment is
      // not nested inside another fragment.
      final class ParentFragmentOwner extends Lambda implements Function0 {
         ParentFragmentOwner() {
            super(0);
         }

         @Override
         public final ViewModelStoreOwner invoke() {
            Fragment parent = HeatingStatisticsFragment.this.requireParentFragment();
            Intrinsics.checkNotNullExpressionValue(parent, "requireParentFragment()");
            return parent;
         }
      }

      // NONE mode skips locking, so the owner must be resolved from a single thread. All three
      // producers share this one lazy, so the parent is looked up once and the store, extras and
      // factory all come from the same owner.
      Lazy ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new OwnerProducer(new ParentFragmentOwner()));
      this.viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(RoomStatisticsViewModel.class), new StoreProducer(ownerLazy), new ExtrasProducer(null, ownerLazy), new FactoryProducer(this, ownerLazy));
      // Style 0 is Typeface.NORMAL. The result is reused for both axis labels and bar labels.
      this.typeface = StringUtils.resolveTypeface(Typeface.create("sans-serif", 0));
      this.heatingSeries = new BarSeries();
   }

   /**
    * Redraws everything from the database for the view model's current mode and range. The reads
    * happen on the calling thread. The steps run in this order: arrow visibility, previous-range
    * total, current-range bars and counters, chart redraw, then the text fields.
    */
   private final void updateUI() {
      FragmentStatisticsMainBinding currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      byte visibility;
      // INVISIBLE rather than GONE, so the arrows keep their space and the layout does not
      // shift.
      if (this.getViewModel().isNotYearly()) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.INVISIBLE;
      }

      // Both arrows follow the same rule: they are visible whenever isNotYearly() is true and
      // hidden otherwise.
      currentBinding.btnTimeP.setVisibility(visibility);
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      if (this.getViewModel().isNotYearly()) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.INVISIBLE;
      }

      currentBinding.btnTimeN.setVisibility(visibility);
      Logger.debug("Fragment_Statistics_Main", "updateUI()");
      new DecimalFormat("0");
      // Bar labels use the view model's date pattern, in the time zone taken from the range start,
      // so labels are formatted in the same zone as the range boundaries.
      SimpleDateFormat dateFormat = new SimpleDateFormat(this.getViewModel().getDateFormatPattern());
      dateFormat.setTimeZone(this.getViewModel().getTimeRangeStart().getTimeZone());
      StatisticsDatabase database = this.statisticsDatabase;
      if (database == null) {
         Intrinsics.throwUninitializedPropertyAccessException("statisticsDatabase");
         database = null;
      }

      // getApiConfig() must be non-null here, or checkNotNull throws. Its device id selects which
      // device's statistics are read.
      DeviceApi api = MyApp.getApiConfig();
      Intrinsics.checkNotNull(api);
      // The previous range runs from getTimeRangePrev() to getTimeRangeStart(), grouped the same
      // way as the current one. Only its summed boiler hours are kept, for the difference line.
      List previousEntries = database.getDaySeries(api.getDeviceId(), this.getViewModel().getTimeRangePrev(), this.getViewModel().getTimeRangeStart(), this.getViewModel().getGrouping());
      Intrinsics.checkNotNullExpressionValue(previousEntries, "statisticsDatabase.getSe…ngeStart, viewModel.step)");
      Iterable previousIterable = (Iterable)previousEntries;
      Collection results = new ArrayList(CollectionsKt.collectionSizeOrDefault(previousIterable, 10));
      Iterator iterator = previousIterable.iterator();
      double previousHours = 0.0D;

      while(iterator.hasNext()) {
         StatisticsDatabase.DayData entry = (StatisticsDatabase.DayData)iterator.next();
         previousHours += entry.getSumTimeBoilerHours();
         results.add(Unit.INSTANCE);
      }

      // Cleared before refilling, so bars from the last range or mode do not linger when the new
      // range has fewer entries.
      this.heatingSeries.clear();
      database = this.statisticsDatabase;
      if (database == null) {
         Intrinsics.throwUninitializedPropertyAccessException("statisticsDatabase");
         database = null;
      }

      api = MyApp.getApiConfig();
      Intrinsics.checkNotNull(api);
      // The current range runs from getTimeRangeStart() to getTimeRangeStop(). Each entry adds one
      // bar at its timestamp, labelled through dateFormat, and also adds to the hours total and to
      // the two counters shown in txtSmartPerformance2.
      List entries = database.getDaySeries(api.getDeviceId(), this.getViewModel().getTimeRangeStart(), this.getViewModel().getTimeRangeStop(), this.getViewModel().getGrouping());
      double heatingHours = 0.0D;
      long firstPerformance = 0L;
      long secondPerformance = 0L;
      iterator = entries.iterator();

      while(iterator.hasNext()) {
         StatisticsDatabase.DayData entry = (StatisticsDatabase.DayData)iterator.next();
         heatingHours += entry.getSumTimeBoilerHours();
         this.heatingSeries.addValueWithLabel(entry.timestamp, entry.getSumTimeBoilerHours(), dateFormat.format(Long.valueOf(entry.timestamp)));
         firstPerformance += entry.geofenceTrig;
         secondPerformance += entry.windowOpened;
      }

      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.txtTime.setText(this.getViewModel().getTimeRangeLabel());
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      // Called after the loop, so the chart paints the complete refilled series.
      currentBinding.chartHeatingSummary.redraw();
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      // The total is truncated, not rounded: 37.8 hours shows as 37. Html.fromHtml renders any
      // markup that the formatted string resource contains.
      currentBinding.txtHeatingHours.setText(Html.fromHtml(this.getString(string.stat_info_heating_hours, new Object[]{Integer.valueOf((int)heatingHours)})));
      // Modes 0, 1 and 2 choose the week, month and year strings. Any other value changes none of
      // the title, difference or first performance texts, so they keep whatever the last call set.
      switch(this.getViewModel().getMode()) {
      case 0:
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingSummaryTitle.setText(string.stat_info_heating_title_week);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingDifference.setVisibility(View.VISIBLE);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         // The difference is current minus previous, truncated toward zero. For example, 30.5
         // hours now and 42.0 before gives -11.5, which is shown as -11.
         currentBinding.txtHeatingDifference.setText(Html.fromHtml(this.getString(string.stat_info_heating_hours_difference_week, new Object[]{Integer.valueOf((int)(heatingHours - previousHours))})));
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtSmartPerformance1.setText(string.stat_info_smart_performance_week);
         break;
      case 1:
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingSummaryTitle.setText(string.stat_info_heating_title_month);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingDifference.setVisibility(View.VISIBLE);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingDifference.setText(Html.fromHtml(this.getString(string.stat_info_heating_hours_difference_month, new Object[]{Integer.valueOf((int)(heatingHours - previousHours))})));
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtSmartPerformance1.setText(string.stat_info_smart_performance_month);
         break;
      case 2:
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtHeatingSummaryTitle.setText(string.stat_info_heating_title_year);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         // Year mode compares against no previous range, so the difference line is hidden.
         currentBinding.txtHeatingDifference.setVisibility(View.INVISIBLE);
         currentBinding = this.binding;
         if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            currentBinding = null;
         }

         currentBinding.txtSmartPerformance1.setText(string.stat_info_smart_performance_year);
      }

      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      // The two values are whole sums of geofenceTrig and windowOpened over the current range,
      // passed in as Long.
      currentBinding.txtSmartPerformance2.setText(Html.fromHtml(this.getString(string.stat_info_smart_performance_content, new Object[]{Long.valueOf(firstPerformance), Long.valueOf(secondPerformance)})));
   }

   /**
    * The first call builds or fetches the view model from the parent fragment's store, so the
    * fragment must already be attached under a parent.
    */
   private final RoomStatisticsViewModel getViewModel() {
      return (RoomStatisticsViewModel)this.viewModelLazy.getValue();
   }

   private static final void onDetailClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.showFragment(new StatisticsFragment());
   }

   /**
    * The mode buttons set the mode and redraw at once, instead of waiting for the loading
    * LiveData.
    */
   private static final void onMonthClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.getViewModel().setMode(1);
      fragment.updateUI();
   }

   /**
    * stepToNext() reports whether the range moved; when it returns false, the view is not redrawn.
    */
   private static final void onNextClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (fragment.getViewModel().stepToNext()) {
         fragment.updateUI();
      }

   }

   /**
    * Same rule as the next arrow: there is no redraw unless stepToPrevious() returns true.
    */
   private static final void onPreviousClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      if (fragment.getViewModel().stepToPrevious()) {
         fragment.updateUI();
      }

   }

   private static final void onWeekClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.getViewModel().setMode(0);
      fragment.updateUI();
   }

   private static final void onYearClick(HeatingStatisticsFragment fragment, View view) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      fragment.getViewModel().setMode(2);
      fragment.updateUI();
   }

   /**
    * Applies fixed, non-interactive styling: no touch handling, no instance saving, no animation
    * and no series list. Sizes come from dimension resources or are scaled by screen density.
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
      VerticalAxis leftAxis = chart.leftAxes.get(0);
      leftAxis.visible = true;
      leftAxis.unit = "";
      leftAxis.position = Axis.AxisPosition.Left;
      // Fixed 0 to 26 range in steps of 6, with no autoscaling.
      leftAxis.setMaximum(Axis.RangeMode.Manual, 26.0D);
      leftAxis.setMinimum(Axis.RangeMode.Manual, 0.0D);
      leftAxis.setFixedStep(6.0D);
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
      // 5 dp is converted to pixels; on a screen with density 2.0, the spacing is 10 px.
      leftAxis.labelSpacing = 5.0F * metrics.density;
      leftAxis.fixedTextSize = this.getResources().getDimensionPixelSize(dimen.wunda_chart_axes_text_size);
      leftAxis.setLabelColor(this.getResources().getColor(color.textColorPrimary));
      leftAxis.setTypeface(this.typeface);
      leftAxis.bottomOffset = 0;
      HorizontalAxis bottomAxis = chart.bottomAxes.get(0);
      // The bottom axis is time based, with day-of-month labels, but it is set not visible, so its
      // labels are not drawn while visible stays false.
      bottomAxis.timeBased = true;
      bottomAxis.dateFormat = "d";
      bottomAxis.secondaryDateFormat = "";
      bottomAxis.fixedTextSize = this.getResources().getDimensionPixelSize(dimen.wunda_chart_axes_text_size);
      bottomAxis.visible = false;
      bottomAxis.labelSpacing = 20.0D;
      bottomAxis.setPaddingPercent(10.0D);
      bottomAxis.setLabelColor(this.getResources().getColor(color.textColorPrimary));
      bottomAxis.setTypeface(this.typeface);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      FragmentStatisticsMainBinding inflated = FragmentStatisticsMainBinding.inflate(inflater, container, false);
      Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater, container, false)");
      this.binding = inflated;
      this.statisticsDatabase = new StatisticsDatabase(this.getActivity());
      LiveData dataChanged = this.getViewModel().getLoading();

      final class DataChangedHandler extends Lambda implements Function1 {
         DataChangedHandler() {
            super(1);
         }

         @Override
         public Object invoke(Object value) {
            // LiveData is expected to deliver Boolean values; the cast fails for any other type.
            this.onDataChanged((Boolean)value);
            return Unit.INSTANCE;
         }

         public final void onDataChanged(Boolean aBoolean) {
            // A null emission throws here. Only true triggers a redraw; false is ignored.
            Intrinsics.checkNotNullExpressionValue(aBoolean, "aBoolean");
            if (aBoolean) {
               HeatingStatisticsFragment.this.updateUI();
            }

         }
      }

      DataChangedHandler handler = new DataChangedHandler();
      // Observes with the view as lifecycle owner, so updates stop when this view is destroyed.
      dataChanged.observe(this.getViewLifecycleOwner(), new ObserverAdapter(handler));
      FragmentStatisticsMainBinding currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      // Captured so that each click listener can pass this fragment to the static handlers.
      final HeatingStatisticsFragment fragment = this;
      currentBinding.btnGoToRoom.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onDetailClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.btnStatWeek.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onWeekClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.btnStatMonth.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onMonthClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.btnStatYear.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onYearClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.btnTimeP.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onPreviousClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      currentBinding.btnTimeN.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            HeatingStatisticsFragment.onNextClick(fragment, view);
         }
      });
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      VenChart chart = currentBinding.chartHeatingSummary;
      Intrinsics.checkNotNullExpressionValue(chart, "view.chartHeatingSummary");
      // Chart styling runs before the series is configured and added to the legend.
      this.styleChart(chart);
      this.heatingSeries.setColor(-65536);
      this.heatingSeries.avoidOverlap = false;
      this.heatingSeries.gradientBars = false;
      this.heatingSeries.barWidth = 0.0F;
      this.heatingSeries.baseline = 0.0D;
      this.heatingSeries.labelOffset = 0;
      BarSeries series = this.heatingSeries;
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
      // The gap is 4 scaled pixels; with scaledDensity 3.0 it comes to 12 px. scaledDensity also
      // follows the user's font size setting.
      series.setBarGap(4.0F * metrics.scaledDensity);
      series = this.heatingSeries;
      // Bar labels use the same text size, color and typeface as the left axis.
      series.setLabelStyle(this.getResources().getDimensionPixelSize(dimen.wunda_chart_axes_text_size), this.getResources().getColor(color.textColorPrimary), this.typeface);
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      // heatingSeries is a field, so a view created again after the old one is destroyed registers
      // the same series object with its new chart.
      currentBinding.chartHeatingSummary.legendItems.add(this.heatingSeries);
      currentBinding = this.binding;
      if (currentBinding == null) {
         Intrinsics.throwUninitializedPropertyAccessException("view");
         currentBinding = null;
      }

      return currentBinding.getRoot();
   }

   @Override
   public void onResume() {
      super.onResume();
      this.updateUI();
   }

   @Override
   public String getTitle() {
      String title = this.getString(string.devmenu_efficiency_report);
      Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.devmenu_efficiency_report)");
      return title;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
