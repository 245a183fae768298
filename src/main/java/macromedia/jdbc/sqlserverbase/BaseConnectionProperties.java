/*
 * A string map of connection properties, filled by BaseDataSource and read by the implementation
 * connection at open.
 */
package macromedia.jdbc.sqlserverbase;

import java.util.TreeMap;

/**
 * Connection properties; keys are matched without regard to case.
 */
public class BaseConnectionProperties {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/**
	 * "WSID" and "wsid" are one key; a later set overwrites the earlier value.
	 */
	TreeMap<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public String get(String key) {
		return values.get(key);
	}

	public void set(String key, String value) {
		values.put(key, value);
	}

	/** Returns a copy. */
	public BaseConnectionProperties copy() {
		BaseConnectionProperties copy = new BaseConnectionProperties();
		// A separate map, so later sets on either object do not reach the other.
		copy.values.putAll(values);
		return copy;
	}
}
