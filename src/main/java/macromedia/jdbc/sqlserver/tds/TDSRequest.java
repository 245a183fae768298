package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

/**
 * Enlists a connection in a distributed transaction and releases it.
 */
public abstract class TDSRequest {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** Enlists the connection in the transaction that the cookie names. */
	public abstract void enlist(byte[] cookie) throws SQLException;

	/** Releases the connection from its distributed transaction. */
	public abstract void unenlist() throws SQLException;
}
