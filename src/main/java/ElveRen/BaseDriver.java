package ElveRen;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Superclass of the driver: the key check used by connect, and the registration
 * DriverManager expects of the drivers it loads.
 */
public abstract class BaseDriver {

	/**
	 * A concurrent set, so add() decides atomically which instance of a class registers, even
	 * across threads.
	 */
	private static final Set<Class<?>> registered = ConcurrentHashMap.newKeySet();

	/**
	 * DriverManager instantiates the drivers named in META-INF/services/java.sql.Driver but
	 * relies on each to register itself; the first instance of each driver class does so.
	 */
	protected BaseDriver() throws SQLException {
		// add() is false for a class already seen, so later instances of that class are not
		// registered again.
		if(this instanceof Driver && registered.add(getClass())) DriverManager.registerDriver((Driver)this);
	}

	/**
	 * Throws an SQLException naming key when key is not one of the defined names.
	 */
	protected void addKnownKey(HashSet<String> defined, String key) throws SQLException {
		if(!defined.contains(key)) throw new SQLException("Unknown connection property: " + key);
	}
}
