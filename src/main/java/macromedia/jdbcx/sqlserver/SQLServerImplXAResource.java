package macromedia.jdbcx.sqlserver;

import java.net.Socket;
import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.tds.TDSRequest;
import macromedia.jdbc.sqlserver.tds.TDSRequestWriter;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionFactory;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbcx.sqlserverbase.BaseImplXAResource;
import macromedia.jdbcx.sqlserverbase.BaseXid;
import macromedia.sqlserverutil.Messages;

/**
 * SQLServer implementation of the XAResource class. It creates its own
 * connection to which it forwards all the XAResource requests as callable
 * statements.
 */

public final class SQLServerImplXAResource extends BaseImplXAResource {
	/** Contains version information */
	private static String footprint = "$Revision: #5 $";

	/**
	 * A collection of xp_jdbc_*2 extended stored procs
	 */
	static final String[] XP_XA = { "exec ? = master..xp_jdbc_open2", // 0
			"exec ? = master..xp_jdbc_close2", // 1
			"exec ? = master..xp_jdbc_start2 ?, ?, ?, ?, ?", // 2
			"exec ? = master..xp_jdbc_end2 ?, ?", // 3
			"exec ? = master..xp_jdbc_prepare2 ?, ?", // 4
			"exec ? = master..xp_jdbc_commit2 ?, ?", // 5
			"exec ? = master..xp_jdbc_rollback2 ?, ?", // 6
			"exec ? = master..xp_jdbc_forget2 ?, ?", // 7
			"exec ? = master..xp_jdbc_recover2 ?, ?, ?" // 8
	};

	/** callable statements for the XP_XA calls, at the same indices as XP_XA[]. */
	CallableStatement callableStatements[] = new CallableStatement[XP_XA.length];

	/** Connection properties. */
	BaseConnectionProperties connectProps;

	/** The value for the XA transaction timeout */
	int timeout;

	/** Reference to the SQLServerDataSource. */
	SQLServerDataSource ds;

	/** The internal connection used to execute the XA calls. */
	BaseConnection txnConn;

	/** Output parameters to the extended stored procs. */
	int nXids;
	/**
	 * Set only by a recover call, together with nXids; recover() reads them straight after the
	 * call.
	 */
	byte[] xidBytes;
	/**
	 * Set only by a start call; enlist() passes it on, so start must run before enlist.
	 */
	byte[] cookie;

	/** Indicates if the current transaction has been enlisted. */
	boolean enlisted = false;

	/** Indicates if the server is SQL Server 7.0 */
	boolean isServer7 = true;

	/** The request of the user's connection used for enlistment */
	TDSRequest request = null;

	/** sql exception during XAResource code */
	SQLException sqlEx = null;

	/** transaction is being joined */
	boolean startedWithJoin = false;
	
	/** Transaction descriptor */
	long transactionDescriptor;

	/**
	 * Creates an ImplXAResource for the given user's connection.
	 */
	public SQLServerImplXAResource(SQLServerDataSource sqlServerDS, BaseConnection conn) {
		super.userConnection = conn;
		connectProps = conn.getConnectionProperties();
		ds = sqlServerDS;
		transactionDescriptor = 0;
	}

	/**
	 * Returns true if recover() returns all xids at once.
	 */
	protected boolean recoverReturnsAllXidsAtOnce() {
		return false;
	}

	/**
	 * Opens a connection to the server and initializes all state.
	 */
	protected void open(int timeoutSeconds) throws SQLException {
		int prevTimeout = 0;
		Socket socket = null;
		openState = 1;

		// Use the same connection properties as the user's connection.
		String internalAppName = BaseConnectionFactory.appName(toString(), "ImplXAResource");
		// The XA calls run on this separate connection, never on the user's connection held in
		// super.userConnection.
		txnConn = BaseConnectionFactory.newConnection(internalAppName);
		BaseConnectionProperties props = connectProps.copy();

		// The internal connection does not run the user's initialization string.
		props.set("initializationString", "");

		// We use nvarchar (2 byte) parameter types so xid strings
		// can contain multi-byte chars. The user's parameterInputType
		// setting is ignored.

		props.set("stringInputParameterType", "nvarchar");

		// Initialize the ImplConnection conn
		txnConn.open(props, BaseConnectionFactory.implConnection.newImplConnection(internalAppName), new Messages());

		try {
			socket = txnConn.implConnection.getSocket();

			// remember old socket timeout and set new timeout
			prevTimeout = socket.getSoTimeout();
			// setSoTimeout takes milliseconds, so 30 seconds becomes 30000; 0 means no timeout.
			// The previous value is restored in the finally block.
			socket.setSoTimeout(timeoutSeconds * 1000);

			// Set the transaction isolation level used by this connection.
			txnConn.setTransactionIsolation(2112);

			// Figure out what version of the server we are using
			String serverVersion = txnConn.getMetaData().getDatabaseProductVersion();
			// Cleared first so that any version text other than this exact prefix, with its two
			// spaces, counts as a later server.
			isServer7 = false;
			if (serverVersion.startsWith("Microsoft SQL Server  7.00"))
				isServer7 = true;

			// Get the request of the user's connection used for enlistment
			request = ((SQLServerImplConnection) super.userConnection.implConnection).getRequest();

			// Now prepare all the callable statements needed for the xp_jdbc
			// calls.
			// NOTE: We do not catch any SQLExceptions associated with the
			// prepare call.
			for (int n = 0; n < XP_XA.length; n++) {
				// Each statement is stored at the same index as its SQL text, because executeXaRpc
				// uses the function code as the index.
				callableStatements[n] = txnConn.prepareCall(XP_XA[n]);
			}

			// xp_jdbc_open2
			executeXaRpc((short) 0);
		}
		// A SocketException fails the open; the socket timeout is restored below.

		catch (SocketException se) {
			throw new SQLException(se.getMessage());
		} // NOTE: XA exceptions are caught in here

		catch (XAException xe) {

			// If the message matches the socket timeout, throw a timeout
			// SQLException instead.

			String socketTimeoutMsg = super.exceptions.getMessages().getMessage(6085, null, false); // socket timeout

			// A socket timeout from the open call is reported as a SQLException with state HYT00
			// instead of the XA message.
			if (xe.getMessage().equalsIgnoreCase(socketTimeoutMsg)) {
				throw super.exceptions.getException(6049, "HYT00");
			}

			// throw apropriate SQL exception
			if (sqlEx != null) {
				// sqlEx still holds the driver's SQLException from the failed call, so it is
				// rethrown as it is rather than rebuilt from the message.
				throw sqlEx;
			} else {
				throw new SQLException(xe.getMessage());
			}
		}

		finally { // restore old socket timeout

			try {
				// socket stays null if fetching it failed, and then there is nothing to restore.
				if (socket != null)
					socket.setSoTimeout(prevTimeout);
			} catch (SocketException se) {
			}
		}

	}

	/*-----------------------------------------------------------------------
	 * METHOD: close()
	 * Closes the XA session and the internal connection.
	 *-----------------------------------------------------------------------*/
	protected void close() throws SQLException {
		try {
			// Do not preventively unenlist. If the connection has an active
			// transaction,
			// executeXaRpc() should throw an exception and trigger clean up.
			// xp_jdbc_close2
			executeXaRpc((short) 1);
		} catch (XAException xe) {
			// throw apropriate SQL exception for the following states
			if (sqlEx != null) {
				throw sqlEx;
			} else {
				throw new SQLException(xe.getMessage());
			}
		} finally {
			// Free all the statements.
			try {
				// This cleanup runs even when the close call fails. A statement that is missing or
				// fails to close is skipped, so the internal connection is still closed.
				for (int n = 0; n < XP_XA.length; n++) {
					try {
						callableStatements[n].close();
					} catch (Exception e) {
					}
				}
				request = null;
				txnConn.close();
				txnConn = null;
			} catch (Exception e) {
			}
		}
	}

	/*-----------------------------------------------------------------------
	 * METHOD: start(Xid, flags)
	 * Enlists the connection in a distributed transaction
	 *-----------------------------------------------------------------------*/
	protected void start(Xid xid, int flags) throws XAException {
		// A new transaction cannot be started while already enlisted
		if (enlisted && flags == XAResource.TMNOFLAGS) {
			// Only a plain start is refused while enlisted; a start with TMJOIN or TMRESUME may go
			// ahead.
			XAException ae = new XAException(super.exceptions.getException(7018).getMessage());
			ae.errorCode = XAException.XAER_PROTO;
			throw ae;
		}

		// Remembered so that end() can tolerate XAER_RMFAIL for a joined branch.
		if ((flags & XAResource.TMJOIN) != 0)
			startedWithJoin = true;
		else
			startedWithJoin = false;

		// Enlist thread to the transaction branch for which the specified xid
		// serves as an identifier.
		executeXaRpc((short) 2, xid, flags);
		// enlist() returns at once when already enlisted, so a join or resume reuses the current
		// enlistment.
		enlist();
	}

	/*-----------------------------------------------------------------------
	 * METHOD: end(Xid, flags)
	 * Delist the connection from the distributed transaction
	 *-----------------------------------------------------------------------*/
	protected void end(Xid xid, int flags) throws XAException {
		try {
			if (super.userConnection.implConnection.autoCommitMode) {
				enlisted = false;
				try {
					super.xaConnection.setAutoCommit(false);
				}
				// If it's already closed, then this should be a null operation
				catch (SQLException se) {
				}
			}

			// xp_jdbc_end2
			executeXaRpc((short) 3, xid, flags);

			// Servers other than 7.0 release the user's connection at end(); for 7.0 this happens
			// after commit, rollback or forget.
			if (!isServer7)
			{
				// The underlying connection is no longer enlisted so that a
				// new transaction can be started on it.
				unenlist();
			}

		} catch (XAException xe) {
			// ignore XAER_RMFAIL errors if join was expected
			if (!startedWithJoin || xe.errorCode != XAException.XAER_RMFAIL) {
				// XAER_RMFAIL is swallowed only when the branch was started with TMJOIN; every
				// other error propagates.
				throw xe;

			}
		}

	}

	/*-----------------------------------------------------------------------
	 * METHOD: prepare(Xid)
	 * Returns the return code of xp_jdbc_prepare2
	 *-----------------------------------------------------------------------*/
	protected int prepare(Xid xid) throws XAException {
		// The Xid describes the transaction branch being prepared
		return executeXaRpc((short) 4, xid, XAResource.TMNOFLAGS);
	}

	/*-----------------------------------------------------------------------
	 * METHOD: commit(Xid, boolean)
	 * If onePhase is set, then it is a single phase commit.
	 *-----------------------------------------------------------------------*/
	protected void commit(Xid xid, boolean onePhase) throws XAException {
		int flags = XAResource.TMNOFLAGS; // default no flags

		// A one phase commit is passed on as the TMONEPHASE flag.
		if (onePhase)
			flags = XAResource.TMONEPHASE;

		executeXaRpc((short) 5, xid, flags);

		// SQL Server 7.0 is unenlisted after the transaction completes
		if (isServer7)
		{
			unenlist();
		}
	}

	/*-----------------------------------------------------------------------
	 * METHOD: rollback(Xid)
	 *-----------------------------------------------------------------------*/
	protected void rollback(Xid xid) throws XAException {
		executeXaRpc((short) 6, xid, XAResource.TMNOFLAGS);

		// SQL Server 7.0 is unenlisted after the transaction completes
		if (isServer7)
		{
			unenlist();
		}
	}

	/*-----------------------------------------------------------------------
	 * METHOD: forget(Xid)
	 *-----------------------------------------------------------------------*/
	protected void forget(Xid xid) throws XAException {
		executeXaRpc((short) 7, xid, XAResource.TMNOFLAGS);

		// SQL Server 7.0 is unenlisted after the transaction completes
		if (isServer7)
		{
			unenlist();
		}
	}

	/*-----------------------------------------------------------------------
	 * METHOD: recover(int)
	 * TMSTARTRSCAN - start or restart scan
	 * TMENDRSCAN - end scan
	 * TMNOFLAGS - no flag
	 *-----------------------------------------------------------------------*/
	protected Xid[] recover(int flag) throws XAException {
		// A null xid is allowed here because the recover call never encodes an xid.
		executeXaRpc((short) 8, null, flag);

		// Reconstruct the Xids from the xidbytes
		int detXidIndex = 0;
		// nXids is the return code of the recover call; a negative code has already been thrown as
		// an XAException, so the array size is never negative.
		BaseXid xids[] = new BaseXid[nXids];

		// Each record is a 4-byte little-endian format id, a 1-byte global id length, a 1-byte
		// branch length, then both ids, the same layout that getXidBytes() writes. For example,
		// leading bytes 01 02 00 00 give format id 513.
		for (int i = 0; i < nXids; i++) {
			// formatId is encoded little-endian.
			int formatId = ((xidBytes[detXidIndex + 0] & 0xff)) + ((xidBytes[detXidIndex + 1] & 0xff) << 8)
					+ ((xidBytes[detXidIndex + 2] & 0xff) << 16) + ((xidBytes[detXidIndex + 3] & 0xff) << 24);
			detXidIndex += 4;

			byte gtid = xidBytes[detXidIndex];
			detXidIndex++;

			byte bq = xidBytes[detXidIndex];
			detXidIndex++;

			// The lengths are read as signed bytes; Xid parts are at most 64 bytes, so they stay
			// positive.
			byte gt[] = new byte[gtid];
			byte bt[] = new byte[bq];

			System.arraycopy(xidBytes, detXidIndex, gt, 0, gtid);
			detXidIndex += gtid;

			System.arraycopy(xidBytes, detXidIndex, bt, 0, bq);
			detXidIndex += bq;

			xids[i] = new BaseXid(formatId, gt, bt);
		}
		return xids;
	}

	/*-----------------------------------------------------------------------
	 * METHOD: setTransactionTimeout
	 *-----------------------------------------------------------------------*/
	protected boolean setTransactionTimeout(int timeout) throws XAException {
		// Zero is accepted; the stored value is sent as the timeout argument of each later start
		// call.
		if (timeout < 0) {
			throw new XAException(XAException.XAER_INVAL);
		}

		this.timeout = timeout;
		return true;
	}

	/*-----------------------------------------------------------------------
	 * METHOD: getTransactionTimeout
	 *-----------------------------------------------------------------------*/
	protected int getTransactionTimeout() throws XAException {
		return timeout;
	}

	/**
	 * Provides the resource manager identifier produced by combining these
	 * three datasource properties: serverName_portNumber_databaseName
	 */
	protected String getRmIdentification() throws XAException {
		String server = connectProps.get("serverName");
		String port = connectProps.get("portNumber");
		String db = connectProps.get("databaseName");
		// A property that is not set appears as "null" in the result; server "dbhost", port "1433"
		// and database "orders" give "dbhost_1433_orders".
		return (server + "_" + port + "_" + db);
	}

	/*-----------------------------------------------------------------------
	 * Cover function w/no flags
	 *-----------------------------------------------------------------------*/
	private final int executeXaRpc(short functionCode) throws XAException {
		return executeXaRpc(functionCode, null, XAResource.TMNOFLAGS);
	}

	/*-----------------------------------------------------------------------
	 * METHOD: executeXaRpc()
	 *-----------------------------------------------------------------------*/
	private final int executeXaRpc(short functionCode, Xid xid, int flags) throws XAException {
		int nRet = 0;
		// Cleared on every call so that callers reading sqlEx see only this call's failure.
		sqlEx = null;

		try {
			// identify the callable statement to perform the correct xp_jdbc*2 call
			CallableStatement cs = callableStatements[functionCode];

			// register first paramater - return value
			cs.registerOutParameter(1, Types.INTEGER);

			// now register call specfic output parameters
			// and set input parameters
			switch (functionCode) {
			case 2: // xp_jdbc_start2, returns cookie (binary)
				cs.registerOutParameter(4, Types.BINARY);
				// Parameter indices follow the SQL text: 1 return code, 2 xid, 3 flags, 4 cookie
				// out, 5 timeout, 6 transaction group.
				cs.setInt(5, timeout);

				// add optional xa transaction group parameter
				if (connectProps.get("xaTransactionGroup") == null) {
					cs.setNull(6, Types.VARCHAR);
					cs.setBytes(2, getXidBytes(xid));
					cs.setInt(3, flags);
				} else {
					cs.setString(6, connectProps.get("xaTransactionGroup"));
					cs.setBytes(2, getXidBytes(xid));
					cs.setInt(3, flags);
				}
				break;

			case 4: // xp_jdbc_prepare2
			case 6: // xp_jdbc_rollback2
			case 7: // xp_jdbc_forget2
			case 3: // xp_jdbc_end2
			case 5: // xp_jdbc_commit2
				cs.setBytes(2, getXidBytes(xid));
				cs.setInt(3, flags);
				break;

			case 8: // xp_jdbc_recover2, returns list of xids (binary) and
					// count of xids
				cs.setInt(2, flags);
				cs.registerOutParameter(3, Types.BINARY); // Xids output
															// (binary)

				// add optional xa transaction group parameter
				if (connectProps.get("xaTransactionGroup") == null) {
					cs.setNull(4, Types.VARCHAR);
				} else {
					cs.setString(4, connectProps.get("xaTransactionGroup"));
				}
				break;

			case 0: // xp_jdbc_open2, no arguments
			case 1: // xp_jdbc_close2, no arguments
			default:
			}

			// execute the procedure
			cs.executeUpdate();

			// Now check the int return value and extract any other registered
			// parameters.
			nRet = cs.getInt(1);

			// depending on the function code..pull out registered output parms
			switch (functionCode) {
			case 2: // xp_jdbc_start2
				cookie = cs.getBytes(4);
				break;
			case 8: // xp_jdbc_recover2
				nXids = nRet;
				xidBytes = cs.getBytes(3);
				break;
			case 0: // no output parms
			case 6: // no output parms
			case 7: // no output parms
			case 3: // no output parms
			case 4: // no output parms
			case 5: // no output parms
			case 1: // no output parms
			default:
			}
		} catch (SQLException se) {
			sqlEx = se;
		} finally {
			// if xp_jdbc function returns sql exception, then throw XA Exception
			// map errorCode correctly
			if (sqlEx != null) {
				String msg = sqlEx.getMessage();
				XAException ae = new XAException(msg);

				// A message such as "... returns -6" yields error code -6. The text after "returns
				// " must be only the number, or parseInt throws instead.
				int returnCodeBegin = msg.indexOf("returns");

				if (returnCodeBegin == -1) // no return code found
				{
					ae.errorCode = XAException.XAER_RMFAIL;
				} else // use the same numeric value as SP returns
				{
					ae.errorCode = Integer.parseInt(msg.substring(returnCodeBegin + 8));
				}
				// This throw from finally runs only when the catch above recorded a SQLException.
				throw ae;
			}
		}

		// check for errorReturn for all fxn codes and throw exception
		// if negative number returned.
		verifyReturnCode("", nRet);

		// Only zero or positive codes reach here; negative codes were thrown as XAException by
		// verifyReturnCode.
		return (nRet); // return the return code we received
	}

	/*-----------------------------------------------------------------------
	 * METHOD: verifyReturnCode()
	 *-----------------------------------------------------------------------*/
	private final void verifyReturnCode(String message, int nErrorCode) throws XAException {
		// Zero and positive return codes are results, not errors; prepare() returns them to the
		// caller.
		if (nErrorCode >= 0) {
			return;
		}

		XAException ae = new XAException(message);
		ae.errorCode = nErrorCode;
		throw ae;
	}

	/*-----------------------------------------------------------------------
	 * METHOD: getXidBytes()
	 *-----------------------------------------------------------------------*/
	private final byte[] getXidBytes(Xid xid) {
		int formatId = xid.getFormatId();
		byte[] gtid = xid.getGlobalTransactionId();
		// The encoded buffer is 6 + global id length + branch length bytes; for example, a 3-byte
		// global id and a 2-byte branch give 11 bytes.
		byte[] bt = xid.getBranchQualifier();

		// format id is a 4 byte field; little-endian
		// 1 byte length of globalTransactionId
		// 1 byte length of branchQualifier
		// globalTransactionId length bytes
		// branchQualifier length bytes
		byte buffer[] = new byte[6 + gtid.length + bt.length];

		// format id little endian encoded as 4 bytes.
		// low order byte first.
		buffer[0] = (byte) (formatId & 0x000000ff);
		buffer[1] = (byte) ((formatId >>> 8) & 0x000000ff);
		buffer[2] = (byte) ((formatId >>> 16) & 0x000000ff);
		buffer[3] = (byte) ((formatId >>> 24) & 0x000000ff);

		// Each length must fit in one byte, which the 64-byte limit on Xid parts ensures.
		buffer[4] = (byte) gtid.length;
		buffer[5] = (byte) bt.length;

		// copy global transaction id
		System.arraycopy(gtid, 0, buffer, 6, gtid.length);

		// copy branch qualified
		System.arraycopy(bt, 0, buffer, 6 + gtid.length, bt.length);

		return buffer;
	}

	// Enlists the user's connection in the distributed transaction.
	final void enlist() throws XAException {
		// Locking on the user's connection keeps enlist and unenlist from overlapping on it.
		synchronized (super.userConnection) {
			if (enlisted == true)
				return;

			try {
				// Get the transaction isolation level for the underlying connection
				int transactIsol = super.userConnection.getTransactionIsolation();

				// Enlist the connection with the cookie returned by xp_jdbc_start2.
				request.enlist(cookie);

				// Restore the isolation level if it was not TRANSACTION_SERIALIZABLE.
				if (transactIsol != Connection.TRANSACTION_SERIALIZABLE) {
					super.userConnection.setTransactionIsolation(transactIsol);
				}

				// Specify that this connection is now enlisted
				enlisted = true;

				// Set the autoCommitMode flag
				super.userConnection.implConnection.autoCommitMode = false;
				
				//Save transaction descriptor of the enlisted connection
				transactionDescriptor = ((SQLServerImplConnection) super.userConnection.implConnection).getChannel().transactionDescriptor;

			} catch (SQLException se) {
				// The enlistment failed, throw an exception.
				XAException ae = new XAException(se.getMessage());
				ae.errorCode = XAException.XAER_RMFAIL;
				throw ae;
			}
		}
	}

	// Releases the enlistment of the user's connection.
	final void unenlist() throws XAException {
		synchronized (super.userConnection) {
			try {
				((TDSRequestWriter) request).channel.setDescriptor(transactionDescriptor);
				request.unenlist();
				enlisted = false;
				transactionDescriptor = 0;
				// Specify that this connection is now unenlisted
				super.userConnection.implConnection.autoCommitMode = true;
			} catch (SQLException se) {
				// The unenlistment failed, throw an exception.
				XAException ae = new XAException(se.getMessage());
				ae.errorCode = XAException.XAER_RMFAIL;
				throw ae;
			}
		}
	}

} // ImplXAResource
