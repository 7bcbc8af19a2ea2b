/*
 * Maps the fragment_statistics_main layout, whose root is a ScrollView, onto thirteen typed view
 * fields: four Buttons, two ImageButtons, one VenChart and six TextViews. The three-argument
 * inflate inflates the layout and hands the root to bind, and code that already holds an inflated
 * view can call bind directly. bind checks the views one by one in field order and throws, naming
 * the first absent ID, so a returned binding always has every field filled.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.wundasmart.app.R;

import pl.dorbezo.android.chart.VenChart;

public final class FragmentStatisticsMainBinding {
  /**
   * Held as ScrollView because bind casts its argument to that type. The cast happens only after
   * all child lookups succeed, so a wrong root type surfaces there as ClassCastException, not as a
   * missing-view error.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnGoToRoom;

  @NonNull
  public final Button btnStatMonth;

  @NonNull
  public final Button btnStatWeek;

  @NonNull
  public final Button btnStatYear;

  @NonNull
  public final ImageButton btnTimeN;

  @NonNull
  public final ImageButton btnTimeP;

  @NonNull
  public final VenChart chartHeatingSummary;

  @NonNull
  public final TextView txtHeatingDifference;

  @NonNull
  public final TextView txtHeatingHours;

  @NonNull
  public final TextView txtHeatingSummaryTitle;

  @NonNull
  public final TextView txtSmartPerformance1;

  @NonNull
  public final TextView txtSmartPerformance2;

  @NonNull
  public final TextView txtTime;

  /**
   * Private; bind is the only caller, and it passes views already checked for null.
   */
  private FragmentStatisticsMainBinding(@NonNull ScrollView rootView, @NonNull Button btnGoToRoom,
      @NonNull Button btnStatMonth, @NonNull Button btnStatWeek, @NonNull Button btnStatYear,
      @NonNull ImageButton btnTimeN, @NonNull ImageButton btnTimeP,
      @NonNull VenChart chartHeatingSummary, @NonNull TextView txtHeatingDifference,
      @NonNull TextView txtHeatingHours, @NonNull TextView txtHeatingSummaryTitle,
      @NonNull TextView txtSmartPerformance1, @NonNull TextView txtSmartPerformance2,
      @NonNull TextView txtTime) {
    this.rootView = rootView;
    this.btnGoToRoom = btnGoToRoom;
    this.btnStatMonth = btnStatMonth;
    this.btnStatWeek = btnStatWeek;
    this.btnStatYear = btnStatYear;
    this.btnTimeN = btnTimeN;
    this.btnTimeP = btnTimeP;
    this.chartHeatingSummary = chartHeatingSummary;
    this.txtHeatingDifference = txtHeatingDifference;
    this.txtHeatingHours = txtHeatingHours;
    this.txtHeatingSummaryTitle = txtHeatingSummaryTitle;
    this.txtSmartPerformance1 = txtSmartPerformance1;
    this.txtSmartPerformance2 = txtSmartPerformance2;
    this.txtTime = txtTime;
  }

  /**
   * Returns the ScrollView passed to bind; nothing is inflated again.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatisticsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unlike FragmentServiceBinding, this class has no single-argument inflate, so callers always
    // supply parent and attachToParent. parent is used only for layout params here, and attaching
    // is done below.
    View root = inflater.inflate(R.layout.fragment_statistics_main, parent, false);
    // With attachToParent true, the root is added at the end of parent's children, so parent must
    // then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStatisticsMainBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      // These IDs use mixed case. Each R.id name must match the layout's android:id spelling
      // exactly, because Java field names are case sensitive.
      id = R.id.btn_GoToRoom;
      Button btnGoToRoom = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnGoToRoom == null) {
        break missingId;
      }

      id = R.id.btn_StatMonth;
      Button btnStatMonth = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnStatMonth == null) {
        break missingId;
      }

      id = R.id.btn_StatWeek;
      Button btnStatWeek = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnStatWeek == null) {
        break missingId;
      }

      id = R.id.btn_StatYear;
      Button btnStatYear = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnStatYear == null) {
        break missingId;
      }

      id = R.id.btn_TimeN;
      ImageButton btnTimeN = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnTimeN == null) {
        break missingId;
      }

      id = R.id.btn_TimeP;
      ImageButton btnTimeP = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnTimeP == null) {
        break missingId;
      }

      id = R.id.chart_HeatingSummary;
      // The result is cast to VenChart, so a view with this ID of another class fails here with
      // ClassCastException instead of reaching the null check.
      VenChart chartHeatingSummary = (VenChart) ViewBindings.findChildViewById(rootView, id);
      if (chartHeatingSummary == null) {
        break missingId;
      }

      id = R.id.txt_HeatingDifference;
      TextView txtHeatingDifference = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHeatingDifference == null) {
        break missingId;
      }

      id = R.id.txt_HeatingHours;
      TextView txtHeatingHours = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHeatingHours == null) {
        break missingId;
      }

      id = R.id.txt_HeatingSummaryTitle;
      TextView txtHeatingSummaryTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHeatingSummaryTitle == null) {
        break missingId;
      }

      id = R.id.txt_SmartPerformance1;
      TextView txtSmartPerformance1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtSmartPerformance1 == null) {
        break missingId;
      }

      id = R.id.txt_SmartPerformance2;
      TextView txtSmartPerformance2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtSmartPerformance2 == null) {
        break missingId;
      }

      id = R.id.txt_Time;
      TextView txtTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTime == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups found a view. The cast of the root to ScrollView
      // happens here, last.
      return new FragmentStatisticsMainBinding((ScrollView) rootView, btnGoToRoom, btnStatMonth,
          btnStatWeek, btnStatYear, btnTimeN, btnTimeP, chartHeatingSummary, txtHeatingDifference,
          txtHeatingHours, txtHeatingSummaryTitle, txtSmartPerformance1, txtSmartPerformance2,
          txtTime);
    }
    // Converts the ID left by the break into its resource name for the message. For example, a
    // missing txt_Time ends the message with id/txt_Time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
