/*
 * The contract that BaseConnection, BaseCallableStatement and BaseXAConnection use to reach the
 * database. A registered instance makes the others through newImplConnection. Each is opened once
 * with the properties, then runs procedures and closes. BaseConnection sets exceptions before
 * open.
 */
package macromedia.jdbc.sqlserverbase;

import java.net.Socket;
import java.sql.SQLException;

/**
 * The database specific half of a connection.
 */
public abstract class BaseImplConnection {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** Auto-commit mode. */
	public boolean autoCommitMode = true;

	/** The driver's exceptions, set when the connection opens. */
	public BaseExceptions exceptions;

	/** Makes a new implementation connection with the given application name. */
	public abstract BaseImplConnection newImplConnection(String appName);

	/**
	 * The socket that open connected.
	 */
	public abstract Socket getSocket();

	/** Connects and logs in. */
	public abstract void open(BaseConnectionProperties props) throws SQLException;

	/**
	 * Executes a procedure with the arguments args; the output ones, marked in
	 * out, receive the values that the server returns. Returns the return
	 * status.
	 */
	public abstract int execute(String procedure, Object[] args, boolean[] out) throws SQLException;

	public abstract String getProductVersion();

	public abstract void close() throws SQLException;
}
