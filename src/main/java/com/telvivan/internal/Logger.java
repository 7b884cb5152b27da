/*
 * Each level maps to one Log call under the same tag; debug, logException, logError, logTime and
 * logDuration only forward to log, exception or timing, so changing a base method changes its
 * aliases too.
 */
package com.telvivan.internal;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under one tag, prefixed with the class
 * given by the caller. The forms taking a start time add the milliseconds elapsed since then.
 */
final class Logger {

	/**
	 * Filtering logcat by this tag shows every SDK message at every level.
	 */
	private static final String TAG = "ExchangerSDK";

	private static String format(String cls, String message) {
		return cls + " " + message;
	}

	/**
	 * Example: cls "A", message "fetch" and a start taken 250 ms earlier give "A fetch : 250 ms".
	 */
	private static String format(String cls, String message, long start) {
		return cls + " " + message + " : " + (System.currentTimeMillis() - start) + " ms";
	}

	static void log(String message) {
		Log.d(TAG, message);
	}

	static void log(String cls, String message) {
		Log.d(TAG, format(cls, message));
	}

	/**
	 * Log.d appends the throwable's stack trace after the message.
	 */
	static void log(String cls, String message, Throwable e) {
		Log.d(TAG, format(cls, message), e);
	}

	static void log(String cls, String message, long start) {
		Log.d(TAG, format(cls, message, start));
	}

	static void debug(String message) {
		log(message);
	}

	static void debug(String cls, String message) {
		log(cls, message);
	}

	static void debug(String cls, String message, Throwable e) {
		log(cls, message, e);
	}

	static void debug(String cls, String message, long start) {
		log(cls, message, start);
	}

	/**
	 * verbose, info, warn and error with one argument print the message without any class prefix.
	 */
	static void verbose(String message) {
		Log.v(TAG, message);
	}

	static void info(String message) {
		Log.i(TAG, message);
	}

	static void warn(String message) {
		Log.w(TAG, message);
	}

	static void warn(String cls, String message) {
		Log.w(TAG, format(cls, message));
	}

	static void error(String message) {
		Log.e(TAG, message);
	}

	static void error(String cls, String message) {
		Log.e(TAG, format(cls, message));
	}

	/**
	 * Logs at error level, while log with a throwable logs the same text at debug.
	 */
	static void exception(String cls, String message, Throwable e) {
		Log.e(TAG, format(cls, message), e);
	}

	static void logException(String cls, String message, Throwable e) {
		exception(cls, message, e);
	}

	static void logError(String cls, String message, Throwable e) {
		exception(cls, message, e);
	}

	/**
	 * Info level; log with a start time prints identical text at debug.
	 */
	static void timing(String cls, String message, long start) {
		Log.i(TAG, format(cls, message, start));
	}

	static void logTime(String cls, String message, long start) {
		timing(cls, message, start);
	}

	static void logDuration(String cls, String message, long start) {
		timing(cls, message, start);
	}
}
