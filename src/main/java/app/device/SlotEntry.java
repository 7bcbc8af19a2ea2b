package app.device;

/**
 * One half-hour slot of a week schedule: the day (0 = Monday), the half hour of that day (0 to 47)
 * and the schedule level set for it (0 to 3).
 */
public class SlotEntry {
    /**
     * Start times of the 48 half hours of a day plus the day's end, "00:00" to "24:00", so a range
     * ending at slot 48 has a label too.
     */
    public static final String[] timeLabels = new String[49];

    static {
        for (int i = 0; i < timeLabels.length; i++) {
            // Slot i starts at i / 2 hours and (i % 2) * 30 minutes: 3 gives "01:30", 48 gives
            // "24:00". Locale.ROOT keeps the digits ASCII.
            timeLabels[i] = String.format(java.util.Locale.ROOT, "%02d:%02d", i / 2, (i % 2) * 30);
        }
    }

    public int day;
    public int halfHour;
    public int value;
}
