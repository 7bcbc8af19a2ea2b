package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The hub's month files as StatMonth reads them and StatisticsDatabase stores and groups them. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsDatabaseTest {
    private static final int DEV = 7;
    private StatisticsDatabase db;

    @Before
    public void open() {
        db = new StatisticsDatabase(AppHost.app());
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * A month file: the boiler on for day% of day `day` (255, no data, past `days`), room 0 not off
     * half the day at 20.5 °C, room 1 at 19 °C; the header month counts from 0.
     */
    static byte[] month(int year, int month0, int version, int days) {
        // Each day holds 30 rooms of 7 bytes, then three shorts and the boiler byte (7 bytes),
        // plus 9 bytes from version 3: 217 bytes, or 226.
        int dayBytes = 30 * 7 + 7 + (version > 2 ? 9 : 0);
        // The 16-byte header plus 31 days gives 6743 bytes for version 2 and 7022 for version 3.
        ByteBuffer b = ByteBuffer.allocate(16 + 31 * dayBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The year is stored minus 1900. The rest of the header stays zero up to byte 16.
        b.putShort((short) (year - 1900)).putShort((short) month0).putShort((short) version).position(16);
        for (int d = 1; d <= 31; d++) {
            for (int r = 0; r < 30; r++) {
                boolean data = d <= days && r < 2;
                // Room r gets heat 30, not-off 50, head-open 25, window count r, temperature 2050
                // - 150·r (20.5 and 19.0 °C) and away 1. Rooms from 2 on and days past `days` are
                // no-data.
                b.put((byte) (data ? 30 : 255)).put((byte) (data ? 50 : 255)).put((byte) (data ? 25 : 255)).put((byte) (data ? r : 255))
                        .putShort((short) (data ? 2050 - r * 150 : 0x8888)).put((byte) (data ? 1 : 255));
            }
            // The three temperature shorts are written for every day, so day 31 still reads max
            // 9.0 °C. The boiler byte is the day number, d% of the day.
            b.putShort((short) -100).putShort((short) 500).putShort((short) 900).put((byte) (d <= days ? d : 255));
            if (version > 2)
                b.put((byte) (d <= days ? 2 : 255)).put(new byte[8]);
        }
        return b.array();
    }

    private static Calendar utc(int year, int month0, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month0, day);
        return c;
    }

    private double boilerHours(Calendar from, Calendar to, int grouping, List<Double> each) {
        double sum = 0;
        for (Object o : db.getDaySeries(DEV, from, to, grouping)) {
            each.add(((StatisticsDatabase.DayData) o).getSumTimeBoilerHours());
            sum += ((StatisticsDatabase.DayData) o).getSumTimeBoilerHours();
        }
        return sum;
    }

    @Test
    public void parseKeepsDaysAlignedAndRejectsSizesThatDoNotFitTheVersion() {
        StatMonth v3 = StatMonth.parse(month(2024, 1, 3, 29));
        assertEquals(2024, v3.getYear());
        assertEquals(1, v3.getMonth());
        assertEquals(29, v3.getDay(29).getTimeBoiler());
        assertEquals(2, v3.getDay(29).getGeofenceTrigger());
        assertEquals(19.0f, v3.getDay(29).getRoom(1).getTempRoomAvg(), 1e-3);
        // Day 30 lies past the 29 days with data, so its 255s read as 0.
        assertEquals(0, v3.getDay(30).getTimeBoiler());
        assertEquals(0, v3.getDay(30).getGeofenceTrigger());
        assertEquals(9.0f, StatMonth.parse(month(2024, 1, 2, 29)).getDay(31).getMaxTemp(), 1e-3);
        // The bad inputs are shorter than the header, a version-2 header with the version-3 size
        // 7022, and version 4.
        for (byte[] bad : new byte[][] {new byte[15], java.util.Arrays.copyOf(month(2024, 1, 2, 29), 7022), month(2024, 1, 4, 29)}) {
            try {
                StatMonth.parse(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void savedDaysGroupByDayAndMonthAndAShortMonthLeavesTheNextAlone() {
        db.saveMonth(DEV, StatMonth.parse(month(2023, 2, 2, 31)));
        // February 2023 has 28 days; the file's days 29 to 31 hold no data
        db.saveMonth(DEV, StatMonth.parse(month(2023, 1, 2, 28)));

        List<Double> days = new java.util.ArrayList<>();
        // The boiler byte d is d% of 24 h, so 0.24·d hours. 1 to 4 March yields three days, so the
        // end date is excluded.
        assertEquals((1 + 2 + 3) * 0.24, boilerHours(utc(2023, 2, 1), utc(2023, 2, 4), Calendar.DAY_OF_YEAR, days), 1e-6);
        assertEquals(List.of(0.24, 0.48, 0.72), days);
        days.clear();
        // 30 and 31 March: (30 + 31)·0.24 = 14.64 h.
        assertEquals((30 + 31) * 0.24, boilerHours(utc(2023, 2, 30), utc(2023, 3, 1), Calendar.DAY_OF_YEAR, days), 1e-6);
        days.clear();
        boilerHours(utc(2023, 0, 1), utc(2024, 0, 1), Calendar.MONTH, days);
        // Monthly grouping yields only the two months with rows. February is 28·29/2·0.24 = 97.44
        // h and March 31·32/2·0.24 = 119.04 h.
        assertEquals(2, days.size());
        assertEquals(28 * 29 / 2 * 0.24, days.get(0), 1e-6);
        assertEquals(31 * 32 / 2 * 0.24, days.get(1), 1e-6);
        // other systems' rows stay apart
        assertTrue(db.getDaySeries(DEV + 1, utc(2023, 0, 1), utc(2024, 0, 1), Calendar.MONTH).isEmpty());

        // one entry per step, also where nothing was recorded
        StatisticsDatabase.RoomSeries week = db.getRoomSeries(DEV, new Integer[] {0, 1}, utc(2023, 1, 27), utc(2023, 2, 6), Calendar.DAY_OF_YEAR);
        // 27 Feb to 6 Mar 2023, end excluded, is 7 days. Entry 3 is 2 March: not-off 50% gives 12
        // h, and rooms 0 and 1 average (20.5 + 19)/2 = 19.75 °C.
        assertEquals(7, week.getEntries().size());
        assertEquals(12.0, week.getEntries().get(3).getAvgTimeNotOffHours(), 1e-6);
        assertEquals(19.75f, week.getEntries().get(3).avgTempRoomAvg, 1e-4);
        // 7 days × 2 rooms × 12 h = 168 h.
        assertEquals(7 * 2 * 12.0f, week.getTotalTimeNotOffHours(), 1e-3);
        assertEquals(50f, week.getHeadOpenRatio(), 1e-3);
        // Room 0 counts 0 open windows a day and room 1 counts 1, over 7 days.
        assertEquals(7, week.getTotalCntOpenWindow());
        // A room with no rows still gets one entry per day, with a NaN average.
        StatisticsDatabase.RoomSeries empty = db.getRoomSeries(DEV, new Integer[] {5}, utc(2023, 1, 27), utc(2023, 2, 6), Calendar.DAY_OF_YEAR);
        assertEquals(7, empty.getEntries().size());
        assertTrue(Float.isNaN(empty.getAvgTempRoomAvg()));
        StatisticsDatabase.RoomSeries year = db.getRoomSeries(DEV, new Integer[] {1}, utc(2023, 0, 1), utc(2024, 0, 1), Calendar.MONTH);
        // Monthly room entries cover all twelve months. January has no data and averages NaN.
        assertEquals(12, year.getEntries().size());
        assertEquals(19.0f, year.getEntries().get(1).avgTempRoomAvg, 1e-4);
        assertTrue(Float.isNaN(year.getEntries().get(0).avgTempRoomAvg));
    }
}
