/*
 * A singleton over three preferences with one listener list. Every setter writes first and then
 * passes each listener the combined state computed by isFakeOpen.
 */
package com.talvirio.guard.util.privacyprotection;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.SharedPreferenceUtil;

/**
 * 隐私保护入口伪装：开关、别名和图标（0-4）。The disguise counts as open only when the switch is on and
 * the alias name is not empty, as MainActivity reads it at start-up; every change is told to the listeners.
 */
public class PrivacyFakeEnter {

	private static PrivacyFakeEnter sInstance;
	private Context mContext;
	/**
	 * Listeners are held until removeListener is called; adding the same one twice is ignored.
	 */
	private List<PrivacyChangeListener> mListeners = new ArrayList<PrivacyChangeListener>();

	public static synchronized PrivacyFakeEnter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PrivacyFakeEnter();
		}
		// The context is replaced on every call, always with the application context, so no
		// Activity is kept.
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	public void addListener(PrivacyChangeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(PrivacyChangeListener listener) {
		mListeners.remove(listener);
	}

	public boolean getFakeSwitch() {
		return SharedPreferenceUtil.getBooleanPref(mContext, CommDefs.PRIVACY_FAKE_SWITCH, false);
	}

	public String getFakeName() {
		return SharedPreferenceUtil.getStringPref(mContext, CommDefs.PRIVACY_NAME, "");
	}

	public int getFakeIcon() {
		return SharedPreferenceUtil.getIntPref(mContext, CommDefs.PRIVACY_ICON, 0);
	}

	public boolean isFakeOpen() {
		// An empty name keeps the disguise closed even with the switch on.
		return getFakeSwitch() && !getFakeName().equals("");
	}

	public void setFakeSwitch(boolean on) {
		SharedPreferenceUtil.setBooleanPref(mContext, CommDefs.PRIVACY_FAKE_SWITCH, on);
		notifyListeners();
	}

	/** 设置别名和图标（0-4） */
	public void setFake(String name, int icon) {
		// Name and icon are two separate preference writes; listeners hear once, after both.
		SharedPreferenceUtil.setStringPref(mContext, CommDefs.PRIVACY_NAME, name);
		SharedPreferenceUtil.setIntPref(mContext, CommDefs.PRIVACY_ICON, icon);
		notifyListeners();
	}

	private void notifyListeners() {
		boolean isOpen = isFakeOpen();
		// Iterates over a copy so a listener may remove itself during the callback.
		for (PrivacyChangeListener listener : new ArrayList<PrivacyChangeListener>(mListeners)) {
			listener.onPrivacyChangeListener(isOpen);
		}
	}

	public interface PrivacyChangeListener {
		public void onPrivacyChangeListener(boolean isOpen);
	}
}
