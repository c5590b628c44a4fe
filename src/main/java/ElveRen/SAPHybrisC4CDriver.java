/*
 * Implements a JDBC driver entry point that accepts URLs with a short or longer driver prefix,
 * optionally preceded by a product prefix taken from DriverRegistry. connect normalises the
 * caller's Properties keys, adds defaults from a PropertyDefinitions table, then reads the
 * settings carried by the URL through ConnectionUtils.readConfig and HttpUtil.parse, letting them
 * override the caller's values. The merged maps go to ConnectionManager to build a
 * ConnectionConfig, which backs a new SAPHybrisC4CConnection whose handler is then initialised
 * with the driver, the caller's properties and the URL. getPropertyInfo describes a fixed list of
 * connection properties, filled from the URL's settings, the caller's Properties or built-in
 * defaults. The static runtimeKey is the only state shared between instances and calls.
 */
package ElveRen;

import cdata.jdbc.saphybrisc4c.SAPHybrisC4CConnection;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Each method here works only from its arguments, the static fields and the shared
 * ConnectionManager and DriverRegistry, so one driver instance can serve many connect calls.
 */
public class SAPHybrisC4CDriver extends BaseDriver implements java.sql.Driver {

  	/**
  	 * Shared by every instance and read on each connect call; connect uses it only when the merged
  	 * settings have no rtk entry or an empty one, so a key set per connection takes precedence
  	 * over this one.
  	 */
  	public static String runtimeKey;

	/**
	 * Holds the same array object as DriverRegistry.productPrefixes, not a copy. Every loop in
	 * this class starts at index 1, so the entry at index 0 is never tried as a prefix here.
	 */
	private static final String[] productPrefixes = DriverRegistry.productPrefixes;
	
	public SAPHybrisC4CDriver() throws SQLException {}
	
	/**
	 * Matching is case-insensitive because the URL is lowercased first. Example:
	 * "JDBC:SAPHYBRISC4C:User=a" is accepted while the setting below is false, and rejected when
	 * it is true.
	 */
	@Override
	public boolean acceptsURL(final String url) throws SQLException {
		// Read again on every call, so a change to this setting affects the next call without a
		// new driver instance. Any value other than a case-insensitive "true" counts as false.
		boolean useCdataPrefixOnly = Boolean.parseBoolean(StringUtils.getOrDefault("cdata.jdbc.useCDataPrefixOnly", "false"));
		// A null or empty URL is never accepted and returns false without throwing, as
		// DriverManager expects when it polls each registered driver.
		if((url != null) && !url.isEmpty()) {
			final String processedUrl = url.toLowerCase();
			// With the setting on, only the longer prefix is accepted directly; the shorter one is
			// refused here but can still pass through the product-prefixed check below.
			if(processedUrl.startsWith("jdbc:cdata:saphybrisc4c:") || (!useCdataPrefixOnly && processedUrl.startsWith("jdbc:saphybrisc4c:"))) {
				return true;
			}else {
				// The product-prefixed forms accept both the short and the long prefix whatever
				// the setting says. For example, if productPrefixes[1] were "p", both
				// "p:jdbc:saphybrisc4c:..." and the long form after "p:" would return true.
				for(int x = 1; x < productPrefixes.length; x++) {
					if(processedUrl.startsWith(productPrefixes[x] + ":" + "jdbc:cdata:saphybrisc4c:") || processedUrl.startsWith(productPrefixes[x] + ":" + "jdbc:saphybrisc4c:")){
						return true;
					}
				}
			}
		}
		// Reached for null or empty URLs, for URLs matching no prefix, and for URLs whose only
		// match would be the product prefix at index 0.
		return false;
	}

		/**
		 * Builds a fresh list on each call, so callers may change it freely. Every name is already
		 * lowercase and without spaces, which matches how connect normalises keys. connect uses
		 * the list twice: it adds each name to the set of recognised keys, and it copies any
		 * caller value for these names into the connection settings without a default.
		 */
		private static ArrayList<String> getExtraPropertyNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("allownormalizebitasbool");
		names.add("allowreadonlycolumnsinupdate");
		names.add("appendzerosuffixtodecimal");
		names.add("booleanasbit");
		names.add("booleancolumnsize");
		names.add("cachecommandtimeout");
		names.add("cachedbhaspoolingenabled");
		names.add("cacheoptions");
		names.add("cacheschema");
		names.add("cachestatusconnection");
		names.add("cachestatusprovider");
		names.add("cachetransactionsize");
		names.add("charset");
		names.add("checkpromptmode");
		names.add("class");
		names.add("clientculture");
		names.add("connecttimeout");
		names.add("contentbidiformatstr");
		names.add("convertdatetimetogmt");
		names.add("culture");
		names.add("customizeddefaultcatalogname");
		names.add("customizeddefaultschemaname");
		names.add("customizedlog");
		names.add("database");
		names.add("datestringformat");
		names.add("datetimestringformat");
		names.add("dbtable");
		names.add("decimalroundingmode");
		names.add("defaultbinarysize");
		names.add("defaultcolumnsize");
		names.add("defaultdecimalprecision");
		names.add("defaultdecimalscale");
		names.add("defaultlongvarcharcolumnsize");
		names.add("defaulttimestampscale");
		names.add("disabletelemetry");
		names.add("driver");
		names.add("driverconfigonly");
		names.add("emptydatevalue");
		names.add("enabledscripttypes");
		names.add("enableexecspschemaonlyquery");
		names.add("enableloosecriteriaevaluation");
		names.add("enablemultipesyncs");
		names.add("enablepowerbicriteriamodifier");
		names.add("encalgo");
		names.add("enciv");
		names.add("enckey");
		names.add("enckeylen");
		names.add("excludeembeddedschemas");
		names.add("executestoredprocforschema");
		names.add("fetchsize");
		names.add("hideconnectionstringinlog");
		names.add("hidecustomerdatainexceptions");
		names.add("hideproperties");
		names.add("identifierquotestring");
		names.add("ignoretypeerrors");
		names.add("ignoretypes");
		names.add("includespresultcolumns");
		names.add("includesynonyms");
		names.add("invariantdecimalstring");
		names.add("jar");
		names.add("javatruststorepassword");
		names.add("javatruststorepath");
		names.add("javatruststoreprovider");
		names.add("javatruststoretype");
		names.add("jdbcdriverclassname");
		names.add("jdbcurl");
		names.add("logprefix");
		names.add("maxbinarysize");
		names.add("maxkeycolumnsize");
		names.add("maxprecision");
		names.add("maxthreads");
		names.add("metadatabidiformatstr");
		names.add("metadatasources");
		names.add("minimumdatetime");
		names.add("oauthencryptkey");
		names.add("oauthgranttype");
		names.add("oauthrefreshcontext");
		names.add("odadriverclass");
		names.add("odajndiname");
		names.add("odapassword");
		names.add("odapropertyconfigid");
		names.add("odaurl");
		names.add("odauser");
		names.add("oemkey");
		names.add("pli");
		names.add("preferreddateformats");
		names.add("preferredtimeformats");
		names.add("preloaddatalocation");
		names.add("prompt");
		names.add("providerpermissions");
		names.add("pwd");
		names.add("query");
		names.add("querycache");
		names.add("queryenginemode");
		names.add("refreshmetadataonschemadiscovery");
		names.add("remarksreporting");
		names.add("replaceinvaliddateswithnull");
		names.add("replaceinvalidtypeswithnull");
		names.add("replaceinvalidvalueswithnull");
		names.add("replicateignoredeletederrors");
		names.add("replicateinterval");
		names.add("replicatestartdate");
		names.add("reportmetadataexceptions");
		names.add("returncatalog");
		names.add("returnschema");
		names.add("returnviewsastables");
		names.add("schemacacheduration");
		names.add("scope");
		names.add("selectmethod");
		names.add("serialization.format");
		names.add("setbigstringtryclob");
		names.add("sqldbmsname");
		names.add("sslcert");
		names.add("supportaccesslinkedmode");
		names.add("supportenhancedsql");
		names.add("supportnativedatatype");
		names.add("supportscatalogsintabledefinitions");
		names.add("supportsschemasintabledefinitions");
		names.add("testpooledconnection");
		names.add("throwskeynotfound");
		names.add("timestringformat");
		names.add("tokenstorecontext");
		names.add("transactionasbatch");
		names.add("uid");
		names.add("usecacheinaccesslinkedmode");
		names.add("usecolumnlabelascolumnname");
		names.add("useinternalsecurityapi");
		names.add("useplatformsslvalidator");
		names.add("useragent");
		names.add("usereports");
		names.add("username");
		names.add("userviewsschemaname");
		names.add("validatestoredprocedureparameters");
		names.add("webservertimeout");
		return names;
	}
	
  	/**
  	 * Follows the java.sql.Driver contract of returning null for a URL it does not handle, which
  	 * lets DriverManager try the next driver. The steps run in a fixed order: parse the URL into a
  	 * configuration name, merge the caller's Properties with defaults (unless a named connection
  	 * exists), overlay the URL's settings, then build the connection. Keys in the caller's
  	 * Properties must be Strings, because they are cast before any exception wrapping applies.
  	 */
  	@Override	
	public Connection connect(final String url, final Properties properties) throws SQLException {
		// Repeats the prefix check, so connect applies the same useCDataPrefixOnly setting as
		// acceptsURL.
		if(!acceptsURL(url)) {
			return null;
		}
		

		// The lowercase, space-free and underscore-free keys that validation treats as recognised,
		// rebuilt on every call. It is passed with each incoming key to addKnownKey only when
		// validation is on.
		HashSet<String> definedProperties = new HashSet<String>();
definedProperties.add("authscheme");
definedProperties.add("autocache");
definedProperties.add("batchsize");
definedProperties.add("browsableschemas");
definedProperties.add("cacheconnection");
definedProperties.add("cachedriver");
definedProperties.add("cachelocation");
definedProperties.add("cachemetadata");
definedProperties.add("cachetolerance");
definedProperties.add("callbackurl");
definedProperties.add("connectionlifetime");
definedProperties.add("connectonopen");
definedProperties.add("firewallpassword");
definedProperties.add("firewallport");
definedProperties.add("firewallserver");
definedProperties.add("firewalltype");
definedProperties.add("firewalluser");
definedProperties.add("initiateoauth");
definedProperties.add("location");
definedProperties.add("logfile");
definedProperties.add("logmodules");
definedProperties.add("maxlogfilecount");
definedProperties.add("maxlogfilesize");
definedProperties.add("maxrows");
definedProperties.add("oauthaccesstoken");
definedProperties.add("oauthclientid");
definedProperties.add("oauthclientsecret");
definedProperties.add("oauthexpiresin");
definedProperties.add("oauthsettingslocation");
definedProperties.add("oauthtokentimestamp");
definedProperties.add("oauthverifier");
definedProperties.add("offline");
definedProperties.add("other");
definedProperties.add("pagesize");
definedProperties.add("password");
definedProperties.add("poolidletimeout");
definedProperties.add("poolmaxsize");
definedProperties.add("poolminsize");
definedProperties.add("poolwaittime");
definedProperties.add("proxyauthscheme");
definedProperties.add("proxyautodetect");
definedProperties.add("proxyexceptions");
definedProperties.add("proxypassword");
definedProperties.add("proxyport");
definedProperties.add("proxyserver");
definedProperties.add("proxyssltype");
definedProperties.add("proxyuser");
definedProperties.add("pseudocolumns");
definedProperties.add("readonly");
definedProperties.add("rtk");
definedProperties.add("sslservercert");
definedProperties.add("ssoproperties");
definedProperties.add("tables");
definedProperties.add("tenant");
definedProperties.add("timeout");
definedProperties.add("url");
definedProperties.add("useclientsidepaging");
definedProperties.add("useconnectionpooling");
definedProperties.add("usecustomservice");
definedProperties.add("user");
definedProperties.add("userdefinedviews");
definedProperties.add("verbosity");
definedProperties.add("views");
		// Kept in a local variable because the same list is used again below to copy values for
		// these names into httpProperties.
		final ArrayList<String> extraPropertyNames = getExtraPropertyNames();
		for(String name : extraPropertyNames) {
			definedProperties.add(name);
		}
		// Stays null unless the URL starts with a product prefix. That null later selects the
		// "jdbc" definitions and switches off non-required defaults.
		PropertyDefinitions propertyDefinitions = null;
		// The config token begins with the data-source token, so it must be tested first; in the
		// other order, a config URL would take the data-source branch and leave "config:" at the
		// front of the name.
		final String offlineToken = "jdbc:cdata:saphybrisc4c:config:";
		final String dataSourceToken = "jdbc:cdata:saphybrisc4c:";
		String sourcedName = "";
		boolean hasConfigPrefix = false;
		
		// The prefix is matched on the lowercased URL but cut from the original one, so the
		// remainder keeps its case. Unlike the branches below, this one has no length check, so a
		// URL equal to the token gives an empty name.
		if(url.toLowerCase().startsWith(offlineToken)) {
			sourcedName = url.substring(offlineToken.length());
			hasConfigPrefix = true;
		} else if (url.toLowerCase().startsWith(dataSourceToken) && (url.length() > dataSourceToken.length())) {
			sourcedName = url.substring(dataSourceToken.length());
		} else if (url.toLowerCase().startsWith("jdbc:saphybrisc4c:") && (url.length() > "jdbc:saphybrisc4c:".length())) {
			sourcedName = url.substring("jdbc:saphybrisc4c:".length());
		} else {
			final String processedUrl = url.toLowerCase();
			for(int x = 1; x < productPrefixes.length; x++) {
				String attemptedPrefix = productPrefixes[x] + ":" + "jdbc:saphybrisc4c:";
				String attemptedCloudPrefix = productPrefixes[x] + ":" + "jdbc:cdata:saphybrisc4c:";
				if(processedUrl.startsWith(attemptedPrefix)) {
					sourcedName = url.substring(attemptedPrefix.length());
					// These definitions come from DriverRegistry for the matched prefix, and their
					// presence later turns on copying into httpProperties and the use of every
					// default.
					propertyDefinitions = DriverRegistry.getDefinitions(productPrefixes[x]);
					break;
				} else if (processedUrl.startsWith(attemptedCloudPrefix)) {
					sourcedName = url.substring(attemptedCloudPrefix.length());
					propertyDefinitions = DriverRegistry.getDefinitions(productPrefixes[x]);
					break;
				}
			}
		}
		
		// The marker is checked with a case-sensitive match after the driver prefix has been
		// removed. Example: "jdbc:saphybrisc4c:novalidation:X" gives sourcedName "X" with
		// validation off.
		boolean shouldValidate = true;
		if(sourcedName.startsWith("novalidation:")) {
			shouldValidate = false;
			sourcedName = sourcedName.substring("novalidation:".length());
		}
		
		// Three maps are kept because each consumer needs a different view. baseProperties holds
		// only the caller's normalised values and goes to handler.init. httpProperties and
		// localProperties also receive defaults and URL settings and go to ConnectionManager.
		final Properties baseProperties = new Properties();
		Hashtable<String, Object> httpProperties = new Hashtable<String, Object>();
		Hashtable<String, Object> localProperties = new Hashtable<String, Object>();
		
		//skipped for a named connection
		if(ConnectionManager.getInstance().findConnection(sourcedName) == null) {
			// Key normalisation: spaces are removed, the key is lowercased, and, unless it starts
			// with "_persist_", underscores are removed. Examples: "Auth Scheme" becomes
			// "authscheme", "OAuth_Client_Id" becomes "oauthclientid", and "_persist_x" stays as
			// it is.
			for(Object key : properties.keySet()) {
				// The cast needs every key to be a String; any other key type throws
				// ClassCastException here, outside the try block, so it is not turned into an
				// SQLException.
				final String unspacedKey = ((String)key).replace(" ", "").toLowerCase();
				final String collapsedKey;
				// Keys in the "_persist_" form skip both underscore removal and validation.
				if(unspacedKey.startsWith("_persist_")) {
					collapsedKey = unspacedKey;
				}else {
					collapsedKey = unspacedKey.replace("_", "");
					// The key is already lowercase at this point, so the extra toLowerCase does
					// not change it.
					if(shouldValidate) addKnownKey(definedProperties, collapsedKey.toLowerCase());
				}
				// Caller values are stored as the original objects, so an InputStream survives
				// here and in localProperties; only httpProperties stringifies values, through
				// putValue.
				baseProperties.put(collapsedKey, properties.get(key));
				localProperties.put(collapsedKey, properties.get(key));
				// With product definitions, each caller value is copied to httpProperties right
				// away. Without them, httpProperties receives caller values only through
				// putPropertyValue below, and only for keys named in the definitions or in the
				// extra list.
				if(propertyDefinitions != null) {
					putValue(httpProperties, collapsedKey, baseProperties.get(collapsedKey));
				}
			}
			//add default properties from base level
			boolean useDefaults = true;
			// Falls back to the base "jdbc" definitions. With these, defaults are applied only to
			// entries marked required.
			if(propertyDefinitions == null) {
				useDefaults = false;
				propertyDefinitions = DriverRegistry.getDefinitions("jdbc");
			}
			// Stops the connection attempt when the registry has no base definitions either,
			// before any configuration is read.
			if(propertyDefinitions == null) throw new SQLException("No property definitions found for product: jdbc");
			// Walks the definitions through hasNext and reads the current entry with getField:
			// field 0 is the property name and field 3 its default value.
			while(propertyDefinitions.hasNext()) {
				// The non-short-circuit & evaluates both sides, but the result is the same as &&:
				// an entry is skipped only when defaults are off and it is not required.
				if(!useDefaults & !propertyDefinitions.isRequired()) continue;
				// The lowercased name is used to look up the caller's value. If the caller gave
				// none, field 3 becomes the value in httpProperties, so a caller value always wins
				// over the default.
				putPropertyValue(httpProperties, propertyDefinitions.getField(0), baseProperties, propertyDefinitions.getField(0).toLowerCase(), propertyDefinitions.getField(3));
			}		
	
			// Extra names get no default (clientValue is null), so an extra property appears in
			// httpProperties only if the caller supplied it.
			for(final String extraPropertyName : extraPropertyNames) {
				putPropertyValue(httpProperties, extraPropertyName, baseProperties, extraPropertyName.toLowerCase(), null);
			}
		}

		try {		
			// Everything from here on is inside the try, so any failure in reading or parsing the
			// URL's settings, or in building and initialising the connection, reaches the caller
			// as an SQLException from ConnectionUtils.toSQLException.
			final String fullData = ConnectionUtils.readConfig(sourcedName);
			
			// The parsed keys are normalised with the same rule as the caller's keys, so "Auth
			// Scheme" in the URL and "auth_scheme" in Properties land on the same entry.
			Hashtable<String, String> configSettings = HttpUtil.parse(fullData);
			Enumeration<String> e = configSettings.keys();
			while(e.hasMoreElements()) {
				String panelKey = e.nextElement();
				// Values from the URL are trimmed; values from the caller's Properties are not.
				String panelValue = configSettings.get(panelKey).trim();
				final String unspacedKey = panelKey.replace(" ", "").toLowerCase();
				final String collapsedKey;
				if(unspacedKey.startsWith("_persist_")){
					collapsedKey = unspacedKey;
				} else {
					collapsedKey = unspacedKey.replace("_", "");
					if(shouldValidate) addKnownKey(definedProperties, collapsedKey.toLowerCase());
				}
				// URL settings overwrite caller values in httpProperties and localProperties, but
				// baseProperties is left as it was, so handler.init still sees the caller's own
				// value for a key the URL also sets.
				httpProperties.put(collapsedKey, panelValue);
				localProperties.put(collapsedKey, panelValue);
			}
			// Example: with runtimeKey set and no rtk in Properties or the URL, httpProperties
			// gets runtimeKey; if either source gave a non-empty rtk, that value is kept.
			if(runtimeKey != null && (httpProperties.get("rtk") == null || httpProperties.get("rtk").toString().isEmpty())) httpProperties.put("rtk", runtimeKey);
			// Only URLs with the config token reach this step. The flag is stored in lowercase to
			// match the key form used everywhere else in the maps.
			if(hasConfigPrefix) {
				httpProperties.put("DriverConfigOnly".toLowerCase(), "true");
			}

			// The raw configuration text is passed with both merged maps, so the manager receives
			// the unparsed and parsed forms of the same settings.
			ConnectionConfig config = ConnectionManager.getInstance().createConnection("JDBC Driver", fullData, httpProperties, localProperties);
		
			final SAPHybrisC4CConnection conn = new SAPHybrisC4CConnection(config);
		
			final ConnectionHandler handler = ConnectionUtils.getHandler(conn);
			
			// Initialisation comes after construction because the handler is obtained from the new
			// connection; it receives this driver and the caller-side properties.
			handler.init(this, baseProperties);
			// The original, unlowercased URL is stored, including any product prefix and the
			// novalidation marker.
			handler.setUrl(url);
			
			return conn;
		} catch(Exception e) {
			// Exceptions of any type inside the try are converted, so callers see SQLException as
			// the Driver interface declares.
			throw ConnectionUtils.toSQLException(e);
		}
	}
	
	/**
	 * A fixed value returned without reference to any URL or configuration; getMinorVersion below
	 * works the same way.
	 */
	@Override
	public int getMajorVersion() {
		return 25;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	/**
	 * Two paths: a product-prefixed URL returns metadata built from that product's definitions and
	 * ignores info. Any other URL yields a fixed list in which each entry takes its value from the
	 * URL's settings, else from info, else from a built-in default. Settings in the URL whose
	 * names are not in the fixed list do not appear in the result.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, Properties info) throws SQLException {
		// A null info is replaced so that every getProperty call below can fall back to its
		// default without a null check.
		if(info == null) {
			info = new Properties();
		}

		// No config-token branch exists here, so for a config URL everything after the long
		// prefix, "config:" included, becomes sourcedName.
		final String dataSourceToken = "jdbc:cdata:saphybrisc4c:";
		String sourcedName = "";
		
		// As in connect, the prefix is found on the lowercased URL but the remainder is cut from
		// the original one, so it keeps its case.
		if(url.toLowerCase().startsWith(dataSourceToken) && (url.length() > dataSourceToken.length())) {
			sourcedName = url.substring(dataSourceToken.length());
		} else if (url.toLowerCase().startsWith("jdbc:saphybrisc4c:") && (url.length() > "jdbc:saphybrisc4c:".length())) {
			sourcedName = url.substring("jdbc:saphybrisc4c:".length());
		} else {
			final String processedUrl = url.toLowerCase();
			// Matches either form under each product prefix and returns at the first hit, so no
			// URL settings are read for product-prefixed URLs.
			for(int x = 1; x < productPrefixes.length; x++) {
				String attemptedPrefix = productPrefixes[x] + ":" + "jdbc:saphybrisc4c:";
				String attemptedCloudPrefix = productPrefixes[x] + ":" + "jdbc:cdata:saphybrisc4c:";
				if(processedUrl.startsWith(attemptedPrefix) || processedUrl.startsWith(attemptedCloudPrefix)) {
					return buildPropertyInfo(DriverRegistry.getDefinitions(productPrefixes[x]));
				}
			}
		}
		
		// Starts empty, so a URL that reaches this point without one of the two exact-case
		// prefixes yields entries built only from info and defaults.
		Hashtable<String, String> properties = new Hashtable<String, String>();
		
		// The prefix test here is case-sensitive, unlike the lowercased tests above; only URLs
		// spelled with these exact lowercase prefixes have their settings read.
		if(url != null && (url.startsWith("jdbc:saphybrisc4c:") || url.startsWith("jdbc:cdata:saphybrisc4c:"))) {
			try {	
				properties = HttpUtil.parse(ConnectionUtils.readConfig(sourcedName));
			} catch(Exception e) {
				throw ConnectionUtils.toSQLException(e);
			}
		}
		
		// Keys are stored with spaces removed but case kept, while the lookups below use lowercase
		// names. So a URL key written "authscheme" matches, but "AuthScheme" does not and that
		// entry falls back to info or the default.
		final Hashtable<String, ConnectionProperty> props = new Hashtable<String, ConnectionProperty>();
		for(Enumeration<String> propIter = properties.keys(); propIter.hasMoreElements();) {
			final String value = propIter.nextElement();
			// Entries from the URL are created as not required, with no description and no
			// choices; the matching blocks below fill in those fields.
			props.put(value.replace(" ", ""), new ConnectionProperty(value, properties.get(value).trim(), false, null, null));
		}
		
		// Holds the result entries in a fixed order, which becomes the order of the returned
		// array.
		final List<ConnectionProperty> cprops = new ArrayList<ConnectionProperty>();

					// nm, vl, desc, chs and hs are overwritten by each block below, so each block
					// must set all five before its lookup.
					String nm = ""; //$NON-NLS-1$
							String vl = ""; //$NON-NLS-1$
							String desc = ""; //$NON-NLS-1$
							String[] chs = null;
							boolean hs = false;
							// entries already given in the URL keep their value and take this metadata
							ConnectionProperty cp = null;

						
							// The pattern every block follows: name, value from info under the
							// lowercase key with a default, description, choices and the required
							// flag. Then the URL's entry is reused if present, else a new one is
							// made.
							nm = "AuthScheme";
							vl = info.getProperty("authscheme", "Basic").toString();
							desc = "The type of authentication to use when connecting to SAP Cloud for Customer.";
							// Splitting on commas gives the choice list. "Basic,AzureAD" gives two
							// choices, so they are kept; "".split(",") gives one empty string,
							// length 1, so choices become null.
							chs = "Basic,AzureAD".split(",");
							hs = false;
							// A matched URL entry is changed in place: its value stays as given in
							// the URL, and the name takes this block's casing.
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								// Without a URL entry, the value comes from info or the default,
								// so an info value is used only when the URL does not set this
								// property.
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// The first of four entries marked required (URL, Tenant, User and
							// Password); every other entry in this list has hs set to false.
							nm = "URL";
							vl = info.getProperty("url", "").toString();
							desc = "The SAP Cloud for Customer URL to connect to. Use this to override the default service of c4codata.";
							chs = "".split(",");
							hs = true;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Tenant";
							vl = info.getProperty("tenant", "").toString();
							desc = "The SAP Cloud for Customer tenant a connection should be established to.";
							chs = "".split(",");
							hs = true;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "UseCustomService";
							vl = info.getProperty("usecustomservice", "false").toString();
							desc = "Indicates if the custom SAP Cloud for Customer OData service should be used.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// This name and Password are returned with a trailing space added by
							// the loop near the end of the method.
							nm = "User";
							vl = info.getProperty("user", "").toString();
							desc = "Specifies the authenticating user's user ID.";
							chs = "".split(",");
							hs = true;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Password";
							vl = info.getProperty("password", "").toString();
							desc = "Specifies the authenticating user's password.";
							chs = "".split(",");
							hs = true;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "SSOProperties";
							vl = info.getProperty("ssoproperties", "").toString();
							desc = "Additional properties required to connect to the identity provider, formatted as a semicolon-separated list.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// One of the few entries with real choices; its default "OFF" is one
							// of them.
							nm = "InitiateOAuth";
							vl = info.getProperty("initiateoauth", "OFF").toString();
							desc = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
							chs = "OFF,REFRESH,GETANDREFRESH".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthClientId";
							vl = info.getProperty("oauthclientid", "").toString();
							desc = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthClientSecret";
							vl = info.getProperty("oauthclientsecret", "").toString();
							desc = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthAccessToken";
							vl = info.getProperty("oauthaccesstoken", "").toString();
							desc = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthSettingsLocation";
							vl = info.getProperty("oauthsettingslocation", "%APPDATA%\\Examplesoft\\SAPHybrisC4C Data Provider\\OAuthSettings.txt").toString();
							desc = "Specifies the location of the settings file where OAuth values are saved.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CallbackURL";
							vl = info.getProperty("callbackurl", "").toString();
							desc = "Identifies the URL users return to after authenticating to SAP Cloud for Customer via OAuth (Custom OAuth applications only).";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthVerifier";
							vl = info.getProperty("oauthverifier", "").toString();
							desc = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthExpiresIn";
							vl = info.getProperty("oauthexpiresin", "").toString();
							desc = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "OAuthTokenTimestamp";
							vl = info.getProperty("oauthtokentimestamp", "").toString();
							desc = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "SSLServerCert";
							vl = info.getProperty("sslservercert", "").toString();
							desc = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// Its choice list has four values, so, unlike free-text entries, it
							// returns a non-null choices array.
							nm = "FirewallType";
							vl = info.getProperty("firewalltype", "NONE").toString();
							desc = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
							chs = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "FirewallServer";
							vl = info.getProperty("firewallserver", "").toString();
							desc = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "FirewallPort";
							vl = info.getProperty("firewallport", "0").toString();
							desc = "Specifies the TCP port to be used for a proxy-based firewall.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "FirewallUser";
							vl = info.getProperty("firewalluser", "").toString();
							desc = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "FirewallPassword";
							vl = info.getProperty("firewallpassword", "").toString();
							desc = "Specifies the password of the user account authenticating to a proxy-based firewall.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyAutoDetect";
							vl = info.getProperty("proxyautodetect", "False").toString();
							desc = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyServer";
							vl = info.getProperty("proxyserver", "").toString();
							desc = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyPort";
							vl = info.getProperty("proxyport", "80").toString();
							desc = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// Five comma-separated values give five choices; the default "BASIC"
							// is the first.
							nm = "ProxyAuthScheme";
							vl = info.getProperty("proxyauthscheme", "BASIC").toString();
							desc = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
							chs = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyUser";
							vl = info.getProperty("proxyuser", "").toString();
							desc = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyPassword";
							vl = info.getProperty("proxypassword", "").toString();
							desc = "Specifies the password of the user specified in the ProxyUser connection property.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							// Four choices; the default "AUTO" is among them.
							nm = "ProxySSLType";
							vl = info.getProperty("proxyssltype", "AUTO").toString();
							desc = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
							chs = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ProxyExceptions";
							vl = info.getProperty("proxyexceptions", "").toString();
							desc = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Logfile";
							vl = info.getProperty("logfile", "").toString();
							desc = "Specifes the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Verbosity";
							vl = info.getProperty("verbosity", "1").toString();
							desc = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "LogModules";
							vl = info.getProperty("logmodules", "").toString();
							desc = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "MaxLogFileSize";
							vl = info.getProperty("maxlogfilesize", "100MB").toString();
							desc = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "MaxLogFileCount";
							vl = info.getProperty("maxlogfilecount", "-1").toString();
							desc = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Location";
							vl = info.getProperty("location", "%APPDATA%\\Examplesoft\\SAPHybrisC4C Data Provider\\Schema").toString();
							desc = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "BrowsableSchemas";
							vl = info.getProperty("browsableschemas", "").toString();
							desc = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Tables";
							vl = info.getProperty("tables", "").toString();
							desc = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Views";
							vl = info.getProperty("views", "").toString();
							desc = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "AutoCache";
							vl = info.getProperty("autocache", "false").toString();
							desc = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CacheDriver";
							vl = info.getProperty("cachedriver", "").toString();
							desc = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CacheConnection";
							vl = info.getProperty("cacheconnection", "").toString();
							desc = "Specifies the connection string for the specified cache database.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CacheLocation";
							vl = info.getProperty("cachelocation", "%APPDATA%\\Examplesoft\\SAPHybrisC4C Data Provider").toString();
							desc = "Specifies the path to the cache when caching to a file.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CacheTolerance";
							vl = info.getProperty("cachetolerance", "600").toString();
							desc = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Offline";
							vl = info.getProperty("offline", "false").toString();
							desc = "Gets the data from the specified cache database instead of live SAP Cloud for Customer data.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "CacheMetadata";
							vl = info.getProperty("cachemetadata", "false").toString();
							desc = "Determines whether the provider caches table metadata to a file-based cache database.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "BatchSize";
							vl = info.getProperty("batchsize", "0").toString();
							desc = "Specifies the maximum number of rows included in each batch submitted during batch operations. To submit the entire batch as a single request, set BatchSize to 0 .";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ConnectionLifeTime";
							vl = info.getProperty("connectionlifetime", "0").toString();
							desc = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "ConnectOnOpen";
							vl = info.getProperty("connectonopen", "false").toString();
							desc = "Specifies whether the provider establishes a connection to SAP Cloud for Customer immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "MaxRows";
							vl = info.getProperty("maxrows", "-1").toString();
							desc = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Other";
							vl = info.getProperty("other", "").toString();
							desc = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Pagesize";
							vl = info.getProperty("pagesize", "5000").toString();
							desc = "Specifies the maximum number of records per page the provider returns when requesting data from SAP Cloud for Customer.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "PoolIdleTimeout";
							vl = info.getProperty("poolidletimeout", "60").toString();
							desc = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "PoolMaxSize";
							vl = info.getProperty("poolmaxsize", "100").toString();
							desc = "Specifies the maximum number of connections allowed in the connection pool.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "PoolMinSize";
							vl = info.getProperty("poolminsize", "1").toString();
							desc = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "PoolWaitTime";
							vl = info.getProperty("poolwaittime", "60").toString();
							desc = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "PseudoColumns";
							vl = info.getProperty("pseudocolumns", "").toString();
							desc = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Readonly";
							vl = info.getProperty("readonly", "false").toString();
							desc = "Toggles read-only access to SAP Cloud for Customer from the provider.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "RTK";
							vl = info.getProperty("rtk", "").toString();
							desc = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "Timeout";
							vl = info.getProperty("timeout", "60").toString();
							desc = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "UseClientSidePaging";
							vl = info.getProperty("useclientsidepaging", "true").toString();
							desc = "Whether or  not the Examplesoft ADO.NET Provider for SAP Cloud for Customer should use client side paging.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "UseConnectionPooling";
							vl = info.getProperty("useconnectionpooling", "False").toString();
							desc = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
						
							nm = "UserDefinedViews";
							vl = info.getProperty("userdefinedviews", "").toString();
							desc = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
							chs = "".split(",");
							hs = false;
							if(props.containsKey(nm.toLowerCase())) {
								cp = props.get(nm.toLowerCase());
								cp.description = desc;
								cp.name = nm;
								cp.required = hs;
								cp.choices = chs.length == 1 ? null : chs;
							} else {
								cp = new ConnectionProperty(nm, vl, hs, desc, chs.length == 1 ? null : chs);
							}
							cprops.add(cp);
						
					
		// Converts the collected entries into DriverPropertyInfo objects in list order.
		List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();
		for(int i = 0; i < cprops.size(); i++){
			ConnectionProperty prop = cprops.get(i);
			String name = prop.name;
			// Matched ignoring case, so the entry named "User" is returned as "User " and
			// "Password" as "Password "; no other name is changed.
			if(name.equalsIgnoreCase("user")) {
				name = name + " ";
			}else if(name.equalsIgnoreCase("password")){
				name = name + " ";
			}
			// createPropertyInfo copies the fields as they are, so a null value or null choices
			// stay null in the result.
			dpis.add(createPropertyInfo(
				name, 
				prop.value, 
				prop.required, 
				prop.description, 
				prop.choices
			));
		}				
		
		// An empty array argument makes toArray allocate a correctly sized array of the right
		// type.
		return dpis.toArray(new DriverPropertyInfo[0]);
	}

	/**
	 * Each definition entry becomes one DriverPropertyInfo: field 0 is the name, 3 the value, 4
	 * the comma-separated options, 5 the description and 6 the required flag. An empty definitions
	 * table gives an empty array.
	 */
	private DriverPropertyInfo[] buildPropertyInfo(PropertyDefinitions propertyDefinitions) {
		List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();
		while (propertyDefinitions.hasNext()){
			// Options are split only when they contain a comma: "A,B" gives two choices, while a
			// single "A" or an empty string gives null choices.
			final String options = propertyDefinitions.getField(4);
			dpis.add(createPropertyInfo(
				propertyDefinitions.getField(0), 
				propertyDefinitions.getField(3), 
				propertyDefinitions.getField(6).equalsIgnoreCase("true"),
				propertyDefinitions.getField(5),
				options.indexOf(",") > -1 ? options.split(",") : null
			));
		}
		return dpis.toArray(new DriverPropertyInfo[dpis.size()]);
	}
	
	/**
	 * Puts one property into httpProperties under key, taking the caller's value from properties
	 * when present and clientValue otherwise. An absent key with a null clientValue leaves
	 * httpProperties unchanged.
	 */
	private static void putPropertyValue(Hashtable<String, Object> httpProperties, String propertyKey, Properties properties, String key, String clientValue) {
		Object value = properties.get(key);
		// Every caller in this class passes a lowercased key, so "customizedlog" from the extra
		// names list takes this branch. Its value is stored only when the caller supplied one, and
		// no default is used.
		if(StringUtils.equalsIgnoreCase("CustomizedLog", key)) {
			if(properties.containsKey(key)) {
				//CustomizedLog may hold a stream, so its value is stored as is
				httpProperties.put(key, value);
			}
		} else {
			// A stream is stored as the object itself, because turning it into a string would lose
			// its content.
			if(value instanceof java.io.InputStream) {
				httpProperties.put(key, value);
			} else {
				// containsKey is needed because get alone gives null for an absent key, and
				// toString on null would throw. Example: caller value 100 for "pagesize" is stored
				// as the string "100".
				if(properties.containsKey(key)) {
					httpProperties.put(key, value.toString());
				} else if(clientValue != null) {
					httpProperties.put(key, clientValue);
				}
			}
		}
		
	}

	/**
	 * Used only for keys just read from baseProperties, which as a Hashtable cannot hold null, so
	 * value is never null at this call site.
	 */
	private static void putValue(Hashtable<String, Object> httpProperties, String key, Object value) {
		if(value instanceof java.io.InputStream) {
			httpProperties.put(key, value);
		} else {
			// Non-stream values are stored as strings, so an Integer 5000 is stored as "5000".
			httpProperties.put(key, value.toString());
		}
	}
	
	/**
	 * Builds the JDBC metadata object, setting the value separately so that a null value stays
	 * null instead of being converted.
	 */
	private DriverPropertyInfo createPropertyInfo(final String name, final String value, final boolean required, final String description, final String[] choices) {
		DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
		dpi.value = (value != null) ? value.toString() : null;
		dpi.required = required;
		dpi.description = description;
		dpi.choices = choices;
		return dpi;
	}
	
	/**
	 * A mutable holder for one property's metadata. getPropertyInfo changes its fields in place
	 * when an entry from the URL matches a known name. As an inner, non-static class, each
	 * instance is created in the context of a driver instance.
	 */
	class ConnectionProperty {
		public String name;
		public String value;
		public boolean required;
		public String description;
		public String[] choices;
		
		public ConnectionProperty(final String name, final String value, final boolean required, final String description, final String[] choices) {
			
			this.name = name;
			this.value = value;
			this.required = required;
			this.description = description;
			this.choices = choices;
		}
	}

	/**
	 * Reports false for every URL; the method takes no input.
	 */
	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException on every call, which is unchecked and so is not the
	 * SQLFeatureNotSupportedException the signature declares.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
