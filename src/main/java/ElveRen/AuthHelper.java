package ElveRen;

/**
 * Joins the OAuth client to OData requests and raises the OAuth server's errors.
 */
public class AuthHelper {

    /** OAuth 1.0 when the request carries a token secret, else OAuth 2.0, unless "oauthversion" is set. */
    public static void configure(RequestConfig config) {
        // An oauthversion already set is kept. Otherwise a token secret picks the signed 1.0
        // scheme, and its absence picks 2.0.
        if (config.valueLength("oauthversion") <= 0) {
            config.set("oauthversion", config.valueLength("oauthaccesstokensecret") > 0 ? "1.0" : "2.0");
        }
    }

    /** The Authorization value of a request: an OAuth 1.0 signed header or "Bearer token". */
    public static String getAuthHeader(TokenRequest tokenRequest, String method, String url) throws AuthException {
        return tokenRequest.newClient().buildRequestAuthorization(method, url);
    }

    /** Throws the OAuth error with what the server said: its error fields, or else the failure's own message. */
    public static void raiseError(AuthException ex, HttpExchange exchange, String error, String desc, String uri) throws AuthException {
        String message = StringUtils.getMessage(ex);
        // The server's fields replace the exception's message only when error or description is
        // present. A uri on its own changes nothing.
        if (!StringUtils.isEmpty(error) || !StringUtils.isEmpty(desc)) {
            message = "OAuth error " + error + (StringUtils.isEmpty(desc) ? Utils.EMPTY_STRING : ": " + desc) + (StringUtils.isEmpty(uri) ? Utils.EMPTY_STRING : " (" + uri + ")");
        }
        // The exchange's HTTP status becomes the error code.
        throw ErrorFactory.wrap(OAuthErrors.builder(message).setCode(exchange.getStatusCode()).build(), ex);
    }
}
