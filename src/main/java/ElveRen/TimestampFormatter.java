/*
 * Gives the current time as milliseconds or whole seconds since the Unix epoch, through one shared
 * instance.
 */
package ElveRen;

/**
 * The current time as Unix timestamps.
 */
public class TimestampFormatter {
    private static final TimestampFormatter INSTANCE = new TimestampFormatter();

    public static TimestampFormatter getInstance() {
        return INSTANCE;
    }

    public long unixMillis() {
        return System.currentTimeMillis();
    }

    public long unixSeconds() {
        // Integer division by 1000 truncates, so a time of 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }
}
