/*
 * Holds a context and forwards key-based reads and writes to SharedPreferenceUtil with fixed
 * defaults. It also gives one status string for the anti-theft switch.
 */
package com.talvirio.guard.util;

import android.content.Context;

import com.talvirio.guard.R;

/**
 * Anti-theft settings (OpenSecurity, guideFinish, sendOver, urgencyNum, password, simSerialNumber).
 * They are kept in the app-wide preferences file of SharedPreferenceUtil.
 */
public class SharedpreferenceManager {

	private Context mContext;

	public SharedpreferenceManager(Context context) {
		mContext = context;
	}

	/** 未保存时为false */
	public boolean getSharedpreferencesBooleanValue(String key) {
		return SharedPreferenceUtil.getBooleanPref(mContext, key, false);
	}

	/** 未保存时为null */
	public String getSHaredpreferencesStringValue(String key) {
		// The null default lets callers tell a key that was never saved from one saved as an empty
		// string.
		return SharedPreferenceUtil.getStringPref(mContext, key, null);
	}

	public void editSharedpreferenceBoolean(String key, boolean value) {
		SharedPreferenceUtil.setBooleanPref(mContext, key, value);
	}

	public void editSharedpreferenceString(String key, String value) {
		SharedPreferenceUtil.setStringPref(mContext, key, value);
	}

	/** 体检页上的防盗状态 */
	public String getPreventsteal() {
		// OpenSecurity reads as false until it is written, so a fresh install shows the off
		// status.
		if (getSharedpreferencesBooleanValue("OpenSecurity")) {
			return mContext.getString(R.string.preventsteal_status_on);
		}
		return mContext.getString(R.string.preventsteal_status_off);
	}
}
