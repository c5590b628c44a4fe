package ElveRen;

/** SKELETON (being written): metadata from a FeedURL feed. */
public class MetadataFetcher extends OutputWriter {
    private Metadata metadata;

    public MetadataFetcher(ClientSettings settings) {
        super(settings);
    }

    public void setUrl(String url) {
        super.setUrl(url);
    }

    public void finish() throws AuthException {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void parse(String body, String contentType) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }
}
