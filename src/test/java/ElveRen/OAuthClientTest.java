/*
 * Drives OAuthClient end to end against an ODataStub that is started once on a free port for the
 * class and stopped after it. The OAuth 1.0 tests walk the request token, authorize and access
 * token exchange, then check each of four signature methods by recomputing the signature from the
 * header's own parameters, and they check how the base string is normalised. The OAuth 2.0 tests
 * cover the authorization URL forms, a code flow with PKCE, refresh, client credentials, JWT and
 * SAML assertions, password, a hashed secret, polling and server error messages. Helpers build a
 * client from either client settings or an HTTP connection, read one redirect by hand, and pull
 * parameters out of URLs and responses.
 */
package ElveRen;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ODataStub;

/**
 * OAuthClient as a caller uses it, against the stub's authorization-server stand-in (client,
 * secret and user from stubs/seed.txt).
 */
public class OAuthClientTest {
    private static final String ID = "stub-client", SECRET = "stub-secret-42";
    private static ODataStub stub;
    private static String root, token;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports for building the
        // URLs.
        stub = ODataStub.start(0, false);
        root = "http://127.0.0.1:" + stub.port();
        token = root + "/oauth/token";
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Both branches point the client at the stub's /odata/ URL: fromConnection wraps an
     * HttpConnection over a RequestConfig, otherwise the client is built on ClientSettings, so
     * both constructors are covered. Callers may override version, id and secret afterwards.
     */
    private static OAuthClient client(String version, boolean fromConnection) throws AuthException {
        OAuthClient c;
        if (fromConnection) {
            RequestConfig config = new RequestConfig();
            config.set("url", root + "/odata/");
            c = new OAuthClient(new HttpConnection(config, null, null));
        } else {
            ClientSettings s = new ClientSettings();
            s.set("url", root + "/odata/");
            c = new OAuthClient(s);
        }
        c.setVersion(version);
        c.setClientId(ID);
        c.setClientSecret(SECRET);
        return c;
    }

    /** GETs the URL without following redirects: the Location, or else the body. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be read; it carries the code,
        // token or verifier that the authorization step hands back.
        h.setInstanceFollowRedirects(false);
        String location = h.getHeaderField("Location");
        // Without a Location the whole body is returned, and the hashed-secret case uses that body
        // as its code.
        return location != null ? location : new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String after(String text, String name) {
        // The value runs up to &, #, or whitespace, so it can be cut from a query string, a
        // fragment or a body; the test fails when the name is absent.
        Matcher m = Pattern.compile(name + "=([^&#\\s]+)").matcher(text);
        assertTrue(text, m.find());
        return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
    }

    /**
     * Gives the first parameter of that name from the client's last token response, or null when
     * there is none.
     */
    private static String responseParam(OAuthClient c, String name) {
        for (int i = 0; i < c.getParameterCount(); i++) {
            if (c.getParameterName(i).equals(name)) return c.getParameterValue(i);
        }
        return null;
    }

    /**
     * Calls getAccessToken with the given verifier, refresh token and flags and returns the
     * AuthException message; if the server accepts, fail ends the test.
     */
    private static String failure(OAuthClient c, String verifier, String refresh, boolean hash, boolean basic, boolean creds) {
        try {
            c.getAccessToken(token, verifier, refresh, hash, basic, creds, null, null, new Hashtable());
        } catch (AuthException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void oauth1RequestTokenAuthorizeAndAccessToken() throws Exception {
        OAuthClient c = client("1.0", false);
        // The request token is kept so the test can show that the access token exchange replaces
        // it.
        c.requestRequestToken(root + "/oauth1/request_token");
        String requestToken = c.getToken();
        // The authorization endpoint answers with a redirect carrying oauth_verifier, which
        // after() extracts.
        String verifier = after(fetch(c.getAuthorizationUrl(null, root + "/oauth1/authorize", new Hashtable())), "oauth_verifier");
        // The stand-in checks the HMAC-SHA1 signature of both token requests.
        c.getAccessToken(root + "/oauth1/access_token", verifier, null, false, false, false, null, null, null);
        // After the exchange the client holds a new token and a non-empty secret, and signed
        // request headers carry that token.
        assertNotEquals(requestToken, c.getToken());
        assertTrue(c.getTokenSecret().length() > 0);
        assertTrue(c.buildRequestAuthorization("GET", root + "/odata/Accounts").contains("oauth_token=\"" + c.getToken() + "\""));
    }

    @Test
    public void oauth1SignaturesAndBaseString() throws Exception {
        // createTempFile reserves a unique name; deleting the file lets keytool create a fresh
        // PKCS12 store at that path.
        File ks = File.createTempFile("oauth", ".p12");
        ks.delete();
        // keytool from the running JDK makes an RSA key pair under alias k; a non-zero exit fails
        // the test.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=test", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit").redirectErrorStream(true).start();
        // Output is drained before waitFor so a full pipe cannot stall the child process.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // A token secret longer than the 64-byte HMAC block is hashed into the key.
        // The consumer secret is encoded into the key as the token secret is.
        String tokenSecret = "s+/" + "x".repeat(70), secret = "a&b c+d", key = "a%26b%20c%2Bd&" + StringUtils.percentEncode(tokenSecret);
        String url = root + "/odata/Accounts?$top=2&name=a%20b";
        // The checks below show the numbering: 0 is HMAC-SHA1, 1 is RSA with SHA-1, 2 sends the
        // key itself, and 3 is HMAC-SHA256.
        for (int method = 0; method < 4; method++) {
            OAuthClient c = client("1.0", false);
            c.setSignatureMethod(method);
            c.setKeyStorePath(ks.getPath());
            c.setKeyStorePassword("changeit");
            // A completed request first: the next one must not reuse its signature.
            c.requestRequestToken(root + "/oauth1/request_token");
            c.setClientSecret(secret);
            c.setToken("tok");
            c.setTokenSecret(tokenSecret);
            String header = c.buildRequestAuthorization("GET", url);
            assertTrue(header, header.startsWith("OAuth ") && header.contains("oauth_signature_method=\"" + c.getSignatureMethod() + "\""));
            OAuthClient unsigned = client("1.0", false);
            String signature = null;
            // Every name="value" pair of the header is decoded; all except oauth_signature go onto
            // a fresh client, so its base string is built from exactly what was sent.
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                String value = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
                if (m.group(1).equals("oauth_signature")) signature = value;
                else unsigned.setParameter(m.group(1), value);
            }
            byte[] base = unsigned.getSignatureBaseString("GET", url).getBytes(StandardCharsets.UTF_8);
            if (method == 0 || method == 3) {
                Mac mac = Mac.getInstance(method == 0 ? "HmacSHA1" : "HmacSHA256");
                // The expected value is the Base64 MAC of the base string under key, as UTF-8
                // bytes.
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
                assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base)), signature);
            } else if (method == 2) {
                assertEquals(key, signature);
            } else {
                Signature rsa = Signature.getInstance("SHA1withRSA");
                // The RSA signature is checked by verifying it with the public key of the
                // certificate stored under alias k.
                rsa.initVerify(KeyStore.getInstance(ks, "changeit".toCharArray()).getCertificate("k").getPublicKey());
                rsa.update(base);
                assertTrue(rsa.verify(Base64.getDecoder().decode(signature)));
            }
        }
        // The key store is deleted after the loop has covered all four methods.
        ks.delete();
        // RFC 5849, 3.4.1.1: query and form parameters are signed, realm is not, the default port is dropped.
        OAuthClient rfc = client("1.0", false);
        String[] params = {"realm", "Example", "oauth_consumer_key", "9dagj38o78pch4q4", "oauth_token", "kkg2d1bg8f75shh5",
                "oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "137131201", "oauth_nonce", "7d8f3e4a"};
        // The parameters are set by hand so the timestamp and nonce are fixed, and the form body's
        // pairs join the query's because the content type marks the body as form encoded.
        for (int i = 0; i < params.length; i += 2) rfc.setParameter(params[i], params[i + 1]);
        rfc.setRequestBody("c2&a3=2+q");
        rfc.setContentType("application/x-www-form-urlencoded");
        // The method is upper-cased, the host lower-cased and port 80 dropped; pairs are sorted
        // and their values encoded twice, so r%20b becomes r%2520b and the body's 2+q becomes
        // 2%2520q.
        assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D%26c%2540%3D%26c2%3D"
                + "%26oauth_consumer_key%3D9dagj38o78pch4q4%26oauth_nonce%3D7d8f3e4a%26oauth_signature_method%3DHMAC-SHA1"
                + "%26oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5",
                rfc.getSignatureBaseString("post", "http://EXAMPLE.com:80/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b"));
    }

    @Test
    public void oauth1MissingClientIdSecretOrUrl() throws Exception {
        // Each row holds a client id, a secret, a request token URL, and the message expected when
        // that row's one empty value is missing.
        String[][] cases = {{"", SECRET, "x", "No client Id specified in ClientId property."},
                {ID, "", "x", "No client secret specified in ClientSecret property."}, {ID, SECRET, "", "No request token URL specified."}};
        for (String[] k : cases) {
            OAuthClient c = client("1.0", false);
            c.setClientId(k[0]);
            c.setClientSecret(k[1]);
            try {
                c.requestRequestToken(k[2]);
                fail(k[3]);
            } catch (AuthException e) {
                assertEquals(k[3], e.getMessage());
            }
        }
        try {
            // A fresh OAuth 1.0 client has no token yet, so building the authorization URL is
            // refused.
            client("1.0", false).getAuthorizationUrl(null, root + "/oauth1/authorize", new Hashtable());
            fail();
        } catch (AuthException e) {
            assertEquals("No token specified in Token property.", e.getMessage());
        }
    }

    @Test
    public void oauth2CodeWithPkceThenRefreshAndBearerHeader() throws Exception {
        OAuthClient c = client("2.0", true);
        String verifier = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
        // The challenge is the unpadded base64url SHA-256 of the verifier, the S256 method that
        // the URL then names.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        c.setSendRedirectUri(true);
        c.setCallbackUrl("http://127.0.0.1:9/cb");
        c.setCodeChallenge(challenge);
        c.setCodeVerifier(verifier);
        String url = c.getAuthorizationUrl(null, root + "/oauth/authorize", new Hashtable());
        // With a callback set, redirect_uri and then the PKCE pair follow response_type in this
        // order, each value URL-encoded.
        assertTrue(url, url.contains("response_type=code&redirect_uri=http%3A%2F%2F127.0.0.1%3A9%2Fcb&code_challenge=" + challenge + "&code_challenge_method=S256"));
        // A public client: the PKCE verifier stands in for the secret.
        c.getAccessToken(token, after(fetch(url), "code"), null, false, false, false, null, null, new Hashtable());
        // The default header is Bearer followed by the token; setAuthHeaderPrefix replaces only
        // that word.
        assertEquals("Bearer " + c.getToken(), c.buildRequestAuthorization("GET", root + "/odata/Accounts"));
        c.setAuthHeaderPrefix("OAuth2");
        assertEquals("OAuth2 " + c.getToken(), c.buildRequestAuthorization("GET", root + "/odata/Accounts"));

        OAuthClient r = client("2.0", false);
        // A second client redeems the refresh_token from the first client's response, with the
        // basic flag on.
        r.setGrantType("refresh");
        r.getAccessToken(token, null, responseParam(c, "refresh_token"), false, true, false, null, null, new Hashtable());
        // The refreshed token must be non-empty and differ from the first.
        assertTrue(r.getToken().length() > 0 && !r.getToken().equals(c.getToken()));
    }

    @Test
    public void oauth2AuthorizationUrlForms() throws Exception {
        OAuthClient c = client("2.0", false);
        // The implicit grant asks for response_type=token; with no callback set, the out-of-band
        // redirect URI is sent, and the token comes back in the redirect.
        c.setGrantType("implicit");
        c.setSendRedirectUri(true);
        String url = c.getAuthorizationUrl(null, root + "/oauth/authorize", new Hashtable());
        assertTrue(url, url.endsWith("?client_id=stub-client&response_type=token&redirect_uri=urn%3Aietf%3Awg%3Aoauth%3A2.0%3Aoob"));
        assertTrue(after(fetch(url), "access_token").length() > 0);

        c = client("2.0", false);
        c.setSendRedirectUri(true);
        c.setCallbackUrl("http://127.0.0.1/callback");
        // Setting the parameter named by callbackUrlKey changes the name of the redirect parameter
        // in the URL to redirect_url.
        c.setParameter(OAuthClient.callbackUrlKey, "redirect_url");
        assertTrue(c.getAuthorizationUrl(null, root + "/oauth/authorize", new Hashtable()).endsWith("response_type=code&redirect_url=http%3A%2F%2F127.0.0.1%2Fcallback"));

        c = client("2.0", false);
        // The password grant has no authorization URL, so asking for one is an error.
        c.setGrantType("password");
        try {
            c.getAuthorizationUrl(null, root + "/oauth/authorize", new Hashtable());
            fail();
        } catch (AuthException e) {
            assertEquals("Invalid authorization grant type.", e.getMessage());
        }
    }

    @Test
    public void oauth2OtherGrants() throws Exception {
        OAuthClient c = client("2.0", true);
        // Client credentials are sent with the basic flag on.
        c.setGrantType("client");
        c.getAccessToken(token, null, null, false, true, false, null, null, new Hashtable());
        assertTrue(c.getToken().length() > 0);

        c = client("2.0", false);
        // The token request sends an unsigned JWT under the parameter name assertion, with the
        // client id as issuer.
        c.setJwtBearer(true);
        c.setTokenParamName("assertion");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        c.setTokenParamValue(b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(("{\"iss\":\"" + ID + "\"}").getBytes()) + ".sig");
        c.getAccessToken(token, null, null, false, false, false, null, null, new Hashtable());
        assertTrue(c.getToken().length() > 0);

        c = client("2.0", false);
        c.setGrantType("saml_2");
        // The SAML 2 grant passes a Base64 assertion through the verifier argument, with the creds
        // flag on.
        c.getAccessToken(token, Base64.getEncoder().encodeToString("<Assertion/>".getBytes()), null, false, false, true, null, null, new Hashtable());
        assertTrue(c.getToken().length() > 0);

        // sendHash: SHA-256 hex of "secret|code" in place of client_secret; the stand-in checks it.
        c = client("2.0", false);
        // The whole result of fetch is used as the code; it is then sent with the hash and creds
        // flags on.
        String code = fetch(c.getAuthorizationUrl(null, root + "/oauth/authorize", new Hashtable()));
        c.getAccessToken(token, code, null, true, false, true, null, null, new Hashtable());
        assertTrue(c.getToken().length() > 0);

        c = client("2.0", true);
        // The resource owner password grant uses the seeded user and the scope read.
        c.getAccessTokenWithPassword(token, "stubuser", "stub-pass-1", "read", new Hashtable(), true);
        assertTrue(c.getToken().length() > 0);
    }

    @Test
    public void oauth2PollUntilTokenOrTimeout() throws Exception {
        OAuthClient c = client("2.0", true);
        // Polls the URL until the server hands out a token.
        c.pollForAccessToken(root + "/oauth/poll/a?after=2");
        assertTrue(c.getToken().length() > 0);

        c = client("2.0", false);
        // A one-second limit against a poll whose after value is far larger makes
        // pollForAccessToken give up with a message starting with Timeout.
        c.setTimeoutSeconds(1);
        try {
            c.pollForAccessToken(root + "/oauth/poll/b?after=1000");
            fail();
        } catch (AuthException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Timeout"));
        }
    }

    @Test
    public void oauth2ServerErrorsCarryTheirDescription() throws Exception {
        // Server errors surface as "OAuth error", the error code, a colon and the server's
        // description; here an unknown code gives invalid_grant.
        assertEquals("OAuth error invalid_grant: The authorization code is unknown.", failure(client("2.0", false), "wrong", null, false, false, true));
        OAuthClient c = client("2.0", false);
        c.setClientSecret("wrong");
        c.setGrantType("client");
        // A wrong secret under client credentials gives invalid_client, and the description names
        // the client.
        assertEquals("OAuth error invalid_client: The client secret is wrong for client 'stub-client'.", failure(c, null, null, false, true, false));
        c = client("2.0", true);
        c.setGrantType("refresh");
        // An unknown refresh token also gives invalid_grant.
        assertEquals("OAuth error invalid_grant: The refresh token is unknown.", failure(c, null, "wrong", false, true, false));
    }
}
