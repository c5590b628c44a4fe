package ElveRen;

import java.util.HashSet;

/** SKELETON (being written): the service document, one row per entity set. */
public class FeedRequest extends OutputWriter {
    public String url;

    public FeedRequest(ClientSettings settings) {
        super(settings);
    }

    public void setFetchAll(boolean value) {
    }

    public void setFollowNext(boolean value) {
    }

    public void setTableFilter(HashSet filter) {
    }

    public void process() throws AuthException {
    }

    public void parse(String body, String contentType) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }
}
