/*
 * Exercises the JDBC driver as DriverManager finds it: which URLs it accepts, how properties from
 * the URL and from the caller are merged and normalised, which unknown keys are refused, and how
 * getPropertyInfo describes each property. Helpers fetch the registered driver, build Properties
 * from name-value pairs, open a connection and unwrap its ConnectionConfig, and assert that
 * opening fails with a message naming a key. Two tests change global state, a system property and
 * the driver's static runtimeKey, and restore it in finally blocks so later tests see the
 * defaults.
 */
package ElveRen;

import static org.junit.Assert.*;

import cdata.jdbc.saphybrisc4c.SAPHybrisC4CConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The driver as DriverManager finds it through META-INF/services; the product prefix
 * "testprod" and its definitions come from the test resources.
 */
public class DriverTest {

	/**
	 * The configuration after the prefix is semicolon-separated name=value pairs; it ends with a
	 * semicolon so tests can append further pairs such as RTK=mine;.
	 */
	private static final String URL = "jdbc:saphybrisc4c:URL=http://127.0.0.1:1/odata/;User=u;Password=p;";
	/**
	 * When this system property is true, the driver refuses the short jdbc:saphybrisc4c: form
	 * unless a product prefix precedes it.
	 */
	private static final String PREFIX_ONLY = "cdata.jdbc.useCDataPrefixOnly";

	private static Driver driver() throws SQLException {
		// Looked up by the prefixed form, which is accepted whether or not the prefix-only
		// property is set.
		return DriverManager.getDriver("jdbc:cdata:saphybrisc4c:");
	}

	private static Properties props(String... pairs) {
		Properties p = new Properties();
		// Entries are read two at a time as name then value; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for(int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
		return p;
	}

	private static ConnectionConfig open(String url, Properties p) throws SQLException {
		return DriverManager.getConnection(url, p).unwrap(ConnectionConfig.class);
	}

	/**
	 * Passes only when getConnection throws an SQLException whose message contains the key;
	 * callers pass the key lower-cased and without spaces.
	 */
	private static void assertRefused(String url, Properties p, String key) {
		try {
			DriverManager.getConnection(url, p);
			fail("accepted " + key);
		} catch(SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(key));
		}
	}

	@Test
	public void recognisesUrls() throws SQLException {
		Driver d = driver();
		assertTrue(d instanceof SAPHybrisC4CDriver);
		// Prefix matching ignores case, so mixed-case and upper-case forms are both accepted.
		assertTrue(d.acceptsURL("JDBC:CData:SAPHybrisC4C:User=u;"));
		assertTrue(d.acceptsURL("jdbc:SAPHYBRISC4C:"));
		// null, empty, another subprotocol and a doubled jdbc: all give false rather than an
		// exception.
		for(String url : new String[] {null, "", "jdbc:other:", "jdbc:jdbc:saphybrisc4c:"}) assertFalse(url, d.acceptsURL(url));
		assertEquals(25, d.getMajorVersion());
		assertEquals(0, d.getMinorVersion());
		assertFalse(d.jdbcCompliant());
	}

	@Test
	public void cdataPrefixOnlyRefusesShortFormUnlessBehindProductPrefix() throws SQLException {
		Driver d = driver();
		String old = System.getProperty(PREFIX_ONLY);
		System.setProperty(PREFIX_ONLY, "true");
		try {
			// Only the short form is refused; TestProd, matched without regard to case, makes both
			// forms acceptable again.
			assertFalse(d.acceptsURL("jdbc:saphybrisc4c:"));
			assertTrue(d.acceptsURL("jdbc:cdata:saphybrisc4c:"));
			assertTrue(d.acceptsURL("TestProd:jdbc:saphybrisc4c:"));
			assertTrue(d.acceptsURL("testprod:jdbc:cdata:saphybrisc4c:"));
		} finally {
			// Puts back the earlier value, or clears it when there was none, so other tests keep
			// the default URL handling.
			if(old == null) System.clearProperty(PREFIX_ONLY); else System.setProperty(PREFIX_ONLY, old);
		}
	}

	@Test
	public void opensConnectionHoldingMergedProperties() throws SQLException {
		Connection c = DriverManager.getConnection(URL, props("Auth Scheme", "AzureAD"));
		assertTrue(c instanceof SAPHybrisC4CConnection);
		assertTrue(c.isValid(0));
		ConnectionConfig config = c.unwrap(ConnectionConfig.class);
		// getConfigText keeps the URL's text after the prefix unchanged, while the parsed pairs
		// land in the HTTP properties under lower-case names.
		assertEquals("URL=http://127.0.0.1:1/odata/;User=u;Password=p;", config.getConfigText());
		Hashtable<String, Object> http = config.getHttpProperties();
		assertEquals("http://127.0.0.1:1/odata/", http.get("url"));
		assertEquals("u", http.get("user"));
		assertEquals("p", http.get("password"));
		// An unset tenant reads as an empty string, whereas driverconfigonly stays null.
		assertEquals("", http.get("tenant"));
		assertNull(http.get("driverconfigonly"));
		assertEquals("AzureAD", config.getLocalProperties().get("authscheme"));
		c.close();
		assertTrue(c.isClosed());
		// A URL of another driver makes connect return null instead of throwing.
		assertNull(driver().connect("jdbc:other:URL=x;", new Properties()));
	}

	@Test
	public void callerKeysNormalisedAndUrlConfigWinsTrimmed() throws SQLException {
		// User is given both in the URL, padded with spaces, and by the caller; the URL value wins
		// and is trimmed, while the caller's Max Rows value keeps its spaces.
		ConnectionConfig config = open("jdbc:saphybrisc4c:User= cfg ;", props("Auth_Scheme", "Basic", "_Persist_X", "x", "User", "caller", "Max Rows", " 5 "));
		Hashtable<String, Object> local = config.getLocalProperties();
		assertEquals("Basic", local.get("authscheme"));
		// A name that starts with an underscore keeps its underscores (_Persist_X becomes
		// _persist_x), while Auth_Scheme loses its underscore and becomes authscheme.
		assertEquals("x", local.get("_persist_x"));
		assertEquals(" 5 ", local.get("maxrows"));
		assertEquals("cfg", local.get("user"));
		assertEquals("cfg", config.getHttpProperties().get("user"));
	}

	@Test
	public void runtimeKeyFillsRtkAndConfigUrlForcesDriverConfigOnly() throws SQLException {
		// runtimeKey is static, so the finally block resets it to keep it from leaking into other
		// tests.
		SAPHybrisC4CDriver.runtimeKey = "K";
		try {
			// With no RTK in the URL the static key fills rtk; an RTK pair in the URL takes
			// precedence over it.
			assertEquals("K", open(URL, new Properties()).getHttpProperties().get("rtk"));
			assertEquals("mine", open(URL + "RTK=mine;", new Properties()).getHttpProperties().get("rtk"));
		} finally {
			SAPHybrisC4CDriver.runtimeKey = null;
		}
		// The config: marker sets driverconfigonly to true even though the URL asks for false.
		assertEquals("true", open("jdbc:cdata:saphybrisc4c:config:DriverConfigOnly=false;", new Properties()).getHttpProperties().get("driverconfigonly"));
	}

	@Test
	public void unknownKeyRefusedUnlessNoValidation() throws SQLException {
		// A caller key and a URL key outside the driver's definitions both make opening fail, and
		// the message names the normalised key.
		assertRefused(URL, props("Bogus Key", "1"), "boguskey");
		assertRefused(URL + "Nope=1;", new Properties(), "nope");
		// The novalidation: marker accepts both unknown keys and stores them under their
		// normalised names.
		Hashtable<String, Object> local = open("jdbc:saphybrisc4c:novalidation:Nope=1;", props("Bogus Key", "2")).getLocalProperties();
		assertEquals("1", local.get("nope"));
		assertEquals("2", local.get("boguskey"));
	}

	@Test
	public void describesThePropertiesInOrderWithInfoAndUrlConfigValues() throws SQLException {
		// url comes from both the URL and the caller, so the reported value shows which source
		// wins.
		DriverPropertyInfo[] info = driver().getPropertyInfo("jdbc:saphybrisc4c:url=http://x/;", props("url", "http://info/", "tenant", "t1"));
		List<String> names = new ArrayList<String>();
		List<String> required = new ArrayList<String>();
		for(DriverPropertyInfo p : info) {
			names.add(p.name);
			if(p.required) required.add(p.name);
		}
		// Names come in definition order and keep their own spelling, including the trailing space
		// of User and Password.
		assertEquals("AuthScheme,URL,Tenant,UseCustomService,User ,Password ,SSOProperties,InitiateOAuth,OAuthClientId,OAuthClientSecret,"
				+ "OAuthAccessToken,OAuthSettingsLocation,CallbackURL,OAuthVerifier,OAuthExpiresIn,OAuthTokenTimestamp,SSLServerCert,"
				+ "FirewallType,FirewallServer,FirewallPort,FirewallUser,FirewallPassword,ProxyAutoDetect,ProxyServer,ProxyPort,"
				+ "ProxyAuthScheme,ProxyUser,ProxyPassword,ProxySSLType,ProxyExceptions,Logfile,Verbosity,LogModules,MaxLogFileSize,"
				+ "MaxLogFileCount,Location,BrowsableSchemas,Tables,Views,AutoCache,CacheDriver,CacheConnection,CacheLocation,"
				+ "CacheTolerance,Offline,CacheMetadata,BatchSize,ConnectionLifeTime,ConnectOnOpen,MaxRows,Other,Pagesize,"
				+ "PoolIdleTimeout,PoolMaxSize,PoolMinSize,PoolWaitTime,PseudoColumns,Readonly,RTK,Timeout,UseClientSidePaging,"
				+ "UseConnectionPooling,UserDefinedViews", String.join(",", names));
		// Only these four are marked required.
		assertEquals(Arrays.asList("URL", "Tenant", "User ", "Password "), required);
		// Nothing sets AuthScheme, so it reports its default value and its two choices.
		assertEquals("Basic", info[0].value);
		assertArrayEquals(new String[] {"Basic", "AzureAD"}, info[0].choices);
		assertEquals("http://x/", info[1].value);
		assertTrue(info[1].description.startsWith("The SAP Cloud for Customer URL"));
		assertEquals("t1", info[2].value);
		// UseCustomService defaults to false and has no choices list.
		assertEquals("false", info[3].value);
		assertNull(info[3].choices);
	}

	@Test
	public void productPrefixUsesItsOwnDefinitions() throws SQLException {
		// The TestProd prefix switches to that product's definitions from the test resources:
		// region gets its default eu, url defaults to empty, and tenant, which those definitions
		// lack, is absent.
		Hashtable<String, Object> http = open("TestProd:jdbc:cdata:saphybrisc4c:User=u;", props("Max Rows", "7")).getHttpProperties();
		assertEquals("eu", http.get("region"));
		assertEquals("", http.get("url"));
		assertEquals("false", http.get("verbose"));
		assertEquals("7", http.get("maxrows"));
		assertEquals("u", http.get("user"));
		assertNull(http.get("tenant"));
		// A null Properties is accepted; the product's definitions give three entries, the first
		// being the required Region with its two choices.
		DriverPropertyInfo[] info = driver().getPropertyInfo("testprod:jdbc:saphybrisc4c:", null);
		assertEquals(3, info.length);
		assertEquals("Region", info[0].name);
		assertEquals("eu", info[0].value);
		assertTrue(info[0].required);
		assertArrayEquals(new String[] {"eu", "us"}, info[0].choices);
		assertNull(info[2].choices);
	}
}
