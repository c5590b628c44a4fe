package ElveRen;

/**
 * The part of the client a log line comes from.
 */
public class LogCategory {
    private final String name;

    public LogCategory(String name) {
        this.name = name;
    }

    /**
     * This name fills the category column of a log line.
     */
    public String toString() {
        return name;
    }
}
