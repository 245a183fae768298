package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

import macromedia.sqlserverutil.ddq;

/**
 * Makes the driver's SQLExceptions from its message catalogue.
 */
public class BaseExceptions {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	ddq messages;

	public BaseExceptions(ddq messages) {
		this.messages = messages;
	}

	public ddq a() {
		return messages;
	}

	public SQLException a(int id) {
		return a(id, null);
	}

	public SQLException a(int id, String sqlState) {
		return new SQLException(messages.a(id, null, false), sqlState, id);
	}
}
