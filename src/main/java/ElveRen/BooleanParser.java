package ElveRen;

/**
 * Reads a setting as a boolean: true, yes, on and 1 are true.
 */
public class BooleanParser {
    public static boolean parse(String value) {
        // false is the result for a value that reads as no boolean.
        return StringUtils.parseBoolean(value, false);
    }
}
