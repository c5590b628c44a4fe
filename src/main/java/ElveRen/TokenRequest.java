package ElveRen;

/**
 * The OAuth credentials of one OData request: the client and version from the request config
 * ("oauthclientid", "oauthclientsecret", "oauthversion"), the token from the settings.
 */
public class TokenRequest {
    private final RequestConfig config;
    /**
     * Empty until useSettings runs, so a client made before that gets empty credentials.
     */
    private String token = Utils.EMPTY_STRING;
    private String tokenSecret = Utils.EMPTY_STRING;

    private TokenRequest(RequestConfig config) {
        this.config = config;
    }

    public static TokenRequest create(RequestConfig config) {
        return new TokenRequest(config);
    }

    /** The token is "oauthaccesstoken", else "token"; an OAuth 1.0 token has "oauthaccesstokensecret". */
    public void useSettings(ClientSettings settings) {
        // "token" is used only when "oauthaccesstoken" is null or empty. Both missing gives empty.
        token = StringUtils.defaultIfEmpty(settings.getString("oauthaccesstoken"), StringUtils.nullToEmpty(settings.getString("token")));
        tokenSecret = StringUtils.nullToEmpty(settings.getString("oauthaccesstokensecret"));
    }

    /** A new OAuth client for these credentials, so each signature gets its own nonce and timestamp. */
    OAuthClient newClient() throws AuthException {
        // Made without settings; every value it uses is set below.
        OAuthClient client = new OAuthClient((ClientSettings) null);
        // The version is "2.0" unless the config names one.
        client.setVersion(StringUtils.defaultIfEmpty(config.get("oauthversion"), "2.0"));
        client.setClientId(StringUtils.nullToEmpty(config.get("oauthclientid")));
        client.setClientSecret(StringUtils.nullToEmpty(config.get("oauthclientsecret")));
        client.setToken(token);
        client.setTokenSecret(tokenSecret);
        return client;
    }
}
