/*
 * Pairs a user's connection with the driver's XA resource. The constructor opens the connection
 * with the DataSource's properties and an implementation connection from the registered prototype,
 * then makes the resource, shares the connection's exceptions with it, and opens it. close runs in
 * reverse: the XA session, then the connection. After close, setAutoCommit fails.
 */
package macromedia.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAResource;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionFactory;
import macromedia.sqlserverutil.Messages;

/**
 * An XA connection: the user's connection and the driver's XA resource that
 * enlists it.
 */
public class BaseXAConnection {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** The user's connection. */
	BaseConnection conn;

	/** The driver's XA resource. */
	BaseImplXAResource implXAResource;

	boolean closed;

	BaseXAConnection(BaseDataSource ds) throws SQLException {
		// Named after this object's toString, so each XA connection gets its own application name.
		String appName = BaseConnectionFactory.appName(toString(), "XAConnection");
		conn = BaseConnectionFactory.newConnection(appName);
		// The properties are read now, so later DataSource changes do not affect this connection.
		// A new Messages reads the catalogue for each connection.
		conn.open(ds.getConnectionProperties(),
				BaseConnectionFactory.implConnection.newImplConnection(appName), new Messages());
		implXAResource = ds.createImplXAResource(conn);
		implXAResource.exceptions = conn.implConnection.exceptions;
		implXAResource.xaConnection = this;
		// Opened only after exceptions and xaConnection are set.
		implXAResource.open(ds.loginTimeout);
	}

	public XAResource getXAResource() {
		// A new wrapper on each call, all over the same resource.
		return new BaseXAResource(implXAResource);
	}

	/**
	 * Closes the XA session, then the user's connection.
	 */
	public void close() throws SQLException {
		// Set first, so setAutoCommit refuses even when the close below throws.
		closed = true;
		try {
			implXAResource.close();
		} finally {
			// The user's connection is closed even if closing the XA session throws.
			conn.close();
		}
	}

	/**
	 * Sets the auto-commit mode of the user's connection; fails once this
	 * connection is closed.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (closed)
			throw implXAResource.exceptions.getException(6000);
		conn.implConnection.autoCommitMode = autoCommit;
	}
}
