/*
 * Feeds the app hand-built SMS broadcasts under a Chinese locale and checks how a carrier's
 * traffic reply changes the monthly figures that NetTrafficUtil reports. setUp empties
 * NetTrafficManager's singleton field and stores 100 MB of today's mobile traffic through the
 * content provider. Each test then calls receive, which turns one or more text parts into PDUs
 * with pdu, sends them in a single SMS_RECEIVED intent and drains the main looper before the
 * assertions read the results.
 */
package com.talvirio.guard.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.util.CalendarUtil;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

/** The carrier's reply to a traffic query corrects the period's figures, on a phone set to Chinese. */
@Config(qualifiers = "zh")
public class TrafficAdjustingSMSReceiverTest extends HostTest {
	/**
	 * Binary megabyte, 1048576 bytes; the carrier's "M" figures are compared in this unit.
	 */
	private static final long MB = 1024 * 1024;
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Nulls NetTrafficManager's static sInstance before the row is inserted, so whatever that
		// field held from an earlier test is dropped.
		ReflectionHelpers.setStaticField(NetTrafficManager.class, "sInstance", null);
		// the service has counted 100 MB today
		ContentValues row = new ContentValues();
		row.put("type", "mobile");
		row.put("rx", 100 * MB);
		row.put("tx", 0);
		// The row is keyed by the date that CalendarUtil.getDate(null) returns, and the test
		// treats that date as today.
		row.put("date", CalendarUtil.getDate(null));
		app.getContentResolver().insert(Uri.parse("content://com.talvirio.guard/nettraffic"), row);
	}

	@Test
	public void carrierReplySetsUsedAndTotal() {
		receive("10086", "尊敬的客户，您本月已用流量120.50M，剩余879.50M。");
		// The adjustment is the carrier's used figure minus what the service counted: 126353408 −
		// 104857600 = 21495808 bytes. The total is used plus remaining: 120.50 + 879.50 = 1000 MB.
		assertEquals((long) (120.5 * MB) - 100 * MB, NetTrafficUtil.getMonthUsedAdjust(app));
		assertEquals(1000 * MB, NetTrafficUtil.getMonthTotal(app));
	}

	@Test
	public void aReplyInTwoPartsIsReadWhole() {
		// The number 120.50 is split across the two PDUs, so the figures only come out right if
		// the parts are joined before the text is parsed.
		receive("10086", "尊敬的客户，您本月已用流量12", "0.50M，剩余879.50M。");
		assertEquals((long) (120.5 * MB) - 100 * MB, NetTrafficUtil.getMonthUsedAdjust(app));
		assertEquals(1000 * MB, NetTrafficUtil.getMonthTotal(app));
	}

	@Test
	public void otherSendersChangeNothing() {
		// A sender other than 10086 must leave both figures at zero, even though its text has the
		// same form.
		receive("95588", "尊敬的客户，您本月已用流量300M，剩余700M。");
		assertEquals(0, NetTrafficUtil.getMonthUsedAdjust(app));
		assertEquals(0, NetTrafficUtil.getMonthTotal(app));
	}

	private void receive(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i]);
		// All parts travel in one intent's pdus array, in order, the way the segments of one
		// multipart message arrive.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		// Runs the queued broadcast so the receiver has finished before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no SMSC
		out.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: "10086" writes 5.
		out.write(from.length());
		out.write(0x81);
		// An odd-length number gets an F filler, and each pair is then written with its two digits
		// swapped: "10086F" gives the bytes 0x01, 0x80 and 0xF6.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0); // protocol
		out.write(0x08); // UCS-2
		// Seven fixed bytes sit between the coding byte and the body length.
		out.write(new byte[] { 0x72, 0x30, 0x51, 0x21, 0x43, 0x00, 0x00 }, 0, 7);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// The length is the UTF-16 byte count, two per character, and write(int) keeps only the
		// low 8 bits, so a body must stay within 127 characters for this byte to hold it.
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}
}
