/*
 * Looks up texts in the welroren.secsignersigg.messages bundle by the decimal string of an id and
 * fills MessageFormat placeholders from string arguments; every alias ends in getString.
 */
package welroren.secsignersigg;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The message catalogue: numeric id to text, read from messages.properties.
 */
final class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("welroren.secsignersigg.messages");

	private Messages() {
	}

	public static String getString(int id) {
		// An id with no entry throws MissingResourceException; id 42 looks up key "42".
		return BUNDLE.getString(Integer.toString(id));
	}

	public static String get(int id) {
		return getString(id);
	}

	public static String getText(int id) {
		return getString(id);
	}

	public static String format(int id, String[] args) {
		return MessageFormat.format(getString(id), (Object[]) args);
	}

	public static String format(int id, String arg) {
		return format(id, new String[] {arg});
	}

	public static String getTextWithArg(int id, String arg) {
		return format(id, arg);
	}
}
