/*
 * Fetches TelephonyManager once in the constructor and asks it again on each call, so SIM state
 * and serial number are current when read.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM card state and serial number, from TelephonyManager.
 */
public class SimCardUtil {

	private TelephonyManager mTelephonyManager;

	public SimCardUtil(Context context) {
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** TelephonyManager.SIM_STATE_*，5为就绪 */
	public int getSimState() {
		return mTelephonyManager.getSimState();
	}

	public String getSimSerialNumber() {
		return mTelephonyManager.getSimSerialNumber();
	}
}
