/*
 * Reads incoming SMS from two fixed sender numbers, picks the used and remaining data amounts out
 * of the text, and stores a correction to this month's counted usage plus the plan total.
 * onReceive joins the message parts, extractTraffic splits the body into clauses and
 * getTrafficValue pulls a number ending in M out of each matching clause.
 */
package com.talvirio.guard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从运营商短信中提取已用和剩余流量
 **/
public class TrafficAdjustingSMSReceiver extends BroadcastReceiver {
	private static final String TAG = "TrafficAdjustingSMSReceiver";
	// 收到短信时，系统会发送该Action
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private void extractTraffic(Context context, String body) {
		// Splits on fullwidth comma, semicolon and full stop; a clause matching the used label is
		// not tested for the remaining label, and a later matching clause overrides an earlier
		// one.
		String[] slices = body.split("，|；|。");
		String used = context.getString(R.string.used);
		String leaving = context.getString(R.string.leaving);
		String used_value = null;
		String leaving_value = null;
		for (String slice : slices) {
			if (slice.contains(used)) {
				used_value = getTrafficValue(slice);
				Log.d(TAG, "used : " + used_value);
			} else if (slice.contains(leaving)) {
				leaving_value = getTrafficValue(slice);
				Log.d(TAG, "leaving : " + leaving_value);
			}
		}
		// Nothing is stored when neither figure was found.
		if (used_value == null && leaving_value == null) {
			return;
		}
		// 已用流量校正本月用量（校正值为与统计值之差），已用加剩余为套餐总量
		NetTrafficManager.init(context.getApplicationContext());
		long counted = NetTrafficManager.getInstance().getMonthUsed();
		// Without a used figure, usedBytes stays at counted plus the existing adjustment.
		long usedBytes = counted + NetTrafficUtil.getMonthUsedAdjust(context);
		if (used_value != null) {
			usedBytes = ByteUtil.MbToBytes(ByteUtil.removeUnit(used_value));
			// Stores the difference, so counted plus adjustment later equals the reported usage:
			// reported 300 and counted 250 give an adjustment of 50.
			NetTrafficUtil.setMonthUsedAdjust(context, usedBytes - counted);
		}
		if (leaving_value != null) {
			// The plan total is used plus remaining.
			NetTrafficUtil.setMonthTotal(context, usedBytes + ByteUtil.MbToBytes(ByteUtil.removeUnit(leaving_value)));
		}
		NotificationModel.getInstance(context).onChange(2);
	}

	private String getTrafficValue(String str) {
		// Finds the first digits, with an optional decimal part, directly followed by M: "12.5M"
		// matches but "12.5 M" does not.
		String regxp = "([0-9]+(\\.[0-9]+)?M)";
		Pattern pattern = Pattern.compile(regxp);
		Matcher matcher = pattern.matcher(str);
		if(matcher.find())
			return matcher.group();
		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(SMS_RECEIVED_ACTION)) {
			Bundle bundle = intent.getExtras();
			Object[] pdus = (Object[]) bundle.get("pdus");
			// The parts of one long message come in one broadcast: they are joined into one body.
			String sender = null;
			StringBuilder body = new StringBuilder();
			for (Object p : pdus) {
				byte[] pdu = (byte[]) p;
				SmsMessage message = SmsMessage.createFromPdu(pdu);
				if (sender == null) {
					sender = message.getOriginatingAddress();
				}
				body.append(message.getMessageBody());
			}
			// Only these two sender strings are parsed; the sender comes from the first part.
			if ("10010".equals(sender) || "10086".equals(sender)) {
				Log.d(TAG, "content: " + body);
				extractTraffic(context, body.toString());
			}
		}
	}

}
