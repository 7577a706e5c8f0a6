/*
 * Reports the install to the server once per device and keeps a running total of time spent in the
 * game center, both in the easygame preferences.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;

import com.talvirio.guard.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** 安装统计（每个安装报一次）与游戏中心使用时长。 */
public class InstallSataUtil {
	private Context mContext;

	public InstallSataUtil(Context context) {
		mContext = context;
	}

	public void serverStat(final String channelId) {
		// The flag is set only after a successful post, so a failed report is retried on the next
		// call.
		if (AppPreferencesUtil.getBooleanPref(mContext, "installstat", false)) {
			return;
		}
		new Thread() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("channel", channelId));
				params.add(new BasicNameValuePair("package", mContext.getPackageName()));
				try {
					new HttpClient().post(HttpClient.server() + "/easygame/stat/install", params);
					AppPreferencesUtil.setBooleanPref(mContext, "installstat", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void startTimerRecord() {
		// Times are stored as strings, matching how stopTimerRecord parses them back with
		// Long.parseLong.
		AppPreferencesUtil.setStringPref(mContext, "timerstart", "" + System.currentTimeMillis());
	}

	/** Adds the time since startTimerRecord to the total kept in usetime (ms). */
	public void stopTimerRecord() {
		long start = Long.parseLong(AppPreferencesUtil.getStringPref(mContext, "timerstart", "0"));
		long used = Long.parseLong(AppPreferencesUtil.getStringPref(mContext, "usetime", "0"));
		// For example, start 1000, stored 500 and now 4000 store 3500; with no start recorded (0),
		// nothing changes.
		if (start > 0) {
			AppPreferencesUtil.setStringPref(mContext, "usetime", "" + (used + System.currentTimeMillis() - start));
		}
	}
}
