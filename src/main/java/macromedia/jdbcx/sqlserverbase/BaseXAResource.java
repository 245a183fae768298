/*
 * Wraps a BaseImplXAResource as the XAResource the transaction manager uses. Each XA call is
 * forwarded unchanged, except recover, which may answer an empty array, and isSameRM, which
 * compares resource manager identifications.
 */
package macromedia.jdbcx.sqlserverbase;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource handed to the transaction manager; it forwards each call to
 * the driver's XA resource.
 */
public class BaseXAResource implements XAResource {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	BaseImplXAResource implXAResource;

	BaseXAResource(BaseImplXAResource implXAResource) {
		this.implXAResource = implXAResource;
	}

	public void start(Xid xid, int flags) throws XAException {
		implXAResource.start(xid, flags);
	}

	public void end(Xid xid, int flags) throws XAException {
		implXAResource.end(xid, flags);
	}

	public int prepare(Xid xid) throws XAException {
		return implXAResource.prepare(xid);
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		implXAResource.commit(xid, onePhase);
	}

	public void rollback(Xid xid) throws XAException {
		implXAResource.rollback(xid);
	}

	public void forget(Xid xid) throws XAException {
		implXAResource.forget(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		// A resource that returns all xids at once has none left after the
		// start of the scan.
		if (implXAResource.recoverReturnsAllXidsAtOnce() && (flag & TMSTARTRSCAN) == 0)
			return new Xid[0];
		// The flag is passed on unchanged.
		return implXAResource.recover(flag);
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		return implXAResource.setTransactionTimeout(seconds);
	}

	public int getTransactionTimeout() throws XAException {
		return implXAResource.getTransactionTimeout();
	}

	public boolean isSameRM(XAResource other) throws XAException {
		// Wrappers are the same RM when their identification strings are equal, even over
		// different resources; any other XAResource class gives false.
		return other instanceof BaseXAResource && implXAResource.getRmIdentification()
				.equals(((BaseXAResource) other).implXAResource.getRmIdentification());
	}
}
