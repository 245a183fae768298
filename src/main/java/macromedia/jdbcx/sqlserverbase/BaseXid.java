/*
 * Stores the format id and the two byte arrays it is given and returns the same arrays without
 * copying, so a caller's later changes show through.
 */
package macromedia.jdbcx.sqlserverbase;

import javax.transaction.xa.Xid;

/**
 * An Xid: format id, global transaction id and branch qualifier.
 */
public class BaseXid implements Xid {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	int formatId;
	byte[] globalTransactionId;
	byte[] branchQualifier;

	public BaseXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
		this.formatId = formatId;
		this.globalTransactionId = globalTransactionId;
		this.branchQualifier = branchQualifier;
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return globalTransactionId;
	}

	public byte[] getBranchQualifier() {
		return branchQualifier;
	}
}
