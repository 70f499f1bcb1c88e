/*
 * Routes all app logging through one static switch: every level funnels into write, which drops
 * the message unless setEnabled(true) has been called.
 */
package com.meldavex.jet;

import android.util.Log;

/**
 * Writes to android.util.Log while enabled. Logging is off until setEnabled(true).
 */
public class LogWrap {

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		LogWrap.enabled = enabled;
	}

	private static void write(int priority, String tag, String msg) {
		if (enabled) {
			// String.valueOf turns a null message into the text "null", so Log.println is never
			// handed a null message.
			Log.println(priority, tag, String.valueOf(msg));
		}
	}

	public static void verbose(String tag, String msg) {
		write(Log.VERBOSE, tag, msg);
	}

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	/** network log */
	public static void log(String tag, String msg) {
		// Network messages are logged at debug level and obey the same switch as every other
		// level.
		debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}
}
