package ElveRen;

import java.util.Hashtable;

/**
 * Builds connection configurations and keeps the latest one under each source name.
 */
public class ConnectionManager {

	/**
	 * One manager per class loader, created eagerly.
	 */
	private static final ConnectionManager instance = new ConnectionManager();

	private final Hashtable<String, ConnectionConfig> connections = new Hashtable<String, ConnectionConfig>();

	public static ConnectionManager getInstance() {
		return instance;
	}

	public ConnectionConfig createConnection(String source, String configText, Hashtable<String, Object> httpProperties, Hashtable<String, Object> localProperties) {
		ConnectionConfig config = new ConnectionConfig(source, configText, httpProperties, localProperties);
		// source must not be null, since Hashtable rejects null keys. A later config under the
		// same source replaces the earlier one.
		connections.put(source, config);
		return config;
	}

	/**
	 * The configuration kept under name, or null.
	 */
	public ConnectionConfig findConnection(String name) {
		return connections.get(name);
	}
}
