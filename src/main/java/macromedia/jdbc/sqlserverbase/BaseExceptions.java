/*
 * Builds SQLExceptions from message ids, so every failure text comes from one catalogue.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

import macromedia.sqlserverutil.Messages;

/**
 * Makes the driver's SQLExceptions from its message catalogue.
 */
public class BaseExceptions {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	Messages messages;

	public BaseExceptions(Messages messages) {
		this.messages = messages;
	}

	public Messages getMessages() {
		return messages;
	}

	public SQLException getException(int id) {
		return getException(id, null);
	}

	public SQLException getException(int id, String sqlState) {
		// No arguments are filled in. The message id becomes the vendor code, and sqlState may be
		// null.
		return new SQLException(messages.getMessage(id, null, false), sqlState, id);
	}
}
