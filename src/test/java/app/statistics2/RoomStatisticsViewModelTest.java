package app.statistics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import statistics.StatisticsUpdater;

/** The period the statistics screens show: week, month or the last twelve months, and stepping back. */
@RunWith(RobolectricTestRunner.class)
public class RoomStatisticsViewModelTest {
    private static final long DAY = 24 * 3600 * 1000L;

    private static Calendar firstOfMonth(int monthsBack) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, -monthsBack);
        return c;
    }

    @Test
    public void periodsStepBackToTheirLimitAndModesStartAgainAtTheCurrentOne() {
        RoomStatisticsViewModel vm = new RoomStatisticsViewModel(new StatisticsUpdater(AppHost.app(), 1));
        // a week of days from a Monday at midnight
        Calendar start = vm.getTimeRangeStart();
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.getTimeInMillis() % DAY);
        assertEquals(7 * DAY, vm.getTimeRangeStop().getTimeInMillis() - start.getTimeInMillis());
        assertEquals(7 * DAY, start.getTimeInMillis() - vm.getTimeRangePrev().getTimeInMillis());
        assertEquals(Calendar.DAY_OF_YEAR, vm.getGrouping());
        assertEquals("E", vm.getDateFormatPattern());
        assertFalse(vm.stepToNext());
        for (int i = 0; i < 52; i++)
            assertTrue(vm.stepToPrevious());
        assertFalse(vm.stepToPrevious());
        assertEquals(start.getTimeInMillis() - 52 * 7 * DAY, vm.getTimeRangeStart().getTimeInMillis(), 3600_000);

        vm.setMode(1);
        assertEquals(firstOfMonth(0).getTimeInMillis(), vm.getTimeRangeStart().getTimeInMillis());
        assertEquals(firstOfMonth(-1).getTimeInMillis(), vm.getTimeRangeStop().getTimeInMillis());
        assertEquals(firstOfMonth(1).getTimeInMillis(), vm.getTimeRangePrev().getTimeInMillis());
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(firstOfMonth(0).getTime()), vm.getTimeRangeLabel());
        assertTrue(vm.stepToPrevious());
        assertEquals(firstOfMonth(1).getTimeInMillis(), vm.getTimeRangeStart().getTimeInMillis());
        assertTrue(vm.stepToNext());
        assertFalse(vm.stepToNext());
        for (int i = 0; i < 12; i++)
            assertTrue(vm.stepToPrevious());
        assertFalse(vm.stepToPrevious());
        assertEquals(firstOfMonth(12).getTimeInMillis(), vm.getTimeRangeStart().getTimeInMillis());

        // twelve months grouped by month, with no stepping
        vm.setMode(2);
        assertFalse(vm.isNotYearly());
        assertEquals(Calendar.MONTH, vm.getGrouping());
        assertEquals(firstOfMonth(11).getTimeInMillis(), vm.getTimeRangeStart().getTimeInMillis());
        assertEquals(firstOfMonth(-1).getTimeInMillis(), vm.getTimeRangeStop().getTimeInMillis());
        assertFalse(vm.stepToPrevious());
        vm.setMode(1);
        assertEquals(firstOfMonth(0).getTimeInMillis(), vm.getTimeRangeStart().getTimeInMillis());
    }
}
