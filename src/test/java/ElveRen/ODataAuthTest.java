/*
 * Tests authenticated OData requests against a stub with auth switched on, plus a throwaway local
 * HttpServer for plain-text error bodies and header checks. start() fetches one client-credentials
 * token and keeps it in the static token field, so settings() seeds every request with it unless a
 * test overrides "token". query() runs a JSON 4.0 search and returns the rows gathered on the
 * settings, and queryFails() turns the same call around to hand back the AuthException. The
 * rate-limit test changes stub state and resets it in finally, so tests that run later see no
 * limit.
 */
package ElveRen;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ODataStub;

/**
 * Requests with credentials and their error paths against the stub with auth on.
 */
public class ODataAuthTest {
    private static ODataStub stub;
    private static String base;
    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        stub = ODataStub.start(0, true);
        // base uses whatever port the stub reports, so starting it with port 0 needs no fixed
        // port.
        base = "http://127.0.0.1:" + stub.port();
        OAuthClient c = new OAuthClient(new ClientSettings());
        c.setVersion("2.0");
        c.setGrantType("client");
        c.setClientId("stub-client");
        c.setClientSecret("stub-secret-42");
        // The issued token is kept on the client and read back by getToken() on the next line;
        // every test after this shares it.
        c.getAccessToken(base + "/oauth/token", "", "", false, false, true, null, null, new Hashtable());
        token = c.getToken();
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * pairs is read as name/value pairs and applied after the defaults, so a pair such as
     * "token","wrong" replaces the issued token; an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static ClientSettings settings(String root, String... pairs) {
        ClientSettings s = new ClientSettings();
        s.set("url", root);
        s.set("entityset", "Accounts");
        s.set("token", token);
        for (int i = 0; i < pairs.length; i += 2) {
            s.set(pairs[i], pairs[i + 1]);
        }
        return s;
    }

    private static Vector<ClientSettings.Row> query(ClientSettings s) throws AuthException {
        ODataService svc = new ODataService(s);
        svc.setFormat("JSON");
        svc.setVersion("4.0");
        // Rows are collected on the settings object rather than returned by send, which is why
        // s.getRows() is read afterwards.
        svc.send(s.getUrl(), "search", "GET");
        return s.getRows();
    }

    private static AuthException queryFails(ClientSettings s) {
        try {
            query(s);
        } catch (AuthException e) {
            return e;
        }
        // Only AuthException is caught above, so any other failure propagates; a query that
        // succeeds ends up here.
        throw new AssertionError("the query did not fail");
    }

    @Test
    public void issuedTokenQueries() throws Exception {
        Vector<ClientSettings.Row> rows = query(settings(base + "/odata/"));
        assertEquals(5, rows.size());
        assertEquals("Acme Tools", rows.get(0).get("Name"));
    }

    @Test
    public void wrongTokenIsOAuthErrorAndRefreshHeaderWrapsIt() {
        AuthException e = queryFails(settings(base + "/odata/", "token", "wrong"));
        assertTrue(e.getMessage(), e.getMessage().contains("The access token is unknown."));
        assertEquals(401, e.getError().getCode());
        assertTrue(ErrorFactory.isOAuthError(e));
        assertNull(e.getCause());

        // The stub's 401 carries WWW-Authenticate: Bearer error="invalid_token".
        e = queryFails(settings(base + "/odata/", "token", "wrong", "refreshTokenHeaderName", "WWW-Authenticate", "refreshTokenHeaderValue", "INVALID_TOKEN"));
        // The header value given in a different case still matches, and the original 401 error
        // then becomes the cause of the rethrown one.
        assertTrue(ErrorFactory.isOAuthError(e));
        assertTrue(e.getMessage().contains("The access token is unknown."));
        assertEquals(401, ((AuthException) e.getCause()).getError().getCode());

        // A value the header does not contain leaves the error unwrapped, so no cause is set.
        e = queryFails(settings(base + "/odata/", "token", "wrong", "refreshTokenHeaderName", "WWW-Authenticate", "refreshTokenHeaderValue", "expired"));
        assertNull(e.getCause());
    }

    @Test
    public void oauth1TokenSignsRequest() throws Exception {
        OAuthClient o = new OAuthClient(new ClientSettings());
        o.setClientId("stub-client");
        o.setClientSecret("stub-secret-42");
        o.requestRequestToken(base + "/oauth1/request_token");
        HttpURLConnection c = (HttpURLConnection) new URL(o.getAuthorizationUrl(null, base + "/oauth1/authorize", new Hashtable())).openConnection();
        // The authorize endpoint answers with a body of the form oauth_verifier=..., so the prefix
        // is stripped and the rest URL-decoded.
        String verifier = URLDecoder.decode(new String(c.getInputStream().readAllBytes(), "UTF-8").replace("oauth_verifier=", ""), "UTF-8");
        o.getAccessToken(base + "/oauth1/access_token", verifier, null, false, false, false, null, null, null);

        // token is null so no bearer header is sent; the OAuth 1 token, secret and client
        // credentials sign the request instead.
        ClientSettings s = settings(base + "/odata/", "token", null, "oauthaccesstoken", o.getToken(), "oauthaccesstokensecret", o.getTokenSecret(),
                "oauthclientid", "stub-client", "oauthclientsecret", "stub-secret-42");
        assertEquals(5, query(s).size());
        // A signing failure, before any exchange exists, is the error the caller sees.
        s.set("url", " " + base + "/odata/");
        // The leading space makes the URL unusable for signing, so the failure comes before any
        // request is sent.
        assertEquals("Invalid URL.", queryFails(s).getMessage());
    }

    /** A local server that records "METHOD Authorization" and answers text/plain with the status in the path, else 500. */
    private static HttpServer local(Vector<String> seen) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            // Every non-digit is stripped from the path: "/e403" gives 403, while "/odata/" has no
            // digits and gets 500.
            String digits = ex.getRequestURI().getPath().replaceAll("\\D", "");
            byte[] body = "plain failure".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(digits.isEmpty() ? 500 : Integer.parseInt(digits), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void lowerCaseBearerOnGetOnly() throws Exception {
        Vector<String> seen = new Vector<String>();
        HttpServer server = local(seen);
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/odata/";
            for (String method : new String[] {"GET", "POST"}) {
                try {
                    // The local server always fails the request, so the AuthException is
                    // swallowed; only the recorded Authorization header matters.
                    new ODataService(settings(root, "token", "tok", "UseLowerCaseForBearerToken", "true")).send(root, "search", method);
                } catch (AuthException expected) {
                }
            }
        } finally {
            server.stop(0);
        }
        // The lowercase setting applies to GET only; POST keeps "Bearer".
        assertEquals("[GET bearer tok, POST Bearer tok]", seen.toString());
    }

    @Test
    public void plainTextErrorBodyKeepsStatusKind() throws Exception {
        HttpServer server = local(new Vector<String>());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/e";
            // The path "/e403" makes the server answer 403, and the text/plain body becomes the
            // exception message.
            AuthException e = queryFails(settings(url + "403"));
            assertEquals("plain failure", e.getMessage());
            assertEquals(262147, e.getError().getCode());
            e = queryFails(settings(url + "401"));
            assertEquals("plain failure", e.getMessage());
            // A 401 is still classed as an OAuth error even though its body is plain text.
            assertTrue(ErrorFactory.isOAuthError(e));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rateLimitCarriesRetryDelayInEachUnit() throws Exception {
        stub.setRateLimit(1, 600);
        try {
            // This first query uses up the single allowed request, so every query in the loop is
            // refused.
            query(settings(base + "/odata/"));
            // Each case is header name, time unit, and the lowest and highest delay in
            // milliseconds the test accepts; the range leaves room for time passing during the
            // test, and the Minute case expects exactly 0.
            String[][] cases = {{"Retry-After", "MilliSecond", "500", "600"}, {"Retry-After", "Second", "599000", "600000"},
                    {"X-RateLimit-Reset", "UnixTimeStamp", "599000", "601000"}, {"X-RateLimit-Reset-Ms", "UnixMilliTimeStamp", "595000", "600000"},
                    {"Retry-After", "Minute", "0", "0"}};
            for (String[] c : cases) {
                AuthException e = queryFails(settings(base + "/odata/", "retryHeaderTimeToWaitName", c[0], "retryHeaderTimeUnit", c[1]));
                int delay = e.getError().getRetryDelay();
                assertTrue(c[1] + ": " + delay, delay >= Integer.parseInt(c[2]) && delay <= Integer.parseInt(c[3]));
                assertTrue(e.getMessage().contains("Rate limit of 1 requests"));
            }
        } finally {
            // The limit is cleared even when an assertion fails, so other tests are not throttled.
            stub.setRateLimit(0, 0);
        }
    }

    @Test
    public void keyNotFoundMessageRewrapsError() {
        ClientSettings s = settings(base + "/odata/", "entityset", "Nowhere");
        s.add("keynotfoundmessage", "no such thing");
        // A message that does not match the 404 text leaves the error as it is.
        assertEquals(404, queryFails(s).getError().getCode());

        s.add("keynotfoundmessage", "NOWHERE");
        // A matching message, here in another case, rewraps the error with code 0 and keeps the
        // 404 as the cause with the same message.
        AuthException e = queryFails(s);
        assertEquals(0, e.getError().getCode());
        assertEquals(404, ((AuthException) e.getCause()).getError().getCode());
        assertEquals(e.getCause().getMessage(), e.getMessage());
    }

    @Test
    public void requestDigestFetchedReusedAndRenewed() throws Exception {
        String root = base + "/_api/odata/";
        ClientSettings s = settings(root, "usesponlineauth", "true");
        // The connection object lives in the settings, so it is shared by every ODataService built
        // from s below and holds the digest state.
        Connection2 connection = (Connection2) s.getObject("connection");
        int issued = stub.digestsIssued();
        for (int id = 1; id <= 2; id++) {
            s.set("id", root + "Contacts(" + id + ")");
            new ODataService(s).delete("DELETE");
        }
        // Two deletes cost exactly one new digest, so the second delete reuses the first.
        assertEquals(issued + 1, stub.digestsIssued());
        assertEquals("1800", connection.getProperty("_persist_digestheader_expires"));

        // After the stub expires its digests, the cached one is rejected; the failure resets the
        // stored expiry to "0" so the next delete fetches a fresh digest.
        stub.expireDigests();
        s.set("id", root + "Contacts(3)");
        try {
            new ODataService(s).delete("DELETE");
            fail("a stale digest was accepted");
        } catch (AuthException e) {
            assertTrue(e.getMessage().contains("The security validation for this page is invalid"));
        }
        assertEquals("0", connection.getProperty("_persist_digestheader_expires"));
        new ODataService(s).delete("DELETE");
        assertEquals(issued + 2, stub.digestsIssued());
    }

    @Test
    public void logWritesVersionLineAtVerbosity5() throws Exception {
        File log = File.createTempFile("odata", ".log");
        log.deleteOnExit();
        ClientSettings s = settings(base + "/odata/", "logfile", log.getPath(), "verbosity", "4");
        new ODataService(s).setVersion("4.0");
        // At verbosity 4 nothing is written to the log.
        assertEquals(0, log.length());

        s.set("verbosity", "5");
        new ODataService(s).setVersion("3.0;NetFx");
        // At verbosity 5 the detected version is logged, and "3.0;NetFx" is reported as 3.0.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Detected ODataVersion set to: 3.0"));
    }
}
