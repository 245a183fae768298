/*
 * The XA work for one user's connection. BaseXAConnection creates it through the DataSource, sets
 * exceptions and xaConnection, then calls open with the login timeout. BaseXAResource forwards the
 * transaction manager's XAResource calls to the protected methods here, and isSameRM compares
 * getRmIdentification values.
 */
package macromedia.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;

/**
 * Base of the driver's XA resources, which carry out the XAResource calls for
 * one user's connection.
 */
public abstract class BaseImplXAResource {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/** The user's connection. */
	protected BaseConnection userConnection;

	/** The driver's exceptions. */
	protected BaseExceptions exceptions;

	/** The XA connection that owns this resource. */
	protected BaseXAConnection xaConnection;

	/** 1 once opened. */
	protected int openState;

	/**
	 * Called once, after the fields are set, with the DataSource's loginTimeout.
	 */
	protected abstract void open(int timeoutSeconds) throws SQLException;

	protected abstract void close() throws SQLException;

	protected abstract void start(Xid xid, int flags) throws XAException;

	protected abstract void end(Xid xid, int flags) throws XAException;

	protected abstract int prepare(Xid xid) throws XAException;

	protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

	protected abstract void rollback(Xid xid) throws XAException;

	protected abstract void forget(Xid xid) throws XAException;

	protected abstract Xid[] recover(int flag) throws XAException;

	protected abstract boolean setTransactionTimeout(int timeout) throws XAException;

	protected abstract int getTransactionTimeout() throws XAException;

	protected abstract String getRmIdentification() throws XAException;

	/**
	 * When true, BaseXAResource answers any recover call without TMSTARTRSCAN with an empty array,
	 * without calling recover.
	 */
	protected abstract boolean recoverReturnsAllXidsAtOnce();
}
