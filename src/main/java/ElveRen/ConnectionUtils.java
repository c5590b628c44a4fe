package ElveRen;

import cdata.jdbc.saphybrisc4c.SAPHybrisC4CConnection;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionUtils {

	/**
	 * The config text of a URL is the part after its prefix itself: "URL=...;User=...;".
	 */
	public static String readConfig(String sourcedName) {
		return sourcedName;
	}

	public static ConnectionHandler getHandler(Connection connection) throws SQLException {
		// unwrap throws an SQLException when the connection is not the driver's own connection
		// class.
		return connection.unwrap(SAPHybrisC4CConnection.class).getHandler();
	}

	/**
	 * An SQLException passes through; any other exception is wrapped with its message and cause.
	 */
	public static SQLException toSQLException(Exception e) {
		// A null message stays null in the wrapper.
		return e instanceof SQLException ? (SQLException)e : new SQLException(e.getMessage(), e);
	}
}
