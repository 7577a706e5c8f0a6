/*
 * Decides for each incoming SMS or call whether it is blocked, and records why. getRule checks the
 * master switch, the white list and the mode; only for SMS in standard mode does the keyword
 * filter get a say, and only on senders no list decided. A non-negative rule means blocked: the
 * record goes to CursorManager, which raises the unread count and notifies listeners, and a
 * blocked call is also ended on newer platforms. The negative values PASS and UNKNOWN both mean
 * let through.
 */
package com.talvirio.guard.util.harassblock;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.setting.SettingManager;

/**
 * 骚扰拦截：GuardService 收到的短信和来电在这里判断，拦截的记入 msglog/calllog，拦截的来电被挂断。
 * 白名单中的号码总是放行。
 */
public class HarassBlocker {

	/** 拦截模式：黑名单和关键词 */
	public static final int MODE_STANDARD = 0;
	/** 只拦截黑名单 */
	public static final int MODE_BLACKLIST = 1;
	/** 只接收白名单 */
	public static final int MODE_WHITELIST = 2;

	/**
	 * The mode is stored in preferences; setMode notifies harassment listeners so open screens
	 * refresh.
	 */
	private static final String MODE_KEY = "harass_mode";

	/** 放行：拦截关闭、号码未知或在白名单中 */
	private static final int PASS = -1;
	/** 号码不在任何名单中 */
	private static final int UNKNOWN = -2;

	public static int getMode(Context context) {
		return SharedPreferenceUtil.getIntPref(context, MODE_KEY, MODE_STANDARD);
	}

	public static void setMode(Context context, int mode) {
		SharedPreferenceUtil.setIntPref(context, MODE_KEY, mode);
		CursorManager.notifyHarassChange();
	}

	/** 返回 true 表示短信已拦截 */
	public static boolean onSms(Context context, String number, String body) {
		int rule = getRule(context, number);
		// Keywords are checked only when neither list decided (UNKNOWN) and the mode is standard,
		// so white-listed and black-listed senders never reach the filter.
		if (rule == UNKNOWN && getMode(context) == MODE_STANDARD && body != null
				&& SMSInterceptFilter.isSMSSpam(context, body)) {
			rule = CommDefs.HARASSKEYWORD;
		}
		// PASS and UNKNOWN are both negative, so any unresolved sender is let through.
		if (rule < 0) {
			return false;
		}
		CursorManager.getInstance(context).insertSms(number, body, rule);
		return true;
	}

	public static void onCall(Context context, String number) {
		int rule = getRule(context, number);
		if (rule >= 0) {
			CursorManager.getInstance(context).insertCall(number, rule);
			// The call is ended only from API level P upward; below that it is logged here but not
			// ended.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
			}
		}
	}

	/** 按号码判断的拦截原因（黑名单、不在白名单中），或 PASS、UNKNOWN */
	private static int getRule(Context context, String number) {
		CursorManager cursorManager = CursorManager.getInstance(context);
		if (number == null
				|| !SettingManager.getInstance(context).getSettingFromName(CommDefs.HARASSBLOCK)
				|| cursorManager.isExist(CommDefs.HARASS_WHITETABLE, number)) {
			return PASS;
		}
		// In white-list mode every number that got past the white-list check above is blocked,
		// without looking at the black list.
		if (getMode(context) == MODE_WHITELIST) {
			return CommDefs.HARASSWHITE;
		}
		return cursorManager.isExist(CommDefs.HARASS_BLACKTABLE, number) ? CommDefs.HARASSBLACK : UNKNOWN;
	}
}
