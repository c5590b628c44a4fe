package ElveRen;

/**
 * A name and value of an OAuth exchange: a request parameter the client sends, or one read from a
 * response.
 */
public class OAuthParameter {
    private final String name;
    private String value;
    /**
     * True for a parameter the client sends, false for one read from a response. The two-argument
     * constructor makes a request parameter.
     */
    private final boolean requestParam;

    public OAuthParameter(String name, String value) {
        this(name, value, true);
    }

    public OAuthParameter(String name, String value, boolean requestParam) {
        this.name = name;
        this.value = value;
        this.requestParam = requestParam;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequestParam() {
        return requestParam;
    }
}
