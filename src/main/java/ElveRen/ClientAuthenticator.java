package ElveRen;

/**
 * Answers for the client when a request carries no Authorization of its own: the "user" and
 * "password" of the connection's config are sent as Basic credentials.
 */
public class ClientAuthenticator {
    public void authenticate(HttpRequest request) {
        // An Authorization header already on the request, such as an OAuth one, is kept.
        if (request instanceof HttpConnection && !request.getHeaders().containsKey("Authorization")) {
            RequestConfig config = ((HttpConnection) request).getConfig();
            if (config.valueLength("user") > 0) {
                // A missing password is sent as empty, so "user:" is encoded.
                request.setAuthorization("Basic " + StringUtils.base64EncodeString(config.get("user") + ":" + StringUtils.nullToEmpty(config.get("password"))));
            }
        }
    }
}
