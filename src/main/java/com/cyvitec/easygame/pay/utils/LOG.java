/*
 * Writes a debug log line only when the caller passes enabled as true.
 */
package com.cyvitec.easygame.pay.utils;

import android.util.Log;

public class LOG {
	public static void d(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
