package com.vee.xmpp;

import android.content.Context;

import com.vee.easyplay.bean.ActivityNotification;

/**
 * Stand-in for the store's push client (not the maker's code). There is no push server here: the run or a test
 * hands a message to deliver(), which passes it to the callback the app set.
 */
public class XMPPTransportSE {
	public interface MsgCallBack {
		void handleMsg(ActivityNotification msg);
	}

	private static MsgCallBack callBack;

	public static void setMsgCallBack(MsgCallBack cb, Context context) {
		callBack = cb;
	}

	public static void deliver(ActivityNotification msg) {
		if (callBack != null) {
			callBack.handleMsg(msg);
		}
	}
}
