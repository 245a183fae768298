/*
 * Holds the connection properties and an implementation connection that does all the server work.
 * open must be called before anything else: it wires BaseExceptions into the impl and logs in. The
 * isolation level is only stored here. prepareCall returns a proxy whose calls
 * BaseCallableStatement serves through implConnection.
 */
package macromedia.jdbc.sqlserverbase;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import macromedia.sqlserverutil.Messages;

/**
 * A connection of the driver; its implementation connection talks to the
 * server.
 */
public class BaseConnection {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	public BaseImplConnection implConnection;

	BaseConnectionProperties props;

	int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

	/** Returns the connection properties. */
	public BaseConnectionProperties getConnectionProperties() {
		return props;
	}

	/** Opens the connection through impl. */
	public void open(BaseConnectionProperties props, BaseImplConnection impl, Messages messages) throws SQLException {
		this.props = props;
		implConnection = impl;
		// Set before impl.open, so failures while opening can already draw on the message
		// catalogue.
		impl.exceptions = new BaseExceptions(messages);
		impl.open(props);
	}

	public void setTransactionIsolation(int level) {
		transactionIsolation = level;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public BaseDatabaseMetaData getMetaData() {
		// The version string is the one read from LOGINACK.
		return new BaseDatabaseMetaData(implConnection.getProductVersion());
	}

	public CallableStatement prepareCall(String sql) {
		return (CallableStatement) Proxy.newProxyInstance(BaseConnection.class.getClassLoader(),
				new Class<?>[] { CallableStatement.class }, new BaseCallableStatement(this, sql));
	}

	public void close() throws SQLException {
		implConnection.close();
	}
}
