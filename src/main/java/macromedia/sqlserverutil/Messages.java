/*
 * Loads the message catalogue once per instance and formats messages by numeric id with
 * MessageFormat.
 */
package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The driver's message catalogue, read from messages.properties.
 */
public class Messages {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	Properties messages = new Properties();

	public Messages() {
		// The resource is looked up relative to this class's package.
		try (InputStream in = Messages.class.getResourceAsStream("messages.properties")) {
			messages.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns message id with its arguments filled in, prefixed by the id
	 * when withId is set.
	 */
	public String getMessage(int id, String[] args, boolean withId) {
		String text = MessageFormat.format(messages.getProperty(Integer.toString(id)), (Object[]) args);
		// Example: id 6001 with withId set gives "[6001] " and then the filled-in text.
		return withId ? "[" + id + "] " + text : text;
	}
}
