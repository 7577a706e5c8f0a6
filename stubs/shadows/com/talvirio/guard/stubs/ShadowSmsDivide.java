package com.talvirio.guard.stubs;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

/**
 * Stand-in (stubs/) for the part of the phone's SMS service that Robolectric's SmsManager lacks:
 * divideMessage, which there throws "Sms is not supported". The text is split by the platform's own
 * SmsMessage.fragmentText. Everything else, and the record of sent messages, is Robolectric's ShadowSmsManager.
 * Registered for every test in robolectric.properties.
 */
@Implements(SmsManager.class)
public class ShadowSmsDivide extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		return SmsMessage.fragmentText(text, SubscriptionManager.INVALID_SUBSCRIPTION_ID);
	}
}
