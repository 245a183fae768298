/*
 * Wraps the product version string that the connection read at login.
 */
package macromedia.jdbc.sqlserverbase;

/**
 * What the driver knows of the database.
 */
public class BaseDatabaseMetaData {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	String productVersion;

	BaseDatabaseMetaData(String productVersion) {
		this.productVersion = productVersion;
	}

	/** The product name, two spaces and the version, as in "Microsoft SQL Server  7.00.623". */
	public String getDatabaseProductVersion() {
		return productVersion;
	}
}
