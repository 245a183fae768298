/*
 * A JNDI ObjectFactory: builds the DataSource class named in the Reference by its no-argument
 * constructor, copies the base properties from the reference's string address entries, then calls
 * implLoadProperties for the database specific ones. A key absent from the reference leaves its
 * field at its default, because the resulting NullPointerException is caught and ignored.
 */
package macromedia.jdbcx.sqlserverbase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Base factory of the DataSource objects: builds the DataSource named by a
 * JNDI Reference, loads its base properties, and lets the subclass load the
 * database specific ones.
 */
public abstract class BaseDataSourceFactory implements ObjectFactory {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		// Returning null for other objects lets JNDI try other factories.
		if (!(obj instanceof Reference))
			return null;
		Reference jndiRef = (Reference) obj;
		// Loading the class runs its static initializer, which registers the implementation
		// connection.
		BaseDataSource ds = (BaseDataSource) Class.forName(jndiRef.getClassName()).getDeclaredConstructor()
				.newInstance();

		// As in implLoadProperties, an absent key leaves the field unchanged.
		try {
			// get returns null for an absent key, and the NullPointerException that follows is
			// swallowed.
			ds.serverName = (String) jndiRef.get("serverName").getContent();
		} catch (NullPointerException nullExcep) {
		}
		try {
			ds.portNumber = (String) jndiRef.get("portNumber").getContent();
		} catch (NullPointerException nullExcep) {
		}
		try {
			ds.databaseName = (String) jndiRef.get("databaseName").getContent();
		} catch (NullPointerException nullExcep) {
		}
		try {
			ds.user = (String) jndiRef.get("user").getContent();
		} catch (NullPointerException nullExcep) {
		}
		try {
			ds.password = (String) jndiRef.get("password").getContent();
		} catch (NullPointerException nullExcep) {
		}
		try {
			// A loginTimeout that is not a number throws NumberFormatException out of this method.
			ds.loginTimeout = Integer.parseInt((String) jndiRef.get("loginTimeout").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// Runs after the base fields, so the subclass sees them set.
		implLoadProperties(jndiRef, ds);
		return ds;
	}

	/**
	 * Sets the database specific properties of the DataSource from the
	 * reference.
	 */
	protected abstract void implLoadProperties(Reference jndiRef, BaseDataSource ds);
}
