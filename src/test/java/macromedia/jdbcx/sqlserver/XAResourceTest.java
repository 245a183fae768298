/*
 * Exercises the XA side of SQLServerDataSource against a SQLServerStandIn on a loopback port,
 * which keeps XA branches in memory. connect builds a Reference through
 * DataSourceFactoryTest.reference, placing per-test properties ahead of the fixed login ones, and
 * resolves it to an XA connection. Each test then drives start, end, prepare, commit, rollback,
 * forget and recover on the XAResource. assertXAError checks the resulting XAException error
 * codes. One server is shared by the whole class and its branches outlive each test, so every test
 * takes fresh ids from xid().
 */
package macromedia.jdbcx.sqlserver;

import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import macromedia.jdbcx.sqlserverbase.BaseXAConnection;
import macromedia.jdbcx.sqlserverbase.BaseXid;
import stubs.SQLServerStandIn;

public class XAResourceTest {
	static SQLServerStandIn server;
	/**
	 * Bumped by every xid() call, so each Xid in a run has its own global id: gtrid1, gtrid2 and
	 * so on.
	 */
	static int xids;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which connect reads back through port(). The
		// false and null arguments select the non-7.0 version and a server that answers every
		// procedure.
		server = new SQLServerStandIn(0, "sa", "secret", false, null);
	}

	static BaseXAConnection connect(SQLServerStandIn on, String... props) throws Exception {
		// Reference.get returns the first match, so props override these.
		String[] base = { "serverName", "localhost", "portNumber", "" + on.port(), "databaseName", "orders", "user",
				"sa", "password", "secret", "loginTimeout", "1" };
		Reference ref = DataSourceFactoryTest.reference(props);
		for (int i = 0; i < base.length; i += 2)
			ref.add(new StringRefAddr(base[i], base[i + 1]));
		return ((SQLServerDataSource) NamingManager.getObjectInstance(ref, null, null, null)).getXAConnection();
	}

	static XAResource resource(String... props) throws Exception {
		return connect(server, props).getXAResource();
	}

	static Xid xid() {
		// The format id 77 and the two-byte branch qualifier are the same for every Xid.
		// recoverGivesThePreparedXidsOfTheGroup asserts 77 literally.
		return new BaseXid(77, ("gtrid" + ++xids).getBytes(), new byte[] { 1, 2 });
	}

	static void assertXAError(int errorCode, ThrowingRunnable call) {
		// assertThrows fails the test when call returns normally or throws another type. Only then
		// is the thrown errorCode compared.
		assertEquals(errorCode, assertThrows(XAException.class, call).errorCode);
	}

	@Test
	public void closeEndsTheSession() throws Exception {
		BaseXAConnection conn = connect(server);
		XAResource xa = conn.getXAResource();
		conn.close();
		// Once its connection is closed, the resource is expected to refuse start with XAER_RMFAIL
		// rather than accept a new branch.
		assertXAError(XAException.XAER_RMFAIL, () -> xa.start(xid(), TMNOFLAGS));
	}

	@Test
	public void startAndEndEnlistAndRelease() throws Exception {
		XAResource xa = resource();
		Xid x = xid();
		xa.start(x, TMNOFLAGS);
		// A second start while x is still active on the same resource is XAER_PROTO.
		assertXAError(XAException.XAER_PROTO, () -> xa.start(xid(), TMNOFLAGS));
		// Suspend then TMRESUME, and success then TMJOIN, both reopen the same branch. The
		// server's start2 accepts either flag only for an xid it already holds and answers
		// XAER_NOTA otherwise.
		xa.end(x, TMSUSPEND);
		xa.start(x, TMRESUME);
		xa.end(x, TMSUCCESS);
		xa.start(x, TMJOIN);
		xa.end(x, TMSUCCESS);
		// the server reports XA_RDONLY for a branch that no connection enlisted in
		assertEquals(XA_OK, xa.prepare(x));
		xa.commit(x, false);
	}

	@Test
	public void completionAndItsReturnCodes() throws Exception {
		XAResource xa = resource();
		Xid one = xid(), prepared = xid();
		xa.start(one, TMNOFLAGS);
		xa.end(one, TMSUCCESS);
		// The server's commit2 needs a PREPARED branch for a two-phase commit and an IDLE one with
		// the one-phase flag. So this unprepared branch fails here with XAER_PROTO, but the
		// one-phase commit on the next line succeeds.
		assertXAError(XAException.XAER_PROTO, () -> xa.commit(one, false));
		xa.commit(one, true);
		// Commit removed the branch, so rollback finds no such xid.
		assertXAError(XAException.XAER_NOTA, () -> xa.rollback(one));
		// a new plain start is accepted: end released the connection
		xa.start(prepared, TMNOFLAGS);
		xa.end(prepared, TMSUCCESS);
		xa.prepare(prepared);
		// forget removes the prepared branch just as commit would, so the commit after it reports
		// XAER_NOTA.
		xa.forget(prepared);
		assertXAError(XAException.XAER_NOTA, () -> xa.commit(prepared, false));
	}

	@Test
	public void recoverGivesThePreparedXidsOfTheGroup() throws Exception {
		// Two resources in different XATransactionGroup values. Each prepares its own branch, and
		// recover on a must list only x.
		XAResource a = resource("XATransactionGroup", "groupA"), b = resource("XATransactionGroup", "groupB");
		Xid x = xid(), other = xid();
		for (Object[] branch : new Object[][] { { a, x }, { b, other } }) {
			XAResource xa = (XAResource) branch[0];
			xa.start((Xid) branch[1], TMNOFLAGS);
			xa.end((Xid) branch[1], TMSUCCESS);
			xa.prepare((Xid) branch[1]);
		}
		// Asks for the whole scan in one call. The server clears its per-connection record of
		// already returned xids on TMSTARTRSCAN, so a fresh start flag lists them again.
		Xid[] found = a.recover(TMSTARTRSCAN | TMENDRSCAN);
		assertEquals(1, found.length);
		assertEquals(77, found[0].getFormatId());
		assertArrayEquals(x.getGlobalTransactionId(), found[0].getGlobalTransactionId());
		assertArrayEquals(x.getBranchQualifier(), found[0].getBranchQualifier());
		// Prepared branches stay in the shared server until resolved, so both are rolled back here
		// rather than left behind.
		a.rollback(x);
		b.rollback(other);
	}

	@Test
	public void timeoutReachesTheServer() throws Exception {
		XAResource xa = resource();
		// A negative timeout is refused with XAER_INVAL, while 1 is accepted and read back
		// unchanged.
		assertXAError(XAException.XAER_INVAL, () -> xa.setTransactionTimeout(-1));
		assertTrue(xa.setTransactionTimeout(1));
		assertEquals(1, xa.getTransactionTimeout());
		Xid x = xid();
		// start carries the 1-second timeout, and the server gives the branch a deadline from it.
		// After 1500 ms the server's find drops the unprepared branch, so prepare reports
		// XAER_NOTA.
		xa.start(x, TMNOFLAGS);
		xa.end(x, TMSUCCESS);
		Thread.sleep(1500);
		assertXAError(XAException.XAER_NOTA, () -> xa.prepare(x));
	}

	@Test
	public void sameResourceManagerIsServerPortAndDatabase() throws Exception {
		XAResource xa = resource();
		// Resources with the same server, port and database count as one resource manager. Only
		// databaseName differs in the second check.
		assertTrue(xa.isSameRM(resource()));
		assertFalse(xa.isSameRM(resource("databaseName", "billing")));
	}

	@Test
	public void connectionFailures() throws Exception {
		// A wrong password makes the server answer LOGIN7 with error 18456, and that error's text
		// becomes the SQLException message.
		SQLException login = assertThrows(SQLException.class, () -> connect(server, "password", "wrong"));
		assertEquals("Login failed for user 'sa'.", login.getMessage());
		// This server never replies to xp_jdbc_open2. With the loginTimeout of 1 set in connect,
		// the connection attempt ends with SQLState HYT00 instead of blocking.
		SQLServerStandIn silent = new SQLServerStandIn(0, "sa", "secret", false, "xp_jdbc_open2");
		assertEquals("HYT00", assertThrows(SQLException.class, () -> connect(silent)).getSQLState());
	}

	@Test
	public void sqlServer7KeepsTheConnectionEnlistedUntilCompletion() throws Exception {
		// The true argument makes the server report version 7 at login. Here end does not release
		// the connection, so a new start before x completes is XAER_PROTO, unlike in
		// completionAndItsReturnCodes.
		XAResource xa = connect(new SQLServerStandIn(0, "sa", "secret", true, null)).getXAResource();
		Xid x = xid(), next = xid();
		xa.start(x, TMNOFLAGS);
		xa.end(x, TMSUCCESS);
		assertXAError(XAException.XAER_PROTO, () -> xa.start(next, TMNOFLAGS));
		// The one-phase commit completes x and frees the connection, so next can now start.
		xa.commit(x, true);
		xa.start(next, TMNOFLAGS);
		xa.end(next, TMSUCCESS);
		xa.rollback(next);
	}
}
