package ElveRen;

/** SKELETON (being written): $metadata into a Metadata model. */
public class MetadataBuilder extends OutputWriter {
    private Metadata metadata;

    public MetadataBuilder(ClientSettings settings) {
        super(settings);
    }

    public void setVersion(String version) {
    }

    public void setStrict(boolean strict) {
    }

    public void setMetadataFile(String path) throws AuthException {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void clearMetadata() {
        metadata = null;
    }

    public void reset() {
    }

    public void close() {
    }

    public void parse(String body, String contentType) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }
}
