/*
 * Runs on its own thread once started. It splits the text into SMS-sized parts and sends them
 * together to one number.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * 给指定号码发一条短信（防盗的紧急号码或远程指令）；号码为空时不发
 */
public class InformUrgencyNumber extends Thread {
	private String number;
	private String text;

	public InformUrgencyNumber(String number, String text, Context context) {
		this.number = number;
		this.text = text;
	}

	public void run() {
		if (number == null || number.length() == 0) {
			Log.e("InformUrgencyNumber", "no number");
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits text longer than one SMS into parts that the multipart send
		// delivers as one message. No sent or delivery intents are passed, so no result comes
		// back.
		ArrayList<String> parts = smsManager.divideMessage(text);
		smsManager.sendMultipartTextMessage(number, null, parts, null, null);
	}
}
