package macromedia.jdbc.sqlserverbase;

/**
 * Makes the driver's connections.
 */
public class ddv {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** The registered implementation connection, which makes the new ones. */
	public static BaseImplConnection a;

	/** Returns the application name of a connection that owner opens for use. */
	public static String a(String owner, String use) {
		return use + " of " + owner;
	}

	/** Returns a connection that is not opened yet. */
	public static BaseConnection a(String appName) {
		return new BaseConnection();
	}
}
