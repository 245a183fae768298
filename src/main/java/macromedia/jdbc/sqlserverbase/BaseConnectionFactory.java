/*
 * Static helpers: implConnection is a prototype registered by a DataSource's static initializer,
 * and newConnection ignores appName and returns an unopened connection.
 */
package macromedia.jdbc.sqlserverbase;

/**
 * Makes the driver's connections.
 */
public class BaseConnectionFactory {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** The registered implementation connection, which makes the new ones. */
	public static BaseImplConnection implConnection;

	/** Returns the application name of a connection that owner opens for use. */
	public static String appName(String owner, String use) {
		// Example: appName("X", "XAConnection") gives "XAConnection of X".
		return use + " of " + owner;
	}

	/** Returns a connection that is not opened yet. */
	public static BaseConnection newConnection(String appName) {
		return new BaseConnection();
	}
}
