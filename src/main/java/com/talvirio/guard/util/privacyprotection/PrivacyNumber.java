/*
 * Static helpers that store and read private contacts, private call logs and private messages
 * through the app's own content provider. getName is the one membership test: saveSms, saveCall
 * and addContact all start with it. A number therefore counts as private exactly when the match
 * condition finds a contacts row.
 */
package com.talvirio.guard.util.privacyprotection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

/**
 * 私密号码：calls and SMS from a private contact go to the private logs (pricalllog, primsglog) of
 * GuardProvider. Numbers are compared as the phone compares them (PHONE_NUMBERS_EQUAL, loose), so
 * "+8613800138000" is the contact "13800138000", while a short number matches only itself.
 */
public class PrivacyNumber {

	/**
	 * The three URIs share one authority; the path picks the table.
	 */
	public static final Uri CONTENT_URI_PRICONTACTS = Uri.parse("content://com.talvirio.guard/pricontacts");
	public static final Uri CONTENT_URI_PRICALLLOG = Uri.parse("content://com.talvirio.guard/pricalllog");
	public static final Uri CONTENT_URI_PRIMSGLOG = Uri.parse("content://com.talvirio.guard/primsglog");

	/** 号码匹配条件，参数为号码 */
	public static String match(String column) {
		// The column name is pasted into the SQL text, while the number itself goes in as a bound
		// argument.
		return "PHONE_NUMBERS_EQUAL(" + column + ", ?, 0)";
	}

	/** 私密联系人的名字；不是私密号码时返回 null */
	public static String getName(Context context, String number) {
		// A null or empty number is never private, and no query is made.
		if (number == null || number.length() == 0) {
			return null;
		}
		Cursor c = context.getContentResolver().query(CONTENT_URI_PRICONTACTS, null, match("number"),
				new String[] { number }, null);
		String name = null;
		// Only the first matching row counts; if its name is null the stored number is returned,
		// so a match never yields null.
		if (c.moveToFirst()) {
			name = c.getString(c.getColumnIndex("name"));
			if (name == null) {
				name = c.getString(c.getColumnIndex("number"));
			}
		}
		c.close();
		return name;
	}

	/** 收到短信：私密号码的短信存入 primsglog，返回 true（不再交给系统） */
	public static boolean saveSms(Context context, String number, String body) {
		if (getName(context, number) == null) {
			return false;
		}
		ContentValues value = new ContentValues();
		value.put("address", number);
		// The date is stored as a long here, unlike the text dates of the harassment tables.
		value.put("date", System.currentTimeMillis());
		value.put("body", body);
		// New private messages arrive unread.
		value.put("read", 0);
		value.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
		context.getContentResolver().insert(CONTENT_URI_PRIMSGLOG, value);
		return true;
	}

	/** 来电：私密号码的来电记入 pricalllog */
	public static void saveCall(Context context, String number) {
		if (getName(context, number) == null) {
			return;
		}
		ContentValues value = new ContentValues();
		value.put(CallLog.Calls.NUMBER, number);
		value.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		value.put(CallLog.Calls.DATE, System.currentTimeMillis());
		context.getContentResolver().insert(CONTENT_URI_PRICALLLOG, value);
	}

	/**
	 * Adds a private contact unless the number already is one, then moves its system SMS into primsglog.
	 * Returns whether it was added.
	 */
	public static boolean addContact(Context context, String number, String name) {
		if (getName(context, number) != null) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("number", number);
		contact.put("name", name);
		resolver.insert(CONTENT_URI_PRICONTACTS, contact);

		String[] args = new String[] { number };
		// Every system SMS whose address matches the number is copied; only address, date, body,
		// read and type are carried over.
		Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, null, match("address"), args, null);
		// Without a readable SMS table the contact still counts as added.
		if (c == null) {
			return true;
		}
		while (c.moveToNext()) {
			ContentValues value = new ContentValues();
			value.put("address", c.getString(c.getColumnIndex("address")));
			value.put("date", c.getLong(c.getColumnIndex("date")));
			value.put("body", c.getString(c.getColumnIndex("body")));
			value.put("read", c.getInt(c.getColumnIndex("read")));
			value.put("type", c.getInt(c.getColumnIndex("type")));
			resolver.insert(CONTENT_URI_PRIMSGLOG, value);
		}
		c.close();
		// The delete runs after the copy loop with the same condition, so exactly the messages
		// copied above leave the system store.
		resolver.delete(Telephony.Sms.CONTENT_URI, match("address"), args);
		return true;
	}
}
