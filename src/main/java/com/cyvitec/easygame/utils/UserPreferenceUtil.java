/*
 * The same four get and set wrappers as AppPreferencesUtil, pointed at the userstatus file through
 * its package-private prefs helper; writes use commit and so finish before the call returns.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;

/** 用户状态（文件 userstatus，SysInfoUtil 也直接读它）。 */
public class UserPreferenceUtil {
	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return AppPreferencesUtil.prefs(context, "userstatus").getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		AppPreferencesUtil.prefs(context, "userstatus").edit().putBoolean(key, value).commit();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return AppPreferencesUtil.prefs(context, "userstatus").getString(key, defValue);
	}

	public static void setStringPref(Context context, String key, String value) {
		AppPreferencesUtil.prefs(context, "userstatus").edit().putString(key, value).commit();
	}
}
