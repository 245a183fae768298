/*
 * An InvocationHandler behind a CallableStatement proxy. It parses the call text once, gathers
 * arguments into arrays, and runs the whole call as one execute on the implementation connection.
 * JDBC indexes start at 1; when the text begins with "? =", index 1 is the return status and the
 * rest shift down by one. After executeUpdate, output values are read back from args, where the
 * channel wrote them.
 */
package macromedia.jdbc.sqlserverbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.SQLFeatureNotSupportedException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A procedure call "exec [? =] name [?, ?...]", run as one RPC; behind the
 * CallableStatement that BaseConnection.prepareCall returns.
 */
public class BaseCallableStatement implements InvocationHandler {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/**
	 * Group 1 is the optional "? =", group 2 the name, and group 3 the rest, where the '?' marks
	 * are counted.
	 */
	static final Pattern CALL = Pattern.compile("\\s*exec\\s+(\\?\\s*=\\s*)?(\\S+)(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	BaseConnection conn;
	String procedure;

	/** 1 when parameter 1 is the return status, else 0. */
	int returnsStatus;

	/** The procedure's arguments, and which of them are output. */
	Object[] args;
	boolean[] out;

	int status;

	BaseCallableStatement(BaseConnection conn, String sql) {
		Matcher m = CALL.matcher(sql);
		// group() needs a successful match; text that does not match makes it throw
		// IllegalStateException.
		m.matches();
		this.conn = conn;
		returnsStatus = m.group(1) == null ? 0 : 1;
		procedure = m.group(2);
		// Example: "exec ? = p ?, ?" gives group 3 " ?, ?", so two arguments, and returnsStatus 1.
		int n = m.group(3).replaceAll("[^?]", "").length();
		args = new Object[n];
		out = new boolean[n];
	}

	public Object invoke(Object proxy, Method method, Object[] params) throws Throwable {
		// Only the forms that take a parameter index are served.
		String name = params == null || params[0] instanceof Integer ? method.getName() : "";
		// Example with returnsStatus 1: index 2 maps to slot 0, and index 1 to -1, the return
		// status.
		int i = params == null ? 0 : (Integer) params[0] - 1 - returnsStatus;
		switch (name) {
		case "registerOutParameter":
			// -1 is the return status, which is always returned, so nothing is marked.
			if (i >= 0)
				out[i] = true;
			return null;
		case "setInt":
		case "setBytes":
		case "setString":
			args[i] = params[1];
			return null;
		case "setNull":
			args[i] = null;
			return null;
		case "executeUpdate":
			// Kept for getInt on the return status index.
			status = conn.implConnection.execute(procedure, args, out);
			return 0;
		case "getInt":
			return i < 0 ? status : args[i];
		case "getBytes":
			return args[i];
		case "close":
			return null;
		default:
			throw new SQLFeatureNotSupportedException(method.getName());
		}
	}
}
