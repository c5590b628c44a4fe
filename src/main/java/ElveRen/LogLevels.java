/*
 * Shared categories that tag the source of each log line.
 */
package ElveRen;

/**
 * The log categories.
 */
public class LogLevels {
    public static final LogCategory ODATA = new LogCategory("OData");
    public static final LogCategory HTTP = new LogCategory("HTTP");
}
