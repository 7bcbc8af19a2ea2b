/*
 * Binds the fragment_statistics_room layout, rooted in a ScrollView, to seventeen typed fields:
 * five ImageButtons, three Buttons, two VenChart views, one LinearLayout and six TextViews. The
 * three-argument inflate builds the tree and delegates to bind. bind resolves the children in a
 * fixed order and either returns a fully populated binding or throws NullPointerException, naming
 * the first ID not found. Several of its IDs, such as btn_StatMonth, btn_TimeN and txt_Time, are
 * the same R.id constants that FragmentStatisticsMainBinding looks up. The ID values are
 * identical, and only the layout searched differs.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.wundasmart.app.R;

import pl.dorbezo.android.chart.VenChart;

public final class FragmentStatisticsRoomBinding {
  /**
   * Kept as ScrollView. The cast from the View given to bind is done only after every child has
   * been found.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnRoomN;

  @NonNull
  public final ImageButton btnRoomP;

  @NonNull
  public final Button btnStatMonth;

  @NonNull
  public final Button btnStatWeek;

  @NonNull
  public final Button btnStatYear;

  @NonNull
  public final ImageButton btnStatisticsInfo;

  @NonNull
  public final ImageButton btnTimeN;

  @NonNull
  public final ImageButton btnTimeP;

  /**
   * chart_Stat and chart_Temp are separate IDs, each cast on its own, so a view of another class
   * under either ID throws ClassCastException during bind.
   */
  @NonNull
  public final VenChart chartStat;

  @NonNull
  public final VenChart chartTemp;

  @NonNull
  public final LinearLayout llRoomStats;

  @NonNull
  public final TextView txtHeatingRequested;

  @NonNull
  public final TextView txtRoomName;

  @NonNull
  public final TextView txtStatAvgRoomTemp;

  @NonNull
  public final TextView txtStatPower;

  @NonNull
  public final TextView txtStatSmartPerf;

  @NonNull
  public final TextView txtTime;

  /**
   * Private, so instances exist only through bind, which passes non-null views in the same order
   * as the fields.
   */
  private FragmentStatisticsRoomBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnRoomN, @NonNull ImageButton btnRoomP, @NonNull Button btnStatMonth,
      @NonNull Button btnStatWeek, @NonNull Button btnStatYear,
      @NonNull ImageButton btnStatisticsInfo, @NonNull ImageButton btnTimeN,
      @NonNull ImageButton btnTimeP, @NonNull VenChart chartStat, @NonNull VenChart chartTemp,
      @NonNull LinearLayout llRoomStats, @NonNull TextView txtHeatingRequested,
      @NonNull TextView txtRoomName, @NonNull TextView txtStatAvgRoomTemp,
      @NonNull TextView txtStatPower, @NonNull TextView txtStatSmartPerf,
      @NonNull TextView txtTime) {
    this.rootView = rootView;
    this.btnRoomN = btnRoomN;
    this.btnRoomP = btnRoomP;
    this.btnStatMonth = btnStatMonth;
    this.btnStatWeek = btnStatWeek;
    this.btnStatYear = btnStatYear;
    this.btnStatisticsInfo = btnStatisticsInfo;
    this.btnTimeN = btnTimeN;
    this.btnTimeP = btnTimeP;
    this.chartStat = chartStat;
    this.chartTemp = chartTemp;
    this.llRoomStats = llRoomStats;
    this.txtHeatingRequested = txtHeatingRequested;
    this.txtRoomName = txtRoomName;
    this.txtStatAvgRoomTemp = txtStatAvgRoomTemp;
    this.txtStatPower = txtStatPower;
    this.txtStatSmartPerf = txtStatSmartPerf;
    this.txtTime = txtTime;
  }

  /**
   * Returns the root given to bind; nothing is inflated again.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatisticsRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so that attaching, when asked for, happens in one place below
    // through addView and the inflater returns the layout root itself.
    View root = inflater.inflate(R.layout.fragment_statistics_room, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    // If bind throws, a root already added to parent stays there.
    return bind(root);
  }

  @NonNull
  public static FragmentStatisticsRoomBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump straight to the throw below with id still set.
    // A full success leaves through the return instead, so the code after the block runs only on
    // failure.
    missingId: {
      // Lookups follow field order. If both btn_RoomN and chart_Temp are absent, the exception
      // names btn_RoomN, and chart_Temp is never searched.
      id = R.id.btn_RoomN;
      ImageButton btnRoomN = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnRoomN == null) {
        break missingId;
      }

      id = R.id.btn_RoomP;
      ImageButton btnRoomP = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnRoomP == null) {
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

      id = R.id.btn_StatisticsInfo;
      ImageButton btnStatisticsInfo = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnStatisticsInfo == null) {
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

      id = R.id.chart_Stat;
      VenChart chartStat = (VenChart) ViewBindings.findChildViewById(rootView, id);
      if (chartStat == null) {
        break missingId;
      }

      id = R.id.chart_Temp;
      VenChart chartTemp = (VenChart) ViewBindings.findChildViewById(rootView, id);
      if (chartTemp == null) {
        break missingId;
      }

      // This ID has no underscore after its prefix, unlike the rest, so the R.id name must be
      // written exactly as the layout declares it.
      id = R.id.llRoomStats;
      LinearLayout llRoomStats = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llRoomStats == null) {
        break missingId;
      }

      id = R.id.txt_HeatingRequested;
      TextView txtHeatingRequested = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtHeatingRequested == null) {
        break missingId;
      }

      id = R.id.txt_RoomName;
      TextView txtRoomName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtRoomName == null) {
        break missingId;
      }

      id = R.id.txt_StatAvgRoomTemp;
      TextView txtStatAvgRoomTemp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtStatAvgRoomTemp == null) {
        break missingId;
      }

      id = R.id.txt_StatPower;
      TextView txtStatPower = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtStatPower == null) {
        break missingId;
      }

      id = R.id.txt_StatSmartPerf;
      TextView txtStatSmartPerf = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtStatSmartPerf == null) {
        break missingId;
      }

      id = R.id.txt_Time;
      TextView txtTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTime == null) {
        break missingId;
      }

      // Only reached with all seventeen views found. The root is cast to ScrollView here.
      return new FragmentStatisticsRoomBinding((ScrollView) rootView, btnRoomN, btnRoomP,
          btnStatMonth, btnStatWeek, btnStatYear, btnStatisticsInfo, btnTimeN, btnTimeP, chartStat,
          chartTemp, llRoomStats, txtHeatingRequested, txtRoomName, txtStatAvgRoomTemp, txtStatPower,
          txtStatSmartPerf, txtTime);
    }
    // Looks up the resource name of the ID left by the break, giving a message that ends like
    // id/txt_StatPower.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
