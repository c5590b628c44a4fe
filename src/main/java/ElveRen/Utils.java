package ElveRen;

/**
 * Constants shared by the client classes.
 */
public class Utils {
    /**
     * Returned where a method yields no text, in place of null.
     */
    public static final String EMPTY_STRING = "";
}
