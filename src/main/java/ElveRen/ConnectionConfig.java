package ElveRen;

import java.util.Hashtable;

/**
 * What a connection holds: its source name, the config text from its URL, the merged http
 * properties and the local (caller and config) properties.
 */
public class ConnectionConfig {

	private final String source;
	private final String configText;
	private final Hashtable<String, Object> httpProperties;
	private final Hashtable<String, Object> localProperties;

	public ConnectionConfig(String source, String configText, Hashtable<String, Object> httpProperties, Hashtable<String, Object> localProperties) {
		// The two tables are held by reference, not copied, so changes the caller makes later show
		// through the getters.
		this.source = source;
		this.configText = configText;
		this.httpProperties = httpProperties;
		this.localProperties = localProperties;
	}

	public String getConfigText() {
		return configText;
	}

	public Hashtable<String, Object> getHttpProperties() {
		return httpProperties;
	}

	public Hashtable<String, Object> getLocalProperties() {
		return localProperties;
	}
}
