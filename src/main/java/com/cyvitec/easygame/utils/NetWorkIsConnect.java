/*
 * True only when there is an active network and it reports connected; no active network gives
 * false.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkIsConnect {
	public static boolean theNetIsOK(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
