package macromedia.jdbc.sqlserverbase;

import java.util.TreeMap;

/**
 * Connection properties; keys are matched without regard to case.
 */
public class ddaj {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	TreeMap<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public String a(String key) {
		return values.get(key);
	}

	public void a(String key, String value) {
		values.put(key, value);
	}

	/** Returns a copy. */
	public ddaj c() {
		ddaj copy = new ddaj();
		copy.values.putAll(values);
		return copy;
	}
}
