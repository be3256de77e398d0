/*
 * Writes log lines through android.util.Log under one shared tag.
 */
package lt.dranoro.utils;

import android.util.Log;

/**
 * Short logging helpers over {@link Log}. Messages with arguments are built with
 * {@link String#format(String, Object...)}.
 */
public class L {
	public static final String TAG = "DranoRo";

	private static String format(String format, Object... args) {
		// With no arguments the text is logged as it is, so a message with a lone % goes through
		// unformatted.
		return args.length == 0 ? format : String.format(format, args);
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void e(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	/**
	 * Logs an error with its throwable under the given tag.
	 */
	public static void log(String tag, Throwable throwable, String message) {
		// Unlike the others, this takes its tag from the caller and passes the throwable on, so
		// its stack trace is logged.
		Log.e(tag, message, throwable);
	}

	public static void print(String message) {
		// Logs at verbose level, without formatting.
		Log.v(TAG, message);
	}
}
