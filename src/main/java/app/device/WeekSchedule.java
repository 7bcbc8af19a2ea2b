/*
 * Holds a weekly schedule as 7 days of 48 half-hour slots, each with a value from 0 to 3, and
 * converts it to and from an 84-byte hex register value. getNextChange starts from the current
 * local time and finds the next slot whose value differs, scanning a whole week with wrap-around.
 */
package app.device;

import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.api.Register;

import java.util.Calendar;
import java.util.TimeZone;

public class WeekSchedule {
    /**
     * Indexed as [day][half-hour]; day 0 is Monday, matching currentSlotIndex.
     */
    private int[][] slots = new int[7][48];

    public WeekSchedule() {
    }

    /**
     * Gives a flat index over the week: the day times 48, plus two per hour, plus one from minute
     * 30 on. Example: Wednesday 14:45 gives 96 + 28 + 1 = 125. Monday falls to the default offset
     * 0.
     */
    private int currentSlotIndex(TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        int dayOffset = 0;
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.TUESDAY: dayOffset = 48; break;
            case Calendar.WEDNESDAY: dayOffset = 96; break;
            case Calendar.THURSDAY: dayOffset = 144; break;
            case Calendar.FRIDAY: dayOffset = 192; break;
            case Calendar.SATURDAY: dayOffset = 240; break;
            case Calendar.SUNDAY: dayOffset = 288; break;
        }
        return dayOffset + 2 * c.get(Calendar.HOUR_OF_DAY) + (c.get(Calendar.MINUTE) >= 30 ? 1 : 0);
    }

    public void copyRow(int fromDay, int toDay){
        for (int i=0;i<slots[fromDay].length;i++){
            slots[toDay][i] = slots[fromDay][i];
        }
    }

    public void loadFromDevice(Register r) {
        decode(r.getRawValue());
    }

    /**
     * Needs exactly 84 bytes, 12 per day; any other length logs a warning and leaves the slots
     * unchanged.
     */
    public void decode(String hex) {
        byte[] data = StringUtils.decodeHex(hex);

        if (data.length != 84) {
            Logger.warn("", "Brak danych [" + data.length + "] w rejestrze.");
            return;
        }

        // each byte packs four 2-bit half-hour slots
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 48; j++) {
                byte b = data[i * 12 + j / 4];
                // Slot j sits in byte j/4 of its day at bit offset 2*(j%4); for example, slot 5 is
                // bits 2 and 3 of the day's second byte.
                int v = (b >> (2 * (j % 4))) & 0x03;
                setSlot(i, j, v);
            }
        }
    }

    /**
     * The second argument is a half-hour index from 0 to 47.
     */
    public SlotEntry getSlot(int day, int hour) {
        SlotEntry se = new SlotEntry();
        se.day = day;
        se.halfHour = hour;
        se.value = slots[day][hour];
        return se;
    }

    /**
     * Returns the internal row, so writing into it changes the schedule.
     */
    public int[] getDayRow(int day) {
        return slots[day];
    }

    public SlotEntry getNextChange() {
        return findNextChange(currentSlotIndex(TimeZone.getDefault()));
    }

    /**
     * index must be non-negative. Returns the first later slot, up to 335 steps ahead, whose value
     * differs from the slot at index, or null if every slot holds the same value.
     */
    public SlotEntry findNextChange(int index) {
        SlotEntry me = getSlotAt(index);
        for (int i=1;i<48*7;i++) {
            SlotEntry n = getSlotAt(index + i);
            if (me.value != n.value)
                return n;
        }
        return null;
    }

    /**
     * Wraps: index 336 becomes 0, which is day 0, half-hour 0.
     */
    public SlotEntry getSlotAt(int index) {
        index = index % (48 * 7);
        SlotEntry se = new SlotEntry();
        se.day = index / 48;
        se.halfHour = index % 48;
        se.value = slots[se.day][se.halfHour];
        return se;
    }

    public void setSlot(int day, int hour, int value) {
        slots[day][hour] = value;
    }

    /**
     * Starts from zero bytes and ORs each value into its two bits, so only values 0 to 3 survive a
     * round trip through decode.
     */
    public String encode() {
        byte[] data = new byte[84];
        for (int i=0; i<7; i++) {
            for (int j=0; j<48; j++) {
                int addr = i * 12 + j/4;
                int pos = 2*(j%4);
                int v = getSlot(i, j).value;
                data[addr] = (byte)(data[addr] | (v << pos));
            }
        }
        return StringUtils.encodeHex(data);
    }
}
