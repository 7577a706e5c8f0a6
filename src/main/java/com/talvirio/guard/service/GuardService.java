/*
 * Registers one high-priority receiver for incoming SMS and phone-state changes when created, and
 * hands each event to the anti-theft, privacy and harassment handlers in a fixed order. At
 * creation it also records whether the id command reports uid 0. Through its binder it exposes the
 * notification-interception count and on/off switch. The receiver lives from onCreate to
 * onDestroy, and START_STICKY asks the system to recreate the service after it is killed.
 */
package com.talvirio.guard.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB;
import com.talvirio.guard.util.ChangeCardThread;
import com.talvirio.guard.util.ScriptRunner;
import com.talvirio.guard.util.appmgr.update.ApkUpdateList;
import com.talvirio.guard.util.harassblock.HarassBlocker;
import com.talvirio.guard.util.notificationmgr.IntentUtil;
import com.talvirio.guard.util.notificationmgr.SettingUtils;
import com.talvirio.guard.util.preventsteal.SaftyEngine;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

/**
 * The long-running guard service, started and bound by the main screen. When it starts it asks su
 * once whether root works and keeps the answer for the root features.
 */
public class GuardService extends Service {

	/**
	 * Both flags are static so other classes can read them without binding. They are set only in
	 * onCreate and onDestroy, and onDestroy clears only sServiceAlive.
	 */
	private static boolean sServiceAlive = false;
	private static boolean sRootAlive = false;

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private final IBinder mBinder = new InjectBinder();

	/** 接收短信和来电，交给各功能处理 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (SMS_RECEIVED.equals(intent.getAction()) && extras != null) {
				// 一条长短信的各部分在同一个广播中：拼成一条再判断
				String number = null;
				StringBuilder body = new StringBuilder();
				for (Object pdu : (Object[]) extras.get("pdus")) {
					// The format extra is passed so each PDU is parsed in the encoding the radio
					// used.
					SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"));
					// The number kept is the one from the last part.
					number = sms.getOriginatingAddress();
					body.append(sms.getMessageBody());
				}
				if (number != null && onSms(number, body.toString())) {
					// SMS_RECEIVED is an ordered broadcast, so aborting keeps lower-priority
					// receivers from getting the message once a handler claims it.
					abortBroadcast();
				}
			} else if (extras != null && TelephonyManager.EXTRA_STATE_RINGING.equals(
					extras.getString(TelephonyManager.EXTRA_STATE))) {
				onCall(extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
			}
		}
	};

	public class InjectBinder extends Binder {
		public GuardService getService() {
			return GuardService.this;
		}
	}

	/** Whether the service runs with root, so the root features can be used. */
	public static boolean isServiceAlive() {
		return sServiceAlive;
	}

	/** Whether root shell commands work (kill by pid, rm, pm). */
	public static boolean isFoxRootServiceAlive() {
		return sRootAlive;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sRootAlive = checkRoot();
		sServiceAlive = sRootAlive;
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// One below the system high priority puts this receiver ahead of normally registered ones
		// in the ordered SMS broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		registerReceiver(mReceiver, filter);
		new ChangeCardThread(this).start();
		new ApkUpdateList(this).initNativeData();
	}

	/** 收到一条短信；返回 true 表示已处理，不再交给系统 */
	private boolean onSms(String number, String body) {
		// Order matters: the first handler that returns true wins, and the rest never see the
		// message.
		if (SaftyEngine.onSms(this, body)) return true;
		if (PrivacyNumber.saveSms(this, number, body)) return true;
		if (HarassBlocker.onSms(this, number, body)) return true;
		return false;
	}

	/** 来电响铃 */
	private void onCall(String number) {
		// Both handlers see every ringing call, and neither can stop the other.
		PrivacyNumber.saveCall(this, number);
		HarassBlocker.onCall(this, number);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		sServiceAlive = false;
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private boolean checkRoot() {
		StringBuilder res = new StringBuilder();
		int code = ScriptRunner.runScript(this, "id", res, true);
		// Root is assumed only when the id command exits with 0 and its output contains uid=0.
		return code == 0 && res.toString().contains("uid=0");
	}

	/** 通知栏管理：已拦截的通知条数 */
	public int getInterceptorCount() {
		return NotificationInterceptorDB.getInstance(this).getCount();
	}

	/** 打开通知拦截总开关 */
	public void enableNotificaionView() {
		setNotifySetting(true);
	}

	public void disableNotificationView() {
		setNotifySetting(false);
	}

	public boolean getNotifySettingOnOFF() {
		return new SettingUtils(this).getNotifySettingOnOFF();
	}

	private void setNotifySetting(boolean on) {
		new SettingUtils(this).setNotifySettingOnOFF(on);
		// The broadcast tells listeners to reread the setting just written.
		sendBroadcast(new Intent(IntentUtil.SETTING_CHANGED));
	}
}
