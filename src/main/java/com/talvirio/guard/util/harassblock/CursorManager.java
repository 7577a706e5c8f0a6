/*
 * Keeps one shared SQLite helper over the harassment-blocking database: six tables created
 * together (black list, white list, blocked SMS, blocked calls and two keyword tables), plus
 * unread counts per kind held in shared preferences rather than in the database. Every write a
 * screen would notice (insert, delete, mark read, restore) ends in notifyHarassChange, which calls
 * every listener in the static list. Blocked records come in through insertSms and insertCall,
 * which also raise the unread count. They leave through delete, or through resume, which writes
 * the record back into the system SMS inbox or call log before deleting it.
 */
package com.talvirio.guard.util.harassblock;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.SharedPreferenceUtil;

/**
 * 骚扰拦截数据库 msgphone.db：黑白名单、拦截的短信和电话、关键词；未读数保存在配置中
 */
public class CursorManager extends SQLiteOpenHelper {

	/**
	 * Created on first use under the class lock in getInstance, from the application context, so
	 * no Activity is held by the singleton.
	 */
	private static CursorManager sInstance;
	/**
	 * Shared by all callers and guarded by locking on the list itself; registering the same
	 * listener twice is ignored.
	 */
	private static final List<OnHarassListener> sListeners = new ArrayList<OnHarassListener>();

	private final Context mContext;
	/**
	 * Inner-class instance, so it reads and writes preferences through this object's mContext.
	 */
	private final ReadCountSPre mReadCount;

	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	public static synchronized CursorManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CursorManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private CursorManager(Context context) {
		super(context, CommDefs.HARASSDB_NAME, null, CommDefs.HARASSDB_VERSION);
		mContext = context;
		mReadCount = new ReadCountSPre();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Black and white lists share one column layout, so isExist and insertList can treat them
		// alike.
		db.execSQL("create table " + CommDefs.HARASS_BLACKTABLE + CommDefs.HARASS_LIST_DBITEM);
		db.execSQL("create table " + CommDefs.HARASS_WHITETABLE + CommDefs.HARASS_LIST_DBITEM);
		db.execSQL("create table " + CommDefs.HARASS_SMSTABLE + CommDefs.HARASS_SMS_ITEM);
		db.execSQL("create table " + CommDefs.HARASS_CALLTABLE + CommDefs.HARASS_CALL_ITEM);
		// Both keyword tables share one layout; insertList and isExist tell keyword tables apart
		// by the HARASS_KEYWORDTABLE name prefix.
		db.execSQL("create table " + CommDefs.HARASS_KEYWORDTABLE + CommDefs.HARASS_KEYWORD_ITEM);
		db.execSQL("create table " + CommDefs.HARASS_KEYWORDTABLE_WEB + CommDefs.HARASS_KEYWORD_ITEM);
	}

	/**
	 * On a version change the existing tables are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ReadCountSPre getReadCountSPre() {
		return mReadCount;
	}

	/**
	 * 把表中每个关键词按 .*关.{0,2}键.{0,2}词.*| 的形式接到过滤式后面
	 */
	public StringBuilder getKeyWord(StringBuilder filter, String table) {
		// Keywords live in the phone_number column. Example: the word "ab" appends
		// .*\Qa\E.{0,2}\Qb\E.*| so up to two characters may sit between its letters. Once any
		// keyword is appended the built string ends in a bar; what follows it is up to the caller.
		Cursor c = getReadableDatabase().query(table, new String[] { "phone_number" }, null, null,
				null, null, null);
		while (c.moveToNext()) {
			String word = c.getString(0);
			// Null or empty words are skipped; for an empty word the substring(length - 1) below
			// would throw.
			if (word == null || word.length() == 0) {
				continue;
			}
			// 用户输入的关键词可能含 ( * + 等，逐字按原样匹配
			filter.append(".*");
			// Every letter but the last is followed by .{0,2}; the last letter is appended after
			// the loop so no gap follows it.
			for (int i = 0; i < word.length() - 1; i++) {
				filter.append(Pattern.quote(word.substring(i, i + 1)));
				filter.append(".{0,2}");
			}
			filter.append(Pattern.quote(word.substring(word.length() - 1)));
			filter.append(".*|");
		}
		c.close();
		return filter;
	}

	/**
	 * 把拦截记录全部标为已读，未读数清零；返回是否有记录被改动
	 */
	public boolean changeHasRead(String table, int type) {
		ContentValues values = new ContentValues();
		values.put("read", CommDefs.READ_YES);
		// Only rows still unread are rewritten, so the returned count is the number of newly read
		// records, not the table size.
		int changed = getWritableDatabase().update(table, values, "read=?",
				new String[] { String.valueOf(CommDefs.READ_NO) });
		// The unread count is reset to zero even when no row changed.
		mReadCount.setNoReadCount(type, 0);
		// Listeners are woken only when a row actually changed.
		if (changed > 0) {
			notifyHarassChange();
		}
		return changed > 0;
	}

	public static void registerHarassListener(OnHarassListener listener) {
		synchronized (sListeners) {
			if (!sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void unregisterHarassListener(OnHarassListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/**
	 * The list is copied under the lock and the callbacks run outside it, so a listener may
	 * register or unregister during its callback without a ConcurrentModificationException.
	 */
	public static void notifyHarassChange() {
		List<OnHarassListener> listeners;
		synchronized (sListeners) {
			listeners = new ArrayList<OnHarassListener>(sListeners);
		}
		for (OnHarassListener l : listeners) {
			l.onHarassChangeListener();
		}
	}

	public interface OnHarassListener {
		public void onHarassChangeListener();
	}

	/**
	 * 未读数：0 短信，1 电话
	 */
	public class ReadCountSPre {
		/**
		 * Any type other than HARASSSMS maps to the call counter.
		 */
		private String key(int type) {
			return type == CommDefs.HARASSSMS ? CommDefs.SMS_NOREAD : CommDefs.CALL_NOREAD;
		}

		public int getNoReadCount(int type) {
			return SharedPreferenceUtil.getIntPref(mContext, key(type), 0);
		}

		public void setNoReadCount(int type, int count) {
			SharedPreferenceUtil.setIntPref(mContext, key(type), count);
		}
	}

	/** 表中全部记录，新的在前；每行含表的全部列 */
	public List<ContentValues> getList(String table) {
		// Rows come newest first because ids are sorted descending; each ContentValues holds every
		// column of the row.
		List<ContentValues> list = new ArrayList<ContentValues>();
		Cursor c = getReadableDatabase().query(table, null, null, null, null, null, "id desc");
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			list.add(row);
		}
		c.close();
		return list;
	}

	public int getCount(String table) {
		// Counts all rows, read or unread.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
	}

	/** 号码（关键词表中为关键词）是否已在表中 */
	public boolean isExist(String table, String number) {
		// Keyword tables compare exact text; number tables use PhoneNumberUtils.compare, so
		// differently formatted forms of one number match. The whole table is loaded through
		// getList on each call, so the cost grows with the table.
		boolean keyword = table.startsWith(CommDefs.HARASS_KEYWORDTABLE);
		for (ContentValues row : getList(table)) {
			String item = row.getAsString("phone_number");
			if (keyword ? number.equals(item) : PhoneNumberUtils.compare(number, item)) {
				return true;
			}
		}
		return false;
	}

	/** 加入黑白名单或关键词表；关键词表只有 phone_number 一列 */
	public long insertList(String table, int type, String name, String number) {
		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		// Keyword rows get only the text; list rows also take type and name.
		if (!table.startsWith(CommDefs.HARASS_KEYWORDTABLE)) {
			values.put("type", type);
			values.put("name", name);
		}
		// SQLiteDatabase.insert returns -1 on failure; listeners are notified either way.
		long id = getWritableDatabase().insert(table, null, values);
		notifyHarassChange();
		return id;
	}

	/** 记下一条拦截的短信，未读数加一 */
	public void insertSms(String number, String body, int rule) {
		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		// The date is stored as text of epoch milliseconds; resume parses it back with
		// Long.parseLong.
		values.put("date", String.valueOf(System.currentTimeMillis()));
		values.put("body", body);
		values.put("read", CommDefs.READ_NO);
		values.put("rule", rule);
		values.put("type", CommDefs.HARASSSMS);
		// SMS rows also carry a type column; call rows below are written without one.
		insertHarass(CommDefs.HARASS_SMSTABLE, values, CommDefs.HARASSSMS);
	}

	/** 记下一个拦截的来电，未读数加一 */
	public void insertCall(String number, int rule) {
		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		values.put("date", String.valueOf(System.currentTimeMillis()));
		values.put("read", CommDefs.READ_NO);
		values.put("rule", rule);
		insertHarass(CommDefs.HARASS_CALLTABLE, values, CommDefs.HARASSCALL);
	}

	/**
	 * Each blocked record raises the unread count by one, for example from 3 to 4; changeHasRead
	 * puts it back to zero.
	 */
	private void insertHarass(String table, ContentValues values, int type) {
		getWritableDatabase().insert(table, null, values);
		mReadCount.setNoReadCount(type, mReadCount.getNoReadCount(type) + 1);
		notifyHarassChange();
	}

	public void delete(String table, long id) {
		getWritableDatabase().delete(table, "id=?", new String[] { String.valueOf(id) });
		notifyHarassChange();
	}

	/** 把拦截的短信放回收件箱、来电放回通话记录，再从拦截记录中删除 */
	public void resume(String table, ContentValues row) {
		ContentValues values = new ContentValues();
		// The date is parsed before either branch, so a row without a numeric date throws before
		// anything is written.
		long date = Long.parseLong(row.getAsString("date"));
		if (CommDefs.HARASS_SMSTABLE.equals(table)) {
			values.put("address", row.getAsString("phone_number"));
			values.put("body", row.getAsString("body"));
			values.put("date", date);
			// The restored message keeps the timestamp from when it was blocked.
			mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		} else {
			values.put(CallLog.Calls.NUMBER, row.getAsString("phone_number"));
			values.put(CallLog.Calls.DATE, date);
			// A restored call always goes back as a new missed call.
			values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
			values.put(CallLog.Calls.NEW, 1);
			mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
		// The blocked record is removed only after the system insert is made; delete also notifies
		// listeners.
		delete(table, row.getAsLong("id"));
	}
}
