package ElveRen;

import java.util.Hashtable;

/** SKELETON (being written): entry bodies and batch helpers. */
public class ODataUtil {
    public static String createEntry(String url, String link, String id, String schemaNamespace, String entityName, Hashtable<String, EntityProperty> properties, double version, BodyFormat format, String mode) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }

    public static String createEntry(String url, String link, String id, String schemaNamespace, String entityName, Hashtable<String, EntityProperty> properties, double version, BodyFormat format, boolean excludeType, String mode) throws AuthException {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] parseEntityIds(String entityId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isMultipartFallback(AuthException e) {
        throw new UnsupportedOperationException("TODO");
    }
}
