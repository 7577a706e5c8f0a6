/*
 * Thin wrappers that read and write boolean and string keys in the private easygame preferences;
 * UserPreferenceUtil reuses prefs to reach its own file.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 游戏中心自己的设置（文件 easygame）。 */
public class AppPreferencesUtil {
	static SharedPreferences prefs(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return prefs(context, "easygame").getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		// commit writes synchronously, so the value is on disk when the call returns, and a
		// main-thread caller waits for that write.
		prefs(context, "easygame").edit().putBoolean(key, value).commit();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return prefs(context, "easygame").getString(key, defValue);
	}

	public static void setStringPref(Context context, String key, String value) {
		prefs(context, "easygame").edit().putString(key, value).commit();
	}
}
