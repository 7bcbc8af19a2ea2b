package efficiency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import app.statistics.HeatingStatisticsFragment;
import app.statistics.StatisticsFragment;
import app.statistics2.RoomStatisticsViewModel;
import app.util2.OpenSystem;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import statistics.StatisticsDatabase;
import statistics.StatisticsUpdater;

/**
 * The drawer's Efficiency report (a service account's): the hub's statistics files downloaded into
 * the local database and shown per period, for the system and per room.
 */
@RunWith(RobolectricTestRunner.class)
public class EfficiencyReportTest {
    private static final int SYSTEM = AppHost.SYSTEM_ID;
    private AppHost host;
    private DeviceActivity device;
    private Calendar month;

    /** The shipped hub, whose statistics files are January's (boiler on 60 % of each day) and February's (50 %). */
    @Before
    public void open() throws Exception {
        host = new AppHost();
        month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        DeviceItem item = OpenSystem.item(SYSTEM, AppHost.SERVICE_LOGIN, AppHost.SERVICE_PASSWORD);
        item.ip = host.hub.address();
        device = OpenSystem.open(host, item);
    }

    @After
    public void stop() {
        OpenSystem.close(host);
        host.stop();
    }

    private String text(int id) {
        return ((TextView) device.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        device.findViewById(id).performClick();
        host.runUntil(() -> true, 0);
    }

    /** Back a month at a time, at most a year, until the period shown is this one. */
    private void stepBackTo(String period) {
        for (int i = 0; i < 12 && !text(R.id.txt_Time).equals(period); i++) click(R.id.btn_TimeP);
    }

    /** The drawer's report, once its download has ended. */
    private Fragment openReport() {
        device.getMenuButton(R.id.menuEfficiencyReport).performClick();
        host.runUntil(() -> true, 0);
        Fragment report = device.getSupportFragmentManager().findFragmentById(R.id.container);
        RoomStatisticsViewModel model = new ViewModelProvider(report).get(RoomStatisticsViewModel.class);
        host.runUntil(() -> Boolean.TRUE.equals(model.getLoading().getValue()), 20000);
        return report;
    }

    @Test
    public void showsTheDownloadedHoursPerPeriodAndPerRoom() {
        // a download the hub refuses is tried again the next time, not a day later
        String auth = host.hub.auth();
        host.hub.setAuth("other");
        new StatisticsUpdater(device, SYSTEM).updateStatistics();
        host.hub.setAuth(auth);
        assertEquals(0, new StatisticsDatabase(device).getLastRefresh(SYSTEM));

        // the service account's drawer offers it and the system plan (its test attribute)
        assertEquals(View.VISIBLE, device.getMenuButton(R.id.menuMyList).getVisibility());
        Fragment report = openReport();
        assertTrue(new StatisticsDatabase(device).getLastRefresh(SYSTEM) > 0);
        assertTrue(report.getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof HeatingStatisticsFragment);

        click(R.id.btn_StatMonth);
        SimpleDateFormat label = new SimpleDateFormat("MMMM yyyy");
        assertEquals(label.format(month.getTime()), text(R.id.txt_Time));
        assertEquals("Heating this month", text(R.id.txt_HeatingSummaryTitle));

        // there is nothing after the current month; back to the last February, the hub's file of that month
        click(R.id.btn_TimeN);
        assertEquals(label.format(month.getTime()), text(R.id.txt_Time));
        Calendar february = (Calendar) month.clone();
        february.set(Calendar.DAY_OF_MONTH, 1);
        if (february.get(Calendar.MONTH) < Calendar.FEBRUARY) february.add(Calendar.YEAR, -1);
        february.set(Calendar.MONTH, Calendar.FEBRUARY);
        stepBackTo(label.format(february.getTime()));
        assertEquals(label.format(february.getTime()), text(R.id.txt_Time));
        int days = february.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals("Boiler heating: " + 12 * days + " h", text(R.id.txt_HeatingHours));
        assertEquals("Geofencing: 0, open windows: " + 3 * days, text(R.id.txt_SmartPerformance2));

        click(R.id.btn_StatYear);
        assertEquals("Heating in the last 12 months", text(R.id.txt_HeatingSummaryTitle));
        assertEquals(View.INVISIBLE, device.findViewById(R.id.btn_TimeP).getVisibility());
        assertEquals(View.INVISIBLE, device.findViewById(R.id.txt_HeatingDifference).getVisibility());
        assertEquals("Boiler heating: " + Math.round(14.4 * 31 + 12 * days) + " h", text(R.id.txt_HeatingHours));

        // the rooms' page shares the period
        click(R.id.btn_StatMonth);
        stepBackTo(label.format(february.getTime()));
        click(R.id.btn_GoToRoom);
        assertTrue(report.getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof StatisticsFragment);
        assertEquals("Living room", text(R.id.txt_RoomName));
        assertEquals(label.format(february.getTime()), text(R.id.txt_Time));
        click(R.id.btn_RoomN);
        assertEquals("Bedroom", text(R.id.txt_RoomName));
        // 90 % of each day not off, 19.0 °C on average, 10 away each day
        assertEquals("Heating hours this month: " + Math.round(days * 21.6f) + " h", text(R.id.txt_HeatingRequested));
        assertEquals("Average temperature: 19.0 °C", text(R.id.txt_StatAvgRoomTemp));
        assertEquals("Smart performance: " + 10 * days + " of 0", text(R.id.txt_StatSmartPerf));
        click(R.id.btn_RoomP);
        click(R.id.btn_RoomP);
        assertEquals("Kitchen", text(R.id.txt_RoomName));
    }

    @Test
    public void theRoomsPageOfASystemWithoutRoomsShowsNone() {
        for (int vid = 100; vid <= 103; vid++)
            host.hub.setValue(vid, "enable", "255");
        host.runUntil(() -> MyApp.getApiConfig().getCacheStore().getVisibleRooms().isEmpty(), 20000);
        Fragment report = openReport();
        click(R.id.btn_GoToRoom);
        assertTrue(report.getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof StatisticsFragment);
        assertEquals("", text(R.id.txt_RoomName));
    }

    @Test
    public void leavingTheReportBeforeItsDownloadEndsThrowsNothing() throws Exception {
        device.getMenuButton(R.id.menuEfficiencyReport).performClick();
        host.runUntil(() -> true, 0);
        device.onBackPressed();
        host.runUntil(() -> new StatisticsDatabase(device).getLastRefresh(SYSTEM) > 0, 20000);
        Thread.sleep(300);
        host.runUntil(() -> true, 0);
    }
}
