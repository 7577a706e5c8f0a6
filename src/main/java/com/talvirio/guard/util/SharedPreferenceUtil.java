/*
 * Opens the one private preferences file by name on every call and reads or writes a single typed
 * value. Each setter commits synchronously, so the value is on disk when the setter returns.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app-wide settings. Every module uses this one preferences file, so a key
 * written in one screen is read under the same name in another.
 */
public class SharedPreferenceUtil {

	private static final String PREFS_NAME = "guard_prefs";

	private static SharedPreferences getPrefs(Context context) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key with a getter of a different type than it was written with throws
	 * ClassCastException from SharedPreferences.
	 */
	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setStringPref(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static int getIntPref(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setIntPref(Context context, String key, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
