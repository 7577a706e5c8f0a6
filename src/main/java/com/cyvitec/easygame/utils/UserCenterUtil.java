/*
 * Runs each user-center request on its own worker thread through PayInfo, stores any result in the
 * userstatus preferences, and reports back through the caller's handler with the constants below.
 * The calls never wait for each other, so the order of their messages on the handler is not fixed.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.os.Handler;

import com.cyvitec.easygame.pay.net.PayInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 用户中心：自动注册、登录（消息 10 新账号，20 已登录，21 失败）、用户信息、余额（消息 50）、已购游戏。
 */
public class UserCenterUtil {
	public static final int NEW_USER = 10, LOGIN_OK = 20, LOGIN_FAIL = 21, USER_INFO = 30, USER_MONEY = 50;
	private Context mContext;

	public UserCenterUtil(Context context) {
		mContext = context;
	}

	/**
	 * Returns the stored user name and logs in with it; with none, a new account name is made up here, registered
	 * with the server and message 10 sent (the caller stores it and logs in).
	 */
	public String loginWhenLogo(final Handler handler) {
		String name = UserPreferenceUtil.getStringPref(mContext, "username", "");
		if (name.length() > 0) {
			userLogin(name, UserPreferenceUtil.getStringPref(mContext, "userpass", ""), handler);
			return name;
		}
		// The name is g plus the base-36 form of the clock modulo 10^11 ms; for example, a
		// remainder of 35 gives gz. The name is returned at once while registration runs in the
		// background.
		final String newName = "g" + Long.toString(System.currentTimeMillis() % 100000000000L, 36);
		new Thread() {
			public void run() {
				try {
					PayInfo.call(mContext, "/easygame/user/register", "name", newName);
					handler.sendEmptyMessage(NEW_USER);
				} catch (Exception e) {
					handler.sendEmptyMessage(LOGIN_FAIL);
				}
			}
		}.start();
		return newName;
	}

	public void userLogin(final String name, final String pass, final Handler handler) {
		new Thread() {
			public void run() {
				boolean ok;
				try {
					// Only a reply of exactly ok counts as success; any other text or an exception
					// sends LOGIN_FAIL.
					ok = "ok".equals(PayInfo.call(mContext, "/easygame/user/login", "name", name, "pass", pass));
				} catch (Exception e) {
					ok = false;
				}
				handler.sendEmptyMessage(ok ? LOGIN_OK : LOGIN_FAIL);
			}
		}.start();
	}

	/** Stores nick, head and point of the user; then message 30 when a handler is given. */
	public void getUserInfo(final String name, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					JsonObject info = JsonParser.parseString(PayInfo.call(mContext, "/easygame/user/info", "name", name))
							.getAsJsonObject();
					for (String key : new String[] { "nick", "head", "point" }) {
						// A missing key makes getAsString fail on null, which skips the remaining
						// keys and the message; keys stored before the failure stay stored.
						UserPreferenceUtil.setStringPref(mContext, key, info.get(key).getAsString());
					}
					if (handler != null) {
						handler.sendEmptyMessage(USER_INFO);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Stores the balance as usermoney; then message 50 when a handler is given. */
	public void setUserMoney(final Handler handler) {
		new Thread() {
			public void run() {
				try {
					// The name comes from the stored username, so with none stored an empty name
					// is sent.
					double money = PayInfo.refreshBalance(mContext, UserPreferenceUtil.getStringPref(mContext, "username", ""));
					UserPreferenceUtil.setStringPref(mContext, "usermoney", "" + money);
					if (handler != null) {
						handler.sendEmptyMessage(USER_MONEY);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Stores the ids of the games the user bought as buylist (a JSON array). */
	public void setUserBuyList() {
		new Thread() {
			public void run() {
				try {
					String list = PayInfo.call(mContext, "/easygame/pay/buylist", "name",
							UserPreferenceUtil.getStringPref(mContext, "username", ""));
					UserPreferenceUtil.setStringPref(mContext, "buylist", list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
