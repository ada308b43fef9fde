/*
 * A single java.util.logging Logger behind static methods; each alias forwards to debug (FINE),
 * trace (FINER), info, warning or error (SEVERE), and every exception overload ends in one SEVERE
 * record that carries the throwable.
 */
package welroren.secsignersigg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's one logger; the other method names are the same levels under the names the
 * callers use.
 */
final class Log {
	private static final Logger LOGGER = Logger.getLogger("welroren.secsignersigg");

	private Log() {
	}

	/**
	 * FINE records are dropped unless the logger or its handlers are set below INFO.
	 */
	public static void debug(String message) {
		LOGGER.fine(message);
	}

	public static void logDebug(String message) {
		debug(message);
	}

	/**
	 * The level argument does not change the record; every trace goes out at FINER.
	 */
	public static void trace(String message, int level) {
		LOGGER.finer(message);
	}

	public static void logTrace(String message) {
		trace(message, 0);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void logInfo(String message) {
		info(message);
	}

	public static void warning(String message) {
		LOGGER.warning(message);
	}

	public static void warn(String message) {
		warning(message);
	}

	public static void logWarning(String message) {
		warning(message);
	}

	public static void error(String message) {
		LOGGER.severe(message);
	}

	public static void logError(String message) {
		error(message);
	}

	public static void exception(Throwable t, String message) {
		LOGGER.log(Level.SEVERE, message, t);
	}

	public static void exception(Throwable t) {
		// The message is the throwable's string form, or "null" when t is null.
		exception(t, String.valueOf(t));
	}

	public static void logError(Throwable t, String message) {
		exception(t, message);
	}

	public static void logError(Throwable t) {
		exception(t);
	}

	public static void logException(Throwable t) {
		exception(t);
	}

	public static void log(Throwable t) {
		exception(t);
	}
}
