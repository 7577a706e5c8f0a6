/*
 * Forwards debug and error messages to android.util.Log only while DEBUG is true, so one constant
 * silences both levels for every caller.
 */
package com.talvirio.guard.util;

/**
 * Wrapper of android.util.Log with one debug switch for the whole app.
 */
public class Log {

	/** 调试开关 */
	private static final boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}
}
