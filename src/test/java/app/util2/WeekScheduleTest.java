package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The blocks (ranges) the schedule screens list for a week of half-hour levels. */
@RunWith(RobolectricTestRunner.class)
public class WeekScheduleTest {

    /**
     * Sets slots [from, to) of the day to level. A day has 48 half-hour slots, and slot i starts
     * at i × 30 minutes.
     */
    private static app.device.WeekSchedule levels(int day, int from, int to, int level, app.device.WeekSchedule bits) {
        for (int i = from; i < to; i++)
            bits.setSlot(day, i, level);
        return bits;
    }

    private static List<String> blocks(WeekSchedule week, int day) {
        List<String> list = new ArrayList<>();
        // endIndex is exclusive, like the range given to levels.
        for (WeekSchedule.TimeRange r : week.getDays()[day].ranges)
            list.add(r.label + " " + r.value + " [" + r.startIndex + "," + r.endIndex + ")");
        return list;
    }

    @Test
    public void rangesGroupEqualSlotsSkipOffAndEndAtMidnight() {
        app.device.WeekSchedule bits = new app.device.WeekSchedule();
        // Slots 12 to 16 are 06:00 to 08:00.
        levels(0, 12, 16, 2, bits);
        levels(0, 16, 45, 3, bits);
        // Slots 45 and 46 stay off, so no block is listed for 22:30 to 23:30. Slot 47 ends the day
        // at 24:00, not 00:00.
        levels(0, 47, 48, 1, bits);
        levels(1, 0, 48, 1, bits);
        levels(2, 0, 46, 2, bits);
        levels(2, 46, 48, 3, bits);
        WeekSchedule week = new WeekSchedule();
        week.setState(bits, false);

        assertEquals("Mon", week.getDays()[0].dayName);
        assertEquals(List.of("06:00 - 08:00 2 [12,16)", "08:00 - 22:30 3 [16,45)", "23:30 - 24:00 1 [47,48)"), blocks(week, 0));
        assertEquals(List.of("00:00 - 24:00 1 [0,48)"), blocks(week, 1));
        assertEquals(List.of("00:00 - 23:00 2 [0,46)", "23:00 - 24:00 3 [46,48)"), blocks(week, 2));
        // A day with every slot off lists no blocks.
        assertEquals(List.of(), blocks(week, 3));
        assertEquals("Sun", week.getDays()[6].dayName);
        // setState with false leaves the week not loaded. An edit such as applyDaySelection sets
        // it.
        assertFalse(week.isLoaded());
    }

    @Test
    public void clearingAndCopyingDaysChangeTheWeekThatIsSaved() {
        WeekSchedule week = new WeekSchedule();
        week.setState(levels(1, 10, 20, 3, new app.device.WeekSchedule()), false);
        boolean[] targets = new boolean[7];
        targets[4] = targets[6] = true;
        // Copies day 1 onto days 4 and 6 only, so day 5 stays empty.
        week.applyDaySelection(1, targets);
        assertTrue(week.isLoaded());
        assertEquals(List.of("05:00 - 10:00 3 [10,20)"), blocks(week, 4));
        assertEquals(blocks(week, 1), blocks(week, 6));
        assertEquals(List.of(), blocks(week, 5));

        week.clearDay(1);
        app.device.WeekSchedule saved = new app.device.WeekSchedule();
        // Round trip through encode and decode, the form the week is saved in.
        saved.decode(week.copy().encode());
        // All zeros means every slot is off.
        int[] off = new int[48];
        assertArrayEquals(off, saved.getDayRow(1));
        assertArrayEquals(levels(4, 10, 20, 3, new app.device.WeekSchedule()).getDayRow(4), saved.getDayRow(4));
        assertTrue(Arrays.equals(saved.getDayRow(4), saved.getDayRow(6)));
    }
}
