/*
 * Turns each pushed message into a status-bar notification that opens the target activity, and
 * pings the registered main handler if there is one.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.os.Handler;

import com.cyvitec.easygame.activity.SysInfoActivity;
import com.vee.easyplay.bean.ActivityNotification;
import com.vee.xmpp.XMPPTransportSE;

/** 推送消息：通知栏提示，并让标题栏显示新消息标记（主界面 handler 的消息 0）。 */
public class HandleMsgCallBack implements XMPPTransportSE.MsgCallBack {
	public static final int NOTE_ID = 4000;
	/**
	 * Static so the main screen can register once and every instance reaches it; while it is null
	 * the ping is skipped.
	 */
	private static Handler mainHandler;
	private Context mContext;
	private Class<?> target = SysInfoActivity.class;

	public HandleMsgCallBack(Context context) {
		mContext = context;
	}

	public static void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	public void setIntent(Class<?> cls) {
		target = cls;
	}

	public void handleMsg(ActivityNotification msg) {
		// Every message uses the same NOTE_ID, so a newer message replaces the notification
		// already shown.
		new NotificationMgr(mContext).showNotification(msg.getTitle(), msg.getContent(), target, NOTE_ID);
		if (mainHandler != null) {
			mainHandler.sendEmptyMessage(SysInfoUtil.GET_SYSINFO_SUCCESS);
		}
	}
}
