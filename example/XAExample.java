// Runs an XA branch through the driver against a server on localhost:
// java -cp target/classes example/XAExample.java PORT USER PASSWORD
import java.util.Arrays;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.jdbcx.sqlserverbase.BaseXAConnection;
import macromedia.jdbcx.sqlserverbase.BaseXid;

public class XAExample {
	public static void main(String[] args) throws Exception {
		// NamingManager builds the DataSource through the factory class that this reference names,
		// handing it the address entries added below.
		Reference ref = new Reference("macromedia.jdbcx.sqlserver.SQLServerDataSource",
				"macromedia.jdbcx.sqlserver.SQLServerDataSourceFactory", null);
		// Keys and values alternate. XATransactionGroup gets a nanoTime suffix, so each run
		// carries a different value.
		String[] props = { "serverName", "localhost", "portNumber", args[0], "databaseName", "orders", "user", args[1],
				"password", args[2], "loginTimeout", "10", "XATransactionGroup", "example" + System.nanoTime() };
		// Steps by two: entry i is a key and entry i + 1 is its value.
		for (int i = 0; i < props.length; i += 2)
			ref.add(new StringRefAddr(props[i], props[i + 1]));
		SQLServerDataSource ds = (SQLServerDataSource) NamingManager.getObjectInstance(ref, null, null, null);

		// The XA connection opens and logs in the user's connection here, before any XA call.
		BaseXAConnection xaConn = ds.getXAConnection();
		XAResource xa = xaConn.getXAResource();
		// The nanoTime suffix gives each run a new global id; the format id 0x1234 and branch "b1"
		// are fixed.
		Xid xid = new BaseXid(0x1234, ("gtrid" + System.nanoTime()).getBytes(), "b1".getBytes());
		xa.start(xid, XAResource.TMNOFLAGS);
		System.out.println("start: ok");
		xa.end(xid, XAResource.TMSUCCESS);
		System.out.println("end: ok");
		// Two-phase path: end, then prepare, then commit with onePhase false.
		System.out.println("prepare: " + xa.prepare(xid) + " (XA_OK = 0)");
		// Both scan flags ask for the whole list in one call; TMSTARTRSCAN also lets the call pass
		// BaseXAResource's early empty return.
		for (Xid x : xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
			System.out.println("recover: format " + x.getFormatId() + ", global " + new String(x.getGlobalTransactionId())
					+ ", branch " + new String(x.getBranchQualifier()));
		xa.commit(xid, false);
		System.out.println("commit: ok");

		// A fresh global id, so this branch is unrelated to the committed one; it is rolled back
		// without a prepare.
		Xid second = new BaseXid(0x1234, ("gtrid" + System.nanoTime()).getBytes(), "b2".getBytes());
		xa.start(second, XAResource.TMNOFLAGS);
		xa.end(second, XAResource.TMSUCCESS);
		xa.rollback(second);
		System.out.println("rollback: ok");
		try {
			// The printout expects this one-phase commit of a rolled-back branch to fail with
			// XAER_NOTA.
			xa.commit(second, true);
		} catch (XAException e) {
			System.out.println("commit after rollback: XAException " + e.errorCode + " (XAER_NOTA = -4)");
		}
		// Ends the XA session first, then the user's connection.
		xaConn.close();
	}
}
