/*
 * Holds the base connection properties and opens XA connections with them. getConnectionProperties
 * turns every non-static field of the object, including those of its subclass, into a property
 * named after the field. The subclass supplies the XA resource through createImplXAResource.
 */
package macromedia.jdbcx.sqlserverbase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;

/**
 * Base of the DataSource objects: holds the base properties and opens XA
 * connections with them.
 */
public abstract class BaseDataSource {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	String serverName;
	String portNumber;
	String databaseName;
	String user;
	String password;
	int loginTimeout;

	/**
	 * Opens an XA connection: the user's connection and its XA session.
	 */
	public BaseXAConnection getXAConnection() throws SQLException {
		return new BaseXAConnection(this);
	}

	/**
	 * Returns the connection properties: every property of this DataSource
	 * and its subclass that is set, under its field name.
	 */
	public BaseConnectionProperties getConnectionProperties() {
		BaseConnectionProperties props = new BaseConnectionProperties();
		// Walks from the subclass up to the base class, so the properties of both are included.
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Skips statics such as footprint.
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					// Needed because the fields are not public.
					f.setAccessible(true);
					Object value = f.get(this);
					// Unset strings are skipped; ints and booleans always pass.
					if (value != null)
						props.set(f.getName(), value.toString());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return props;
	}

	/**
	 * Creates the driver's XA resource for the user's connection.
	 */
	protected abstract BaseImplXAResource createImplXAResource(BaseConnection conn);
}
