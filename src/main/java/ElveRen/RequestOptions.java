package ElveRen;

/** SKELETON (being written): turns OData feeds and entries into output rows. */
public class RequestOptions extends OutputWriter {
    public boolean byId;
    public boolean singleton;
    public String collectionFormat = Utils.EMPTY_STRING;
    public String pushOnNavigation = Utils.EMPTY_STRING;
    private String body;

    public RequestOptions(ClientSettings settings) {
        super(settings);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void execute() throws AuthException {
        parse(body, null);
    }

    public void parse(String body, String contentType) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }
}
