package ElveRen;

/**
 * Header names and values (comma lists) that the embedding program hands to batch parsing; none
 * by default.
 */
public class RequestHeaders {
    /**
     * Null until the embedding program sets it.
     */
    public static String HEADER_NAMES;
    public static String HEADER_VALUES;
}
