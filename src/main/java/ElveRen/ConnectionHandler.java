package ElveRen;

import java.sql.Driver;
import java.util.Properties;

/**
 * Holds the driver, the normalised caller properties and the URL a connection was opened with.
 */
public class ConnectionHandler {

	private Driver driver;
	private Properties properties;
	private String url;

	/**
	 * The properties object is kept by reference. url stays null until setUrl is called.
	 */
	public void init(Driver driver, Properties properties) {
		this.driver = driver;
		this.properties = properties;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
