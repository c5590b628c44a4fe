/*
 * Builds and sends OAuth 1.0 and 2.0 requests. It signs OAuth 1.0 requests and builds their
 * Authorization headers, assembles OAuth 2.0 authorization URLs and token-request form bodies,
 * posts them through an HttpConnection, and reads tokens back from JSON, XML or form-encoded
 * replies. Every path shares one parameter Vector. Callers and the builders add request parameters
 * to it, executeRequest signs version 1 requests and sends them, and handleResponse empties the
 * Vector, refills it with the response fields and copies any token and token secret into the
 * fields. Version, grant type and signature method are read when a request method runs, so they
 * must be set before calling getAuthorizationUrl, getAccessToken or pollForAccessToken.
 */
package ElveRen;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OAuthClient {

/**
Oauth 1 Protocol or revision <br/>
<ul>
<li>OAuth1 </li>
<li>OAuth2 </li>
</ul>
<p>default: OAuth1</p>
*/
  private int version;
/**
HTTP headers signature method(s). <br/>
<ul>
<li>HMAC-SHA1: HMAC-SHA1 </li>
<li>PLAINTEXT: PLAINTEXT </li>
<li>RSA-SHA1: RSA-SHA1 </li>
<li>HMAC-SHA256: HMAC-SHA256 </li>
</ul>
<p>default: HMAC-SHA1</p>
*/
  private int signatureMethod;

/**
Identifies the client. <p>REQUIRED</p>
*/
  private String clientId;
/**
The client secret or key. <p>REQUIRED</p>
*/
  private String clientSecret;
/**
The authorization or access token.
*/
  private String token;
/**
The secret associated with the authorization token.
*/
  private String tokenSecret;
/**
The callback URL.
*/
  private String callbackUrl;
/**
Specifies the scope of the access request. <p>OPTIONAL</p>
*/
  private String scope;
/**
Whether the grant type parameters are added to access token requests.
*/
  private boolean enabled;
/**
The RSA-SHA1 signature; computed from the key store when not set. <p>OPTIONAL</p>
*/
  private byte[] signatureKey;
/**
The keystore Alias <p>OPTIONAL</p>
*/
  private String keyStoreAlias;
/**
Password for key store <p>OPTIONAL</p>
*/
  private String keyStorePassword;
/**
Private key password <p>OPTIONAL</p>
*/
  private String keyPassword;
/**
Path of the keystore file <p>OPTIONAL</p>
*/
  private String keyStorePath;
/**
Connection settings.
*/
  private RequestConfig config;
/**
Overrides the default "Bearer" token prefix in the Authorization header for OAuth 2.0. <p>OPTIONAL</p>
*/
  private String authHeaderPrefix;
  // Name of the extra parameter sent for basic auth or JWT bearer token requests.
  private String tokenParamName;

  /**
   * When true, getAuthorizationUrl and the code branch of getAccessToken add a redirect_uri
   * parameter. It is the callback URL, or "urn:ietf:wg:oauth:2.0:oob" when the callback URL is
   * empty.
   */
  private boolean sendRedirectUri;
/**
The OAuth 2.0 grant type .authorizationcode .password .implicit .client  <p>default: authorizationcode</p>
*/
  private int grantType;
/**
Indicate how the authorization header should be constructed for a requests signature. Values can be 'Bearer', or custom style. 
*/
  private int authHeaderType;
// boolean value to know the grant type is jwt bearer type
  private boolean jwtBearer;
  /**
   * With jwtBearer, makes getAccessToken send tokenParamName=tokenParamValue, plus client_id and
   * client_secret when sendClientCredentials is set. It also stops the plain client_secret field
   * from being added in the non-hash branch.
   */
  private boolean basicAuth;
  /**
   * The PKCE challenge. It is sent with its method in the authorization URL only when it is not
   * empty.
   */
  private String codeChallenge;
  private String codeVerifier;
  /**
   * Starts as "S256" in both constructors. It is sent only together with a non-empty
   * codeChallenge.
   */
  private String codeChallengeMethod;
  private JsonHelper jsonParser;
  private XmlReader xmlParser;
  /**
   * A caller-supplied body. getAccessToken sends it first, and buildSignatureBaseString signs its
   * fields when contentType is application/x-www-form-urlencoded. For version 2, getAccessToken
   * replaces it with the built form body.
   */
  private String requestBody;
  private String tokenParamValue;
  /**
   * Compared case-insensitively against "application/x-www-form-urlencoded" when deciding whether
   * requestBody joins the signed parameters.
   */
  private String contentType;
  private HttpClientContext logger;
  /**
   * Passed to each connection that createConnection builds. It is null unless the client settings
   * supply an "apicalllimiter" object.
   */
  private RateLimiter apiCallLimiter;
  private boolean trace;
  /**
   * The polling deadline in seconds for pollForAccessToken. Both constructors set it to 120.
   */
  private int timeoutSeconds;
  /**
   * Holds the raw text of the latest reply, including error replies, because executeRequest and
   * pollForAccessToken fall back to the sender's response text when sending throws.
   */
  private String lastResponseBody;
  private String lastResponseHeaders;
  /**
   * When set by the second constructor, createConnection returns this same connection for every
   * request instead of building a new one.
   */
  private HttpConnection connection;
  /**
   * Holds the outgoing request parameters until a reply is handled, then only the reply's fields,
   * which are created with the request flag false.
   */
  private Vector parameters = new Vector();
  /**
   * A parameter with this name renames the redirect parameter in getAuthorizationUrl. Its value
   * becomes the name, and the parameter itself is removed from the list.
   */
  public static String callbackUrlKey = "CallbackUrlKey";
  
  /**
   * Chooses where buildRequestAuthorization places the credentials: 0 gives an Authorization
   * header value, 1 gives a URL with the token in the query.
   */
  private int sendTokenAs = TokenInHeader;
  
  // send token in header or url
  
  private static final int TokenInHeader = 0;
  private static final int TokenInUrl = 1;
  
//   OAuth2 grant types
  private static final int Authorization = 0;
  /**
   * setGrantType maps "code", "password", "implicit", "client", "refresh", "web_server", "saml_1"
   * and "saml_2" onto these values.
   */
  private static final int ResourceOwnerPassword = 1;
  private static final int Implicit = 2;
  private static final int ClientCredentials = 3;
  private static final int RefreshToken = 4;
  private static final int WebServer = 5;
  private static final int SAML1 = 6;
  private static final int SAML2 = 7;
  // signature methods
  private static final int HMAC_SHA1 = 0;
  /**
   * These values are what setSignatureMethod takes, and getSignatureMethod turns them into the
   * names sent as oauth_signature_method.
   */
  private static final int RSA_SHA1 = 1;
  private static final int PLAINTEXT = 2;
  private static final int HMAC_SHA256 = 3;
  
  /**
   * Only read in the basic-auth and JWT-bearer branch of getAccessToken, where it adds client_id
   * and client_secret to the form.
   */
  private boolean sendClientCredentials;


  /**
   * Takes its connection settings, logger and rate limiter from clientSettings. A null
   * clientSettings leaves config null, so createConnection later returns no connection. resetState
   * runs last, so it sets the credentials, the token, the parameters and the version again to
   * their starting values.
   */
  public OAuthClient(ClientSettings clientSettings) throws AuthException {
		
	version = 1;
	signatureMethod = HMAC_SHA1;
	jwtBearer = false;
	basicAuth = false;
	sendTokenAs= TokenInHeader;
	grantType = Authorization;
	codeChallengeMethod = "S256";
	jsonParser = new JsonHelper();
	xmlParser = new XmlReader();
	apiCallLimiter = null;
	enabled = true;
	// The logger and limiter are looked up by the fixed keys "logger" and "apicalllimiter" and
	// cast. An object of another type fails the cast here.
	if (clientSettings != null) {
		this.config = clientSettings.getConfig();
		StringUtils.applySettings(clientSettings.getSettings(), this.config, false);
		this.logger = ((HttpClientContext)clientSettings.getObject("logger"));
		this.apiCallLimiter = ((RateLimiter)clientSettings.getObject("apicalllimiter"));
	}
	timeoutSeconds = 120;
	resetState();
  }

  /**
   * Reuses one connection for every request and takes the logger from it. config stays null on
   * this path, so setConfigValue, setLogFile, setVerbosity and setHideRequestFromLogFile have no
   * effect.
   */
  public OAuthClient(HttpConnection connection) throws AuthException {
	version = 1;
	signatureMethod = HMAC_SHA1;
	jwtBearer = false;
	basicAuth = false;
	sendTokenAs= TokenInHeader;
	grantType = Authorization;
	codeChallengeMethod = "S256";
	jsonParser = new JsonHelper();
	xmlParser = new XmlReader();
	apiCallLimiter = null;
	enabled = true;
	this.connection = connection;
	timeoutSeconds = 120;
	resetState();
	// Read after resetState, because resetState does not touch the logger. The connection must not
	// be null here.
	logger = connection.getLogger();
  }
  
  
  /**
  * Invoked when setting a configuration value.
  *
  * @param name String
  * @param value <p>Return Value:</p>void
  */
  public void setConfigValue(String name, String value) throws AuthException {
	// A silent no-op without config, which is always the case after the connection constructor.
	if (config != null) config.set(name, value);
  }


//  Properties


  public String getClientId() {
    return clientId;
  }

  public void setClientId(String value) {
    clientId = value;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String value) {
    clientSecret = value;
  }


  /**
   * Returns the live Vector, not a copy. After a request it holds the reply's fields, so the index
   * getters below read response values.
   */
  public Vector getParameters() {
    return parameters;
  }
  
  public int getParameterCount() {
	  return parameters.size();
  }
  
  /**
   * Index must lie between 0 and getParameterCount() - 1, or Vector.get throws.
   */
  public String getParameterName (int Index) {
	  return ((OAuthParameter)(parameters.get(Index))).getName();
  }
  
  public String getParameterValue(int Index) {
	  return ((OAuthParameter)(parameters.get(Index))).getValue();
  }

  public String getLastResponseBody () {
	  return lastResponseBody;
  }
  
  public String getLastResponseHeaders() {
	  return lastResponseHeaders;
  }
  /**
   * Values 0 to 3 map to the four names. Any other value set through setSignatureMethod makes this
   * throw, and so does buildAuthorization, which calls it.
   */
  public String getSignatureMethod() throws AuthException {
	
	switch (signatureMethod) {
		
		case HMAC_SHA1:
			return "HMAC-SHA1";
			
		case RSA_SHA1:
			return "RSA-SHA1";
			
		case PLAINTEXT:
			return "PLAINTEXT";
			
		case HMAC_SHA256:
			return "HMAC-SHA256";
			
		default:
			throw OAuthErrors.invalidValue("Unknown signature method.");		
	}
  }

  /**
   * Takes the raw constants 0 to 3. No range check happens until getSignatureMethod runs.
   */
  public void setSignatureMethod(int value) {
	signatureMethod = value;  
  }
 
  public byte[] getSignatureKey() {
    return signatureKey;
  }

  /**
   * A non-null value is sent as the RSA-SHA1 signature without computing one. handleResponse sets
   * it back to null after each reply.
   */
  public void setSignatureKey(byte[] value) {
    signatureKey = value;
  }
 
  public String getKeyStoreAlias() {
    return keyStoreAlias;
  }

  public void setKeyStoreAlias(String value) {
    keyStoreAlias = value;
  }
  
  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public void setKeyStorePassword(String value) {
    keyStorePassword = value;
  }
  
  public String getKeyPassword() {
    return keyPassword;
  }

  public void setKeyPassword(String value) {
    keyPassword = value;
  }
  
  public String getKeyStorePath() {
    return keyStorePath;
  }

  public void setKeyStorePath(String value) {
    keyStorePath = value;
  }
 
  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }

  public String getTokenSecret() {
    return tokenSecret;
  }

  public void setTokenSecret(String value) {
    tokenSecret = value;
  }

  /**
   * A null value is ignored. Otherwise authHeaderType becomes -1, so version 2 headers use this
   * prefix instead of "Bearer". For example, prefix "Token" and token "abc" give "Token abc".
   */
  public void setAuthHeaderPrefix(String value) {
	if (value != null) {
	    authHeaderPrefix = value;
	    authHeaderType = -1;
	}
  }
  
  public String getVersion() {
	return version == 1 ? "1.0" : "2.0";  
  }
  
  /**
   * Only the first character counts: "1.0" and "10" give version 1, while "2.0", "2" or "OAuth2"
   * give version 2. A null value throws.
   */
  public void setVersion(String value) {
	version =  value.startsWith("1") ? 1 : 2;
  }
  
  public void setJwtBearer(boolean value) {
	jwtBearer = value;  
  }
  
  public void setBasicAuth (boolean value) {
	basicAuth = value;
  }
 
  public void setTokenParamValue(String value) {
	tokenParamValue = value;  
  }
  
  public void setCodeVerifier(String value) {
	codeVerifier = value;  
  }
  
  public void setCodeChallenge(String value) {
	codeChallenge = value;
  }
  
  public void setCodeChallengeMethod (String value) {
	  codeChallengeMethod = value;
  }

  public void setCallbackUrl(String value) {
	callbackUrl = value;
  }
 
  /**
   * Matching ignores case, so "Refresh" selects RefreshToken. An unrecognised string leaves the
   * current grant type unchanged.
   */
  public void setGrantType(String value) {
	String lower = value.toLowerCase();
	if (lower.equals("code")) {
		grantType = Authorization;
	} else if(lower.equals("implicit")) {
		grantType = Implicit;
	} else if (lower.equals("password")) {
		grantType = ResourceOwnerPassword;
	} else if (lower.equals("client")) {
		grantType = ClientCredentials;
	} else if (lower.equals("refresh")) {
		grantType = RefreshToken;
	} else if (lower.equals("web_server")) {
		grantType = WebServer;
	} else if (lower.equals("saml_1")) {
		grantType = SAML1;
	} else if (lower.equals("saml_2")) {
		grantType = SAML2;
	}
  }
  
  public void setScope(String value) {
	scope = value;
  }
  
  
  public boolean isEnabled() {
	return enabled;
  }
  
  public void setEnabled(boolean value) {
	enabled = value;
  }
//  Properties
  
  /**
  Sets the log file in the connection settings.
   
  @param value String 
  <p>Return Value:</p>void
 */
  
  public void setLogFile(String value) {
	  // Any exception from config.set is swallowed, so a rejected log file setting never reaches
	  // the caller.
	  try {
		  if (config != null) config.set("logfile", value);
	  } catch (Exception e) {
			
	  }
  } 
  
  
  /** 
  Sets the logging verbosity in the connection settings.
  @param value  String
  <p>Return Value:</p>void
  */
  
  public void setVerbosity(String value) {
	  try {
		  if (config != null) config.set("verbosity", value);
	  } catch (Exception e) {
			
	  }
  }
  
  /**
  Indicates whether the HTTP request and headers should be hidden from the log file.
   @param value  boolean
  
   <p>Return Value:</p>void
  */  
  
  public void setHideRequestFromLogFile (Boolean value) {
	  try {
		  if (config != null) config.set("hiderequestfromlogfile",value ? "true" : "false");
	  } catch (Exception e) {
			
	  }
  }  

  /**
   * Whole seconds since the epoch, truncated. For example, 5,250 ms gives 5.
   */
  public long getTimestamp() {
	  return System.currentTimeMillis() / 1000L;  
  }
  
  /**
   * Public entry to the signing text, computed from the current parameter list, requestBody and
   * version exactly as buildAuthorization uses it.
   */
  public String getSignatureBaseString (String httpMethod, String url) throws AuthException {
	return buildSignatureBaseString(httpMethod,url);  
  }
  
  
  /**
   * Clears the credentials, the token pair and all parameters. It sets authHeaderType to 0, which
   * selects the "Bearer" prefix.
   */
  private void resetState() {
	  callbackUrl = "";
	  clientId = "";
	  clientSecret = "";
	  parameters.clear();
	  signatureMethod = HMAC_SHA1;
	  token = "";
	  tokenSecret = "";
	  version = 1;
	  sendTokenAs = TokenInHeader;
	  grantType = Authorization;
	  authHeaderType = 0;
  }
  
  
/**
Find parameter index for a given name
*/
  private int findParameterIndex(String name, boolean encoded) {
    // Only the searched name is lowercased. Stored names are compared as stored, so a parameter
    // saved as "Scope" is not found by a search for "scope".
    name = name.toLowerCase();

    for (int i = 0; i < parameters.size(); i++) {
      OAuthParameter p = (OAuthParameter)(parameters.get(i));

      // The encoded argument is matched against isRequestParam, so a search with true skips the
      // response fields that handleResponse stores.
      if (p.isRequestParam() == encoded && p.getName().equals(name))
        return i;
    }

    return -1;
  }

  /**
   * An existing request parameter always wins, so a value a caller set earlier with setParameter,
   * such as a fixed oauth_nonce, is kept. An empty or null value is never added.
   */
  private void addParameterIfAbsent(String name, String value) {
	  
	  if (findParameterIndex(name, true) < 0 && !StringUtils.isEmpty(value))
	  		parameters.add(new OAuthParameter(name, value));
  }
  
  /**
  Sort a list of strings, ascending
  @param list Sort this
  */
    private void sortParameters(Vector list) {
    	// An in-place bubble sort of "name=value" strings: by name first, then by value when the
    	// names are equal. For example, "b=2", "a=3", "a=1" ends as "a=1", "a=3", "b=2". The
    	// comparison is String.compareTo, so upper-case letters sort before lower-case ones.
    	int l = list.size();
		for (int i = 0; i < l; i ++) {
			for (int j = l - 1; j > i; j --) {
				String v1 = (String)list.get(j - 1);
				String v2 = (String)list.get(j);
				// find the name and value of each string
				int p1 = v1.indexOf('=');
				String n1;
				String r1;
				if (p1 != -1) {
					n1 = v1.substring(0, p1);
					r1 = v1.substring(p1 + 1);
				} else {
					n1 = v1;
					r1 = "";
				}
				int p2 = v2.indexOf('=');
				String n2;
				String r2;
				if (p2 != -1) {
					n2 = v2.substring(0, p2);
					r2 = v2.substring(p2 + 1);
				} else {
					n2 = v2;
					r2 = "";
				}
				// An entry without '=' is treated as having an empty value, and in that case the
				// stored element is rewritten with a trailing '='.
				if (p1 == -1) list.setElementAt((v1 + "="), j-1);
				if (p2 == -1) list.setElementAt((v2 + "="), j);
				if (n1.equals(n2) == false) {
					boolean swap = (n1.compareTo(n2) > 0);
					if (swap) {
						list.setElementAt(v2, j - 1);
						list.setElementAt(v1, j);
					}	
				} else {
					boolean swap = (r1.compareTo(r2) > 0);
					if (swap) {
						list.setElementAt(v2, j - 1);
						list.setElementAt(v1, j);
					}
				}
			}
		}
    }

	/**
	Split a string at the separator and add the parts to the given vector
	@param s String to split
	@param sep Separator
	@param vec Receives the parts
	*/
    private void splitParameters(String s, String sep, Vector vec) {
	  // StringUtils.split may return null, for example on empty input, and in that case nothing is
	  // added to vec.
	  String pa[] = StringUtils.split(s, sep);

	  if (pa == null) return;

      for (int i = 0; i < pa.length; i ++) {
		  vec.add(pa[i]);
      }
	}
    
    /**
    	Build the base string. 
    */
    private String buildSignatureBaseString(String httpMethod, String url) throws AuthException {
      StringBuffer b = new StringBuffer();

      b.append(httpMethod.toUpperCase());
      b.append('&');

      //
      // Build the absolute URL
      //

      if (url.indexOf("://") < 0)  url = "http://" + url;
      int p2 = url.indexOf("://") + 3;

      String urlOnly = url.substring(0, p2).toLowerCase();
	  // Only the http and https schemes are accepted, compared case-insensitively because urlOnly
	  // was lowercased.
	  if (!(urlOnly.equals("http://") || urlOnly.equals("https://")))
     		throw OAuthErrors.invalidUrl("Invalid URL.");
	  
	  // Add encoded scheme
	  b.append(encodeParameter(urlOnly, version));
	  
	  String url2 = url.substring(p2);
	  // The host ends at the first '/', or at '?' when there is no path, or at the end of the
	  // string.
	  int p3 = url2.indexOf('/');
	  if (p3 < 0) p3 = url2.indexOf('?');
	  if (p3 < 0) p3 = url2.length();

	  String host = url2.substring(0, p3).toLowerCase();
	  
	  if (host.length()<=0)
     		throw OAuthErrors.invalidUrl("Invalid URL.");
	  
	  String afterHost = "";
	  if (p3 < url2.length()) afterHost = url2.substring(p3);
	  
	  // Add encoded host string (remove default port)
	  int p4 = host.indexOf(':');
		// Only the default port of the matching scheme is dropped: "a.com:443" over https becomes
		// "a.com", but "a.com:8443" stays as it is.
		if (p4 > 0) {
		  if ((urlOnly.equals("http://") && host.substring(p4+1).equals("80")) ||
		  	   (urlOnly.equals("https://") && host.substring(p4+1).equals("443")))
		  		host = host.substring(0, p4);
		}
		
		b.append(encodeParameter(host, version));
	  
	  	// Add the path; the query string goes to the parameter list
	  	
	  	String otherParam = "";
	  	// The path keeps its case. Everything after the first '?' is held back so that its pairs
	  	// are sorted with the other parameters.
	  	if (afterHost.length() > 0) {
	  		int p5 = afterHost.indexOf('?');
	  		if (p5 < 0) b.append(encodeParameter(afterHost, version));
	  		else {
	  			b.append(encodeParameter(afterHost.substring(0, p5), version));
	  			otherParam = afterHost.substring(p5 + 1);
	  		}
	  	}
	  	
	  	b.append('&');
	    //
	    // Build the parameter list
	    //

	  	Vector v = new Vector();
	  	// Response fields, which are not request parameters, and any realm parameter are excluded
	  	// from the signed set.
	  	for (int i = 0; i < parameters.size(); i ++) {
	    	OAuthParameter p = (OAuthParameter)(parameters.get(i));
	    	if (!p.isRequestParam()) continue;
	    	if (p.getName().equals("realm")) continue;
	    	v.add(encodeParameter(p.getName(), version) + '=' + encodeParameter(p.getValue(), version));
	    }
	  	// check for url query string parameters and form parameters
	    if (!StringUtils.isEmpty(requestBody) && !StringUtils.isEmpty(contentType)){
	    	String type = contentType.toLowerCase();
	    	if (type.equals("application/x-www-form-urlencoded")) {
	    		if (otherParam.length() > 0) otherParam = otherParam + "&";
	    		otherParam = otherParam + requestBody;
	    	}
	    }
	    
	    
	   if (otherParam.length() > 0)   {
	    		Vector other = new Vector();
	    		splitParameters(otherParam, "&", other);
	    		Vector p1 = new Vector();
	    		for (int i = 0; i < other.size(); i ++) {
	    			p1.clear();
	    			splitParameters((String)other.get(i), "=", p1);
	    			if (p1.size() >= 1) {
	    				// The query and body pairs are added as they appear, without encoding them
	    				// again, while the request parameters above are encoded first. A pair
	    				// without '=' becomes "name=".
	    				v.add(p1.get(0)+"="+((p1.size() < 2) ? "" : p1.get(1)));
	    			}
	    		}
	    	}
	    
	    if (v.size() > 0) {
	    		StringBuffer sb1 = new StringBuffer();
	    		// Sorting runs on the joined "name=value" strings, so every source takes part in
	    		// one order.
	    		sortParameters(v);
	    		for (int i = 0; i < v.size(); i ++) {
	    			// A '+' in a pair becomes "%20" before the whole list is encoded once more.
	    			String s = StringUtils.replace((String)v.get(i), "+", "%20");
	    			sb1.append(s);
	    			if (i != v.size() - 1) sb1.append('&');
	    		}
	    		// When no parameters exist, the string ends with the trailing '&' added above and
	    		// nothing after it.
	    		b.append(encodeParameter(sb1.toString(), version));
	    }
	   return b.toString();   
    }
    
    /**
     * Adds the standard oauth_* fields unless the caller supplied them, then adds oauth_signature
     * and serialises every request parameter. usage 0 gives an "OAuth " header value with quoted,
     * comma-separated pairs, and usage 1 gives a '&'-joined query fragment.
     */
    private String buildAuthorization (String httpMethod, String  url , int usage) throws AuthException {
      addParameterIfAbsent("oauth_token", token);
      addParameterIfAbsent("oauth_version", getVersion());
      addParameterIfAbsent("oauth_signature_method", getSignatureMethod());
      addParameterIfAbsent("oauth_consumer_key", getClientId());
      addParameterIfAbsent("oauth_timestamp", "" + getTimestamp());
      addParameterIfAbsent("oauth_nonce", StringUtils.createNonce());
 
      // The token secret is decoded and encoded again, with any '+' first written as %2B so that
      // the decode step leaves a plus sign rather than a space.
      String js = getTokenSecret().replace("+", "%2B");
      String texttoescape= StringUtils.decode(js); 
      String postUrlSig = StringUtils.encode(texttoescape, true);
      // The signing key is encodedClientSecret&encodedTokenSecret. With an empty token secret it
      // still ends in '&'.
      String signingKey = StringUtils.encode(this.clientSecret, true) + "&" + postUrlSig;
    
      if ( signatureMethod == PLAINTEXT)
         addParameterIfAbsent("oauth_signature", signingKey);
      else {

      // Non-PLAINTEXT methods sign the base string built from the parameter list, which by now
      // includes the oauth_* fields added above.
      byte[] txt = StringUtils.toBytes(buildSignatureBaseString(httpMethod, url));
      
      // HMAC is computed with the named MessageDigest and Base64-encoded. A missing digest
      // algorithm is reported as an error that wraps the original exception.
      if (signatureMethod == HMAC_SHA1) {
    	byte[] secret = StringUtils.toBytes(signingKey);
    	try { 
    	   addParameterIfAbsent("oauth_signature", StringUtils.base64Encode(HmacUtils.hmac(java.security.MessageDigest.getInstance("SHA1"),HmacUtils.prepareKey(java.security.MessageDigest.getInstance("SHA1"), secret), txt)));  
    	} catch (Exception e) {
        	throw ErrorFactory.wrap(e, OAuthErrors.builder("Cryptographic packages not available, unable to compute HMAC.").build());
    	}
      } else if (signatureMethod == HMAC_SHA256) { 
    	    byte[] secret = StringUtils.toBytes(signingKey);
        	try { 
        	   addParameterIfAbsent("oauth_signature", StringUtils.base64Encode(HmacUtils.hmac(java.security.MessageDigest.getInstance("SHA-256"),HmacUtils.prepareKey(java.security.MessageDigest.getInstance("SHA-256"), secret), txt)));  
        	} catch (Exception e) {
            	throw ErrorFactory.wrap(e, OAuthErrors.builder("Cryptographic packages not available, unable to compute HMAC.").build());
        	}
      } else if (signatureMethod == RSA_SHA1) {
    	  
    		// The RSA signature is computed from the key store and cached in signatureKey until
    		// handleResponse clears it with the parameter list. An empty key store path is passed
    		// on as "*".
    		if (getSignatureKey() == null) {
    			RsaSigner c = new RsaSigner();
    			c.setInput(getSignatureBaseString (httpMethod, url ));
    			c.setInputFormat(0);
    			c.prepare();
    		    c.setKeyStoreAlias(getKeyStoreAlias ());	 
    		    c.setKeyStorePassword(getKeyStorePassword ());	  
    		    c.setKeyPassword(getKeyPassword ());	  
    		    String path = StringUtils.defaultIfEmpty(getKeyStorePath (),"*");
    		    c.setKeyStorePath(path);
    		    c.sign();
    		    setSignatureKey(c.getSignature());
    		}
    	    try {			
				addParameterIfAbsent("oauth_signature", StringUtils.base64Encode(getSignatureKey()));
			} catch (Exception e) {
				throw ErrorFactory.wrap(e, OAuthErrors.builder("Unable to set the oauth signature.").build());
			}
      		
      }
  	}
      // The quoted form produces, for example, OAuth oauth_token="t",oauth_nonce="n" with no
      // spaces after the commas.
      StringBuffer s = new StringBuffer();
      // Build the Authorization header value without whitespaces, or the URL query
	  String eqstr = "=\"";
      String seperator = "\",";
      
      // Any usage other than 0 or 1 keeps the quoted separators but drops the "OAuth " prefix.
      if (usage == TokenInHeader) { 
       s.append("OAuth ");
      } else if (usage == TokenInUrl) {
       eqstr = "=";
       seperator = "&";
      }
    
    for (int i = 0; i < parameters.size(); i ++) {
    	OAuthParameter p = (OAuthParameter)(parameters.get(i));
    	if (p.isRequestParam())  {
    		s.append(p.getName());
    		s.append(eqstr);
    		s.append(encodeParameter(p.getValue(), version));
 		   s.append(seperator);
    	}
    }
    // The final character, either a trailing ',' or '&', is cut off. When no request parameters
    // exist, the header form is reduced to "OAuth".
    return s.substring(0,s.length() - 1);
    }
    	
    
    /**
     * Every request sent through this method is a POST. Version 1 requests get their OAuth
     * Authorization header first, signed for POST and this URL. The reply, or the error text after
     * a failure, is stored in lastResponseBody and handed to handleResponse.
     */
    private void executeRequest(String url, HttpConnection connection, HttpExchange exchange) throws AuthException {
        
    	
        AuthException ex = null;
        String body = null;
        HttpSender executor = new HttpSender();

    try {	
        // Version 2 requests carry their credentials in the form body or in a Basic header that
        // the caller has already set.
        if (version == 1) {
        	String authz = buildAuthorization(
              "POST", url, TokenInHeader);
        	connection.setAuthorization(authz);
        }
        
        connection.setUrl (url);
        body = executor.send(exchange,"POST");
    
    } catch (AuthException e) {
    	ex = e;
    } finally {
    	// When send throws, body stays null, so the sender's response text is used and an error
    	// reply can still be parsed for its error fields.
    	if (body == null) body = executor.getResponseText();
    	lastResponseBody = body;
    }
      
      Vector h = connection.getResponseHeaders(); 
      boolean commaParam = true;

      // commaParam is true only when the connection reports no response headers. Only then does
      // handleResponse collect error details from the body fields.
      if (h != null && h.size() > 0) commaParam = false;
      handleResponse(ex, exchange, body, commaParam);
     }	

  /**
   * Replaces the parameter list with the reply's fields, parsing JSON when the body starts with
   * '{', XML when it starts with '<', and name/value pairs otherwise. It copies the token and
   * token secret out of those fields. Afterwards it raises the request error, if there was one,
   * with the error details it collected.
   */
  private void handleResponse (AuthException ex,HttpExchange exchange, String body, boolean commaParam) throws AuthException {
	  String error = "";
	  String desc = "";
	  String uri = "";
  
	   // A failed request with an empty body rethrows its original error, and the parameter list
	   // is not cleared in that case.
	   if ( ex!= null && StringUtils.isEmpty(body)) throw ex;
      try {
        // Clearing here throws away the request parameters, including any nonce and signature
        // (the cached RSA one too), before the next request.
        parameters.clear();
        signatureKey = null;
        String b = body.trim();
        
        // Only top-level JSON members are read. Members whose type is NULL are skipped, so a field
        // such as "refresh_token": null leaves no parameter behind.
        if (b.startsWith("{")) {
        	jsonParser.reset();
        	jsonParser.setBuildDom(true); 
        	jsonParser.config("StringProcessingOptions=3");
        	jsonParser.parse(b);
        	jsonParser.setXPath("/");
        	for (int i=0;i<jsonParser.getChildCount();i ++) {
        		jsonParser.setXPath(jsonParser.getXPath() + "/" + jsonParser.getChildPath(i));
        		if (!StringUtils.equalsIgnoreCase(jsonParser.getElementType(), "NULL")) {
        			String s = jsonParser.getElementName();
        			String v1 = jsonParser.getElementValue();
        			parameters.add(new OAuthParameter(s, v1, false));
        		}
        		jsonParser.setXPath("/");
        	}
        } else if (b.startsWith("<")) {
        	// Only the direct children of the XML root are read, as child name and text.
        	xmlParser.reset();
        	xmlParser.setBuildDom(true);
        	xmlParser.config("StringProcessingOptions=1");
        	xmlParser.parse(b);
        
        	xmlParser.setXPath("/"); // Set search to the top of the xml document.
        	for (int i=0; i< xmlParser.getChildCount(); i ++) {
        		String s = xmlParser.getChildName(i);
      		    String v1 = xmlParser.getChildText(i);
      		    parameters.add(new OAuthParameter(s, v1, false));
        	}
        } else {

        	// The vn and vv lists are filled in step, and entry i of each forms one response
        	// field.
        	Vector vn = new Vector();
        	Vector vv = new Vector();
        	StringUtils.parsePairs(b, vn, vv,3);
            for (int i = 0; i < vn.size(); i ++)
              parameters.add(new OAuthParameter((String)vn.get(i), (String)vv.get(i), false));
        	}
      
        // Pick up the token and token secret from the response
      
        for (int i = 0; i < parameters.size(); i ++) {
          OAuthParameter p = (OAuthParameter)(parameters.get(i));
      
          if (!p.isRequestParam()) {
            String name = p.getName().toLowerCase();
      
            // Any of oauth_token, access_token or token, compared without case, replaces the
            // token. When several are present, the last one in the list wins.
            if (name.equals("oauth_token") || name.equals("access_token") || name.equals("token")) setToken(p.getValue());
            else if (name.equals("oauth_token_secret"))  setTokenSecret(p.getValue());
       
            }
          }
          } catch (Exception ee) {
              	// A parse failure becomes the thrown error only when the request succeeded.
              	// Otherwise the request error is raised below, using whatever fields were read.
              	if (ex == null) throw ErrorFactory.fromThrowable(ee);  
          }
           
      
          if (ex != null) {
          // Field names are matched by substring in a fixed order: description or message first,
          // then uri or url, then error or code. So "error_description" goes to desc and
          // "error_uri" goes to uri. For {"error":"invalid_grant","error_description":"bad"},
          // error becomes "invalid_grant" and desc becomes "bad".
          if (commaParam) {
          for (int i = 0; i < parameters.size(); i ++) {
            OAuthParameter p = (OAuthParameter)(parameters.get(i));
            if (!p.isRequestParam())   {
                String s1 = p.getName().toLowerCase();
                String v1 = p.getValue();

                if (StringUtils.isEmpty(v1)) continue;

                // Several matching fields are joined with single spaces, and empty values are
                // skipped.
                if (s1.contains("description") || s1.contains("message")) desc = desc + (desc.length() == 0 ? "" : " ") + v1;
                else if (s1.contains("uri") || s1.contains("url") ) uri = uri + (uri.length() == 0 ? "" : " ") + v1;
                else if (s1.contains("error") || s1.contains("code") ) error = error + (error.length() == 0 ? "" : " ") + v1;
            }  
          }
          }
          // Receives empty strings whenever the reply had headers or the body yielded no matching
          // fields.
          AuthHelper.raiseError(ex, exchange, error, desc, uri);
        }
      
      }
  
  
  /**
	Add or replace a parameter
  */

  public void setParameter(String name, String value) {
    // Replaces the value of an existing request parameter with the same name, or appends a new
    // one. The request builders' addParameterIfAbsent calls then keep this value.
    int index = findParameterIndex(name, true);
    
    if (index>= 0) (((OAuthParameter)parameters.get(index))).setValue(value);
    else parameters.add(new OAuthParameter(name, value));
  }
  
  // Utilities
  public static String sha256Hex(String hashingElement) {
	    // Returns the SHA-256 of the UTF-8 bytes as lowercase hex, two digits per byte, so the
	    // result is always 64 characters. Any exception gives the empty string instead.
	    try{
	        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
	        byte[] hashInBytes = messageDigest.digest(hashingElement.getBytes("UTF-8"));
	 
	        StringBuffer sb = new StringBuffer();
	        for(int i=0 ; i<hashInBytes.length ; i++) {
	            int current = hashInBytes[i] & 0xff;
	            
			String s = Integer.toHexString(current);
			// Integer.toHexString drops the leading zero, so a byte of 0x0a would give "a" without
			// the padding added here.
			if (s.length() == 1) sb.append('0');
			sb.append(s);
	        }
	 
	        return sb.toString();
	    } catch (Exception ex) {
	        return "";
	    }

  }
  
  
  /**
   * Requests a token from getATUrl. Version 1 sends only the signed Authorization header, with an
   * optional oauth_verifier. Version 2 builds a form body from the grant type, the verifier (used
   * as the code or assertion), refreshToken and the credential options, and merges it with the
   * body table. For version 2, body must not be null. The reply updates token and tokenSecret
   * through executeRequest.
   */
  public void getAccessToken(String getATUrl, String verifier, String refreshToken, boolean sendHash, boolean useBasicAuth, boolean sendClientCreds, Hashtable header, Hashtable additionalArgs, Hashtable body) throws AuthException {
	
	    // Uses the shared connection when one was given. Otherwise it builds a new one from
	    // config.
	    HttpConnection connection  =  createConnection(config, this.connection);
	    // tokenParamName, when set, is masked in logged requests along with the usual secret
	    // fields.
	    configureConnection(connection, tokenParamName);
	    HttpExchange exchange = new HttpExchange(connection);
	    
	    // The Basic value is Base64 of "clientId:clientSecret". Client credentials then set the
	    // header back to empty in the finally block below.
	    if (useBasicAuth) {
	      String cred = StringUtils.base64EncodeString(clientId + ":" + clientSecret);
	      connection.setAuthorization("Basic " + cred);
	    }
	    
	    exchange.setAuthenticator(new ClientAuthenticator());
	    
	    // A preset requestBody is sent as given for version 1. For version 2 it is replaced by the
	    // form built below.
	    if (!StringUtils.isEmpty(requestBody)) {
	    	exchange.setRequestBody(requestBody);
	    	connection.setContentType(contentType);
	    }
	    
	    if (header != null) {
	        Enumeration keys = header.keys();
	        while (keys.hasMoreElements()) {
	        	String key = keys.nextElement().toString();
	        	String value = header.get(key).toString();
	        	connection.addHeader(key, value);
	        }
	    }
	    
	    // This check runs after the connection setup and header copying, so those steps happen
	    // even when the URL is missing.
	    if(StringUtils.isEmpty(getATUrl)) throw OAuthErrors.missingArgument("No access token URL specified.");
	    
	    // Version 1 requires both client credentials before sending. The verifier is added only
	    // when it is not empty.
	    if (version == 1) {
	    	if (!StringUtils.isEmpty(verifier)) addParameterIfAbsent("oauth_verifier", verifier);
	    	if(StringUtils.isEmpty(this.clientId)) throw OAuthErrors.missingProperty("No client Id specified in ClientId property.");
	    	if(StringUtils.isEmpty(this.clientSecret)) throw OAuthErrors.missingProperty("No client secret specified in ClientSecret property.");
	    } else if (version == 2) {
	      StringBuffer sb = new StringBuffer();
	      
	      // Basic-auth and JWT-bearer modes send tokenParamName=tokenParamValue. It is skipped
	      // without a name, or with an empty value, which addParameterIfAbsent ignores.
	      if (basicAuth || jwtBearer) {
	    	  if (tokenParamName != null) addParameterIfAbsent(tokenParamName, tokenParamValue);
	    	  if (sendClientCredentials) {
	    		  addParameterIfAbsent("client_id", clientId);
	    		  addParameterIfAbsent("client_secret", clientSecret);
	    	  }
	      } 
	      
	      // The JWT-bearer grant skips all the grant-type handling below, so only the fields set
	      // above and the JWT grant_type are sent.
	      if (jwtBearer) {
	    	  addParameterIfAbsent("grant_type","urn:ietf:params:oauth:grant-type:jwt-bearer");
	      } else {
	    	//code to get AToken
		      if (this.grantType == Implicit) throw OAuthErrors.invalidValue("Invalid authorization grant type."); 
		      else if (this.grantType == Authorization) {
		    	  // The authorization-code grant requires the verifier, which is sent as the code
		    	  // parameter.
		    	  if (StringUtils.isEmpty(verifier)) throw OAuthErrors.missingArgument("No AuthorizationCode specified.");
		      }
		      
		      // Client credentials go in the form only when no Basic header was set. With
		      // sendHash, a hash field is sent in place of client_secret.
		      if (!useBasicAuth && sendClientCreds) {
		    	  addParameterIfAbsent("client_id", clientId);
		    	  // The hash is the SHA-256 hex of clientSecret|verifier. For example, secret "s"
		    	  // and verifier "v" hash the text "s|v". The refresh grant hashes the refresh
		    	  // token instead, further below.
		    	  if (sendHash) {
		    		  if (this.grantType != RefreshToken) {
		    			  addParameterIfAbsent("hash", sha256Hex(clientSecret + "|" + verifier));
		    		  }
		    	  } else if (!basicAuth) {
		    	 	  addParameterIfAbsent("client_secret", this.clientSecret);
		    	  }
		      }
		      
		      // The refresh and SAML grants send no code or redirect_uri. The SAML assertion is
		      // added in the switch below.
		      if (this.grantType == RefreshToken || this.grantType == SAML1 || this.grantType == SAML2) {
		    	  if (this.grantType == RefreshToken) {
		    		  if (StringUtils.isEmpty(refreshToken)) throw OAuthErrors.missingArgument("RefreshToken is required to refresh the access token.");
		    		  addParameterIfAbsent("refresh_token", refreshToken);
		    		  if (sendHash) {
		    			  addParameterIfAbsent("hash", sha256Hex(clientSecret + "|" + refreshToken));
		    		  }
		    	  }
		      } else {
		    	  // All other grant types send code=verifier, which addParameterIfAbsent omits
		    	  // when the verifier is empty, for example for password or client credentials.
		    	  addParameterIfAbsent("code", verifier);
		    	  if (sendRedirectUri) {
		    		  if (StringUtils.isEmpty(callbackUrl)) {
		    			  addParameterIfAbsent("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
		    		  } else {
		    			  addParameterIfAbsent("redirect_uri", callbackUrl);
		    		  }
		    	  }
		    	  if (!StringUtils.isEmpty(codeVerifier)) {
		    		  addParameterIfAbsent("code_verifier", codeVerifier);
		    	  }
		      }  
		      // With enabled false, no grant_type, type or assertion field is sent at all.
		      if (this.isEnabled()) {
			      switch (this.grantType) {
				       case Authorization:
				    	   addParameterIfAbsent("grant_type", "authorization_code");
				    	   break;
				       case ResourceOwnerPassword:
				    	   addParameterIfAbsent("grant_type", "password");
				    	   break;
				       case ClientCredentials:
				    	   addParameterIfAbsent("grant_type", "client_credentials");
				    	   break;
				       case RefreshToken:
				    	   addParameterIfAbsent("grant_type", "refresh_token");
				    	   break;
				       case WebServer:
				    	   // The web-server grant sends type=web_server instead of a grant_type
				    	   // field.
				    	   addParameterIfAbsent("type", "web_server");
				    	   break;
				       case SAML1:
				    	   addParameterIfAbsent("grant_type", "urn:ietf:params:oauth:grant-type:saml1_1-bearer");
				    	   // The assertion comes from the verifier argument, or from the
				    	   // "verifier" config value when that argument is empty.
				    	   addParameterIfAbsent("assertion", StringUtils.defaultIfEmpty(verifier, (config != null) ? config.get("verifier") : ""));
				    	   break;
				       case SAML2:
				    	   addParameterIfAbsent("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer");
				    	   addParameterIfAbsent("assertion", StringUtils.defaultIfEmpty(verifier, (config != null) ? config.get("verifier") : ""));
				    	   break;
				      }
		      }         
	      }	
	      
	      // Builds name=value& pairs from the request parameters. A body-table entry whose key
	      // equals the encoded name replaces the parameter's value as given, without encoding. For
	      // example, parameter code=xyz with body {"code":"abc"} sends code=abc.
	      String cp = "";
	      Vector RemovedItems = new Vector();
	      
	      for (int i = 0; i < parameters.size(); i ++) {
	    	  OAuthParameter p = (OAuthParameter)parameters.get(i);
	    	  if (p.isRequestParam()) {
	    		  String pn = encodeParameter(p.getName(), version);
	    		  sb.append(pn);
	    		  sb.append('=');
	    		  // Keys used as overrides are remembered, so the loop below does not append them
	    		  // a second time.
	    		  if (body.containsKey(pn)) {
	    			  cp = (String)body.get(pn);
	    			  RemovedItems.add(pn);
	    		  } else {
	    			  cp = encodeParameter(p.getValue(), version);
	    		  }
	    		  sb.append(cp);
	    		  sb.append('&');
	    	  }
	      }
	      
	      // The remaining body-table entries are appended raw, in Hashtable order, without
	      // encoding.
	      Enumeration keys = body.keys();

	      while (keys.hasMoreElements()) {
	    	  String key = (String)keys.nextElement();
	    	  
	    	  if (RemovedItems.contains(key)) continue;
	    	  sb.append(key);
	    	  sb.append('=');
	    	  sb.append(body.get(key));
	    	  sb.append('&');
	      }
	     // The trailing '&' is dropped. An empty form is sent as an empty body.
	     if (sb.length() > 0) {
	    	 exchange.setRequestBody(sb.substring(0,sb.length()-1));
	     } else {
	    	 exchange.setRequestBody("");  
	     }
	     // Overrides any contentType set with setRequestBody, for every version 2 request.
	     connection.setContentType("application/x-www-form-urlencoded");
	  }
	  try { 
	      executeRequest(getATUrl, connection, exchange);
	  }
	  finally {
		  // Runs even when the request fails, so the headers of an error reply can still be read.
		  lastResponseHeaders = exchange.getResponseHeaders();
		  //For client credentials, clear the connection's authorization
		  if (this.grantType == ClientCredentials) {
			  // Clears the Authorization header for client credentials, so a reused shared
			  // connection does not carry the Basic header into the next request.
			  connection.setAuthorization("");
		  }
		  exchange.close();
	  } 
  }
  
  
  /**
   * Sends to pollUrl over and over until a token arrives or timeoutSeconds pass, sleeping 500 ms
   * between attempts. When each request returns at once, 120 seconds allows roughly 240 attempts.
   */
  public void pollForAccessToken(String pollUrl) throws AuthException {
	    if(StringUtils.isEmpty(pollUrl)) throw OAuthErrors.missingArgument("No access token URL specified.");
		HttpConnection connection  =  createConnection(config, this.connection);
		configureConnection(connection);
		
		connection.setUrl(pollUrl);
        HttpExchange exchange = new HttpExchange(connection);
        
		// timedOut becomes 1 once compareDates reports the current time past the deadline. The
		// loop runs at least once, even with a timeout of zero.
		int timedOut = 0;
		Date now = StringUtils.now();
		Date timeoutAt = StringUtils.addSeconds(now, timeoutSeconds);
		boolean t = true;

	    do {
		    AuthException ex = null;
		    HttpSender executor = new HttpSender();
		
			try {
		      
				// A failed send keeps its error and stores the sender's response text, so a
				// pending reply is read rather than thrown.
				lastResponseBody = executor.sendAndReadText(exchange);
			} catch (AuthException e) {
				ex = e;
				lastResponseBody = executor.getResponseText();
			} 
			  
			now = StringUtils.now();
			timedOut = (StringUtils.compareDates(now, timeoutAt) == 1) ? 1 : 0;
  
        
            Vector h = connection.getResponseHeaders(); 
            boolean commaParam = true;

            // Each call to handleResponse clears the parameter list and refills it from the latest
            // reply.
            if (h != null && h.size() > 0) commaParam = false;
            // An error response that carries a body, such as authorization_pending, is read
            // without raising it, so it is retried until the timeout.
            handleResponse(StringUtils.isEmpty(lastResponseBody) ? ex : null, exchange, lastResponseBody, commaParam);
			// Only an empty token keeps the loop going.
			if (StringUtils.isEmpty(token) && !(timedOut != 0)) {
				// The loop goes on only while the token is empty and the deadline has not passed.
				// A token left from an earlier call also ends it after one request, because the
				// token is not cleared here.
				final long sleepTime = 500;
				try {
					Thread.sleep(sleepTime);
				} catch (Exception ex1) {
					ErrorTracer.trace(ex1);
				}
			}
			else t = false;
		} while(t);
		// Raised only when the deadline passed and no token was found. The error carries a fixed
		// code.
		if (timedOut != 0 && StringUtils.isEmpty(token)) throw  ErrorFactory.fromError(OAuthErrors.builder("Timeout. Please try again.").setCode(327681).build());
	}

  
	  /**
	   * Builds the authorization value for a request.
	   * @param httpMethod the HTTP method for the connection
	   * @param url the URL to request
	 * @throws AuthException 
	  */
  public String buildRequestAuthorization(String httpMethod, String url) throws AuthException {
	  StringBuffer authzbuf = new StringBuffer();
	  
	  // An empty URL in URL mode yields only the credential fragment, with no URL in front of it.
	  if (sendTokenAs == TokenInUrl) {
		  if (!StringUtils.isEmpty(url)) {
			  authzbuf.append(url);
			  if (url.indexOf('?') < 0) {
				  authzbuf.append('?');
			  } else {
				  authzbuf.append('&');
			  }
		  }
	  }
	  
	  if (version == 1) {
		  authzbuf.append(buildAuthorization(httpMethod, url, sendTokenAs));
	  } else if (version == 2) {
		  //Prepare for OAuth2
		  if (sendTokenAs == TokenInUrl) {
			  authzbuf.append("access_token=");
			  authzbuf.append(encodeParameter(getToken(), version));
		  } else if (sendTokenAs == TokenInHeader) {
			  // The buffer is rebuilt from scratch, so a version 2 header value never includes the
			  // URL. authHeaderType 0 gives "Bearer <token>".
			  authzbuf = new StringBuffer();
			  if (authHeaderType == 0) {
				  authzbuf.append("Bearer ");
				  authzbuf.append(getToken());
			  } else {
				  // A custom prefix was set
				  if (authHeaderType != 1) {
					// authHeaderType 1 produces an empty value. The -1 set by setAuthHeaderPrefix
					// produces "<prefix> <token>".
					authzbuf.append(authHeaderPrefix);
					authzbuf.append(" ");
					authzbuf.append(getToken());
				  }
			  }
		}
	  }
	  return authzbuf.toString();
  }

  /**
   Gets a request token.
   @param url request token url string
  */
  
   public void requestRequestToken(String url) throws AuthException {
		  // Needs the client id, the client secret and the URL. oauth_callback is "oob" when no
		  // callback URL is set. The signed POST and the handling of the reply are left to
		  // executeRequest.
		  if (StringUtils.isEmpty(clientId)) throw OAuthErrors.missingProperty("No client Id specified in ClientId property.");
		  if (StringUtils.isEmpty(clientSecret)) throw OAuthErrors.missingProperty("No client secret specified in ClientSecret property.");  
		  if (StringUtils.isEmpty(url)) throw OAuthErrors.missingArgument("No request token URL specified.");	
		  
		  if (StringUtils.isEmpty(callbackUrl)) { 
			  addParameterIfAbsent("oauth_callback", "oob");
		  } else { 
			  addParameterIfAbsent("oauth_callback", callbackUrl);
		  }
		  
		  HttpConnection connection  =  createConnection(config, this.connection);
		  connection.setLogger(logger);
		  configureConnection(connection);
		  HttpExchange exchange = new HttpExchange(connection);
		  exchange.setAuthenticator(new ClientAuthenticator());
		  
	      try { 
	          // A successful reply stores the request token and its secret through handleResponse.
	          executeRequest(url, connection, exchange);
	      }
	      finally {
	    	  lastResponseHeaders = exchange.getResponseHeaders();
	    	  exchange.close();
	      } 
	}
 
  
  /**
  This method builds the authorization URL and optional parameters.
  @param tokenRequest token request
  @param url authorization URL
  @param arguments query arguments; when empty, the URL is built from the client settings <p>Return Value:</p>Authorization URL string
   */

  public String getAuthorizationUrl(TokenRequest tokenRequest, String url, Hashtable arguments) throws AuthException {

	  // Builds the user-facing authorization URL. When arguments has entries, only those entries
	  // are appended. Otherwise version 1 appends oauth_token, and version 2 appends client_id,
	  // response_type, the optional redirect field, the PKCE fields and any other request
	  // parameters. arguments must not be null.
	  if (StringUtils.isEmpty(url)) throw OAuthErrors.missingArgument("No authorization URL specified.");
	   
      StringBuffer sb = new StringBuffer();
      sb.append(url);
      sb.append((url.indexOf('?') < 0) ? '?' : '&');
      OAuthParameter p;
      // Keys are appended without encoding, while values are encoded for the current version.
      if (arguments.size() > 0) {				//  check the arguments
    	  Enumeration keys = arguments.keys();
    	  while (keys.hasMoreElements()) {
    		  Object key = keys.nextElement();
    		  String value = (String)arguments.get(key);
    		  // The value "fromresponse" for a token or oauth_token key is replaced by the token
    		  // held from the last reply.
    		  if ((key.equals("token") || key.equals("oauth_token")) && value.equals("fromresponse"))
    			  value = token;
    		  sb.append(key + "=");
    		  sb.append(encodeParameter(value, version));
    		  sb.append('&');
    	  }
      } else if (version == 1) {
         // Version 1 needs the request token from requestRequestToken or setToken.
         if (StringUtils.isEmpty(token)) throw OAuthErrors.missingArgument("No token specified in Token property.");
        sb.append("oauth_token=");
        sb.append(encodeParameter(token, version));
      } else if (version == 2) {
        if (StringUtils.isEmpty(clientId)) throw OAuthErrors.missingProperty("No client Id specified in ClientId property."); 	
        // Only the authorization code, implicit and web server grant types are allowed here.
        if (!(grantType == Authorization || grantType == Implicit || grantType == WebServer)) throw OAuthErrors.invalidValue("Invalid authorization grant type.");
        
        addParameterIfAbsent("client_id", clientId);
        // The authorization-code grant asks for "code". The implicit and web-server grants ask for
        // "token".
        addParameterIfAbsent("response_type", (grantType == Authorization) ? "code" : "token");
        if (this.sendRedirectUri) {
        	String ru = "redirect_uri";
        	// For example, setParameter("CallbackUrlKey", "redirect_url") makes the callback go
        	// out as redirect_url=... and removes the key parameter from the list.
        	for (int j=0;j<parameters.size();j ++) {
        		OAuthParameter p2 = (OAuthParameter)(parameters.get(j));
        		if (p2.getName().equals(callbackUrlKey)) {
        			ru = p2.getValue();
        			parameters.remove(p2);
        			break; 
        		}
        	}
        	// With no callback URL set, the out-of-band value "urn:ietf:wg:oauth:2.0:oob" is sent
        	// instead.
        	if (StringUtils.isEmpty(callbackUrl))
        		addParameterIfAbsent(ru, "urn:ietf:wg:oauth:2.0:oob");
        	else
        		addParameterIfAbsent(ru, callbackUrl);
        }  
        if (!StringUtils.isEmpty(codeChallenge)) {
        	addParameterIfAbsent("code_challenge", codeChallenge);
        	addParameterIfAbsent("code_challenge_method", codeChallengeMethod);
        }
        	
        
        for (int i = 0; i < parameters.size(); i ++) {
          p = (OAuthParameter)(parameters.get(i));
          if (p.isRequestParam()) {
            sb.append(encodeParameter(p.getName(), version));
            sb.append('=');
            sb.append(encodeParameter(p.getValue(), version));
            sb.append('&');
          }
        }
      }

      // Only the argument and version 2 branches leave a trailing '&'. The version 1 branch ends
      // with the token value.
      if (sb.toString().endsWith("&")) {
      	sb.setLength(sb.length() - 1);
      }
      return sb.toString();    
      
  }
  
  /**Gets an access token with the resource owner password grant.
   *
   * @param accessTokenUrl accessTokenUrl
   * @param username username
   * @param password String
   * @param scope scope
   * @param additionalArguments additional form arguments
   * @param sendCredentials send the client credentials as basic authorization
   <p>Return Value:</p>void
   */
  public void getAccessTokenWithPassword(String accessTokenUrl, String username, String password, String scope, Hashtable additionalArguments, boolean sendCredentials) throws AuthException {
	  // Posts a password-grant form. The user name and password are URL-encoded, the client
	  // credentials are sent either as a Basic header or as form fields, and each additional
	  // argument is appended. The reply goes through executeRequest like any other token request.
	  // additionalArguments must not be null and is changed in place when a scope is added.
	  if (config != null) {
		  config.set("password", null);   
		  config.set("user", null);
	  }

	  HttpConnection connection  =  createConnection(config, this.connection);
	  connection.setLogger(logger);
	  // This path masks client_id in logged requests as well, along with the response tokens,
	  // instead of using configureConnection.
	  connection.getMaskedRequestParams().add("client_id");
	  connection.getMaskedRequestParams().add("client_secret");
	  connection.setMaskRequestParams(true);
	  if (!connection.getMaskedResponseParams().contains("access_token")) connection.getMaskedResponseParams().add("access_token");
	  if (!connection.getMaskedResponseParams().contains("id_token")) connection.getMaskedResponseParams().add("id_token");
	  if (!connection.getMaskedResponseParams().contains("refresh_token")) connection.getMaskedResponseParams().add("refresh_token");
	  connection.setMaskResponseParams(true);

	  HttpExchange exchange = new HttpExchange(connection);

	  StringBuilder sb = new StringBuilder();
	  Enumeration keys;
	  boolean addScope = false;
	  
	  // The scope argument is used only when additionalArguments lacks a non-empty scope. For
	  // example, {"scope": ""} with scope "read" sends scope=read.
	  if (additionalArguments.containsKey("scope")) {
	      String scopeArg = (String)additionalArguments.get("scope");
	      if (StringUtils.isEmpty(scopeArg)) addScope = true;
	  } else {
	      addScope = true;
	  }
	  if (!StringUtils.isEmpty(scope) && addScope) {
		  additionalArguments.put("scope", scope);
	  }
	  
	  // grant_type, username and password always come first. A null user name or password is
	  // passed to urlEncode as it is.
	  sb.append("grant_type=password&username=" +
			  		StringUtils.urlEncode(username) + 
			  		"&password=" +
			  		StringUtils.urlEncode(password));

	  // The Basic value is Base64 of "clientId:clientSecret". Without sendCredentials, each form
	  // field is added only when it is not empty.
	  if (sendCredentials) {
		  connection.setAuthorization("Basic " + 
			  			StringUtils.base64EncodeString(clientId + ":" + clientSecret));
	  } else {
		  if (!StringUtils.isEmpty(clientId)) 
			  sb.append("&client_id=").append(StringUtils.urlEncode(clientId));
		  if (!StringUtils.isEmpty(clientSecret)) 
			  sb.append("&client_secret=").append(StringUtils.urlEncode(clientSecret));
      }
	  
	  // The entries follow Hashtable order, and each value is URL-encoded.
	  keys = additionalArguments.keys();
      while (keys.hasMoreElements()) {
    	  String key = (String)keys.nextElement();
    	  sb.append("&" + key + "=" + StringUtils.urlEncode((String)additionalArguments.get(key)));
      }
      exchange.setRequestBody(sb.toString());

      connection.setContentType("application/x-www-form-urlencoded");
      try { 
          executeRequest(accessTokenUrl, connection, exchange);
      }
      finally {
    	  lastResponseHeaders = exchange.getResponseHeaders();
    	  exchange.close();
      }
  }
  
  /**
   * Uses no extra field name to mask.
   */
  public void configureConnection(HttpConnection connection) {
	  configureConnection(connection, null);	  
  }

  /**
   * Marks the secret request fields and the token response fields for masking in the connection's
   * log. otherSecureParam adds one more request field when it is not null.
   */
  public void configureConnection(HttpConnection connection, String otherSecureParam) {
	  connection.getMaskedRequestParams().add("client_secret");
	  connection.getMaskedRequestParams().add("refresh_token");
	  connection.getMaskedRequestParams().add("code");
	  connection.getMaskedRequestParams().add("assertion");
	  connection.setMaskRequestParams(true);
	  connection.setLogger(logger);
	  if (otherSecureParam != null) connection.getMaskedRequestParams().add(otherSecureParam);
	  // The response names are added only when missing, so configuring a shared connection again
	  // does not repeat them.
	  if (!connection.getMaskedResponseParams().contains("access_token")) connection.getMaskedResponseParams().add("access_token");
	  if (!connection.getMaskedResponseParams().contains("token")) connection.getMaskedResponseParams().add("token"); 
	  if (!connection.getMaskedResponseParams().contains("id_token")) connection.getMaskedResponseParams().add("id_token");
	  if (!connection.getMaskedResponseParams().contains("refresh_token")) connection.getMaskedResponseParams().add("refresh_token");
	  if (!connection.getMaskedResponseParams().contains("oauth_token")) connection.getMaskedResponseParams().add("oauth_token");
	  if (!connection.getMaskedResponseParams().contains("oauth_token_secret")) connection.getMaskedResponseParams().add("oauth_token_secret");
	  connection.setMaskResponseParams(true);
  }
  
  public void setRequestBody(String value) throws AuthException {
	  requestBody = value;
  }

  public void setContentType(String value) {
	  contentType = value;
  }
  
  public void setSendClientCredentials(boolean value) {
	  sendClientCredentials = value;
  }
  
  public void setTokenParamName(String value) {
	  tokenParamName = value;
  }
  
  public void setSendRedirectUri(boolean value) {
	  sendRedirectUri = value;
  }
  
  public void setTrace(boolean value) {
	  trace = value;

  }
  
  public void setTimeoutSeconds(int value) {
	  timeoutSeconds = value;
  }
  
  /**
   * The shared connection takes priority. Without one, a null config returns null, and a new
   * connection is built with the default pool key "OAuthOputils" when none is set.
   */
  private HttpConnection createConnection(RequestConfig conf, HttpConnection con) throws AuthException {
	if (con != null) return con;
	if (conf == null) return null;
	if (conf.valueLength("connectionpoolkey") <= 0)
		conf.set("connectionpoolkey","OAuthOputils");
	// At this point con is always null, so the limiter passed on is the one taken from the client
	// settings.
	RateLimiter r = (con == null) ? null : con.getApiCallLimiter();
	return new HttpConnection(conf, logger,(r == null) ? apiCallLimiter : r);
  }
  
  /**
   * Version 1 uses OAuth-style percent encoding. Every other version uses form URL encoding.
   */
  private static String encodeParameter(String text, int version) throws AuthException {
	  return (version == 1) ? StringUtils.percentEncode(text) : StringUtils.urlEncode(text);  
  }
}
