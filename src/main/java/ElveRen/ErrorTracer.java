package ElveRen;

/**
 * Reports an error that is caught and not passed on.
 */
public class ErrorTracer {
    public static void trace(Throwable e) {
        // Only the message goes to stderr, and the stack trace is dropped.
        System.err.println("Ignored: " + StringUtils.getMessage(e));
    }
}
