package app.notification;

/**
 * Notification ids made from a time in milliseconds, so notifications posted at different times
 * do not replace each other.
 */
public class NotificationIdGenerator {

    private final int id;

    private NotificationIdGenerator(int id) {
        this.id = id;
    }

    public static NotificationIdGenerator of(long timeMillis) {
        // Keeps the low 31 bits, so the id is never negative; ids repeat every 2^31 ms, about 24.9
        // days.
        return new NotificationIdGenerator((int) (timeMillis & 0x7fffffff));
    }

    public int getId() {
        return id;
    }
}
