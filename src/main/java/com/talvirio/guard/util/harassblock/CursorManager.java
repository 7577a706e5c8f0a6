package com.talvirio.guard.util.harassblock;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.SharedPreferenceUtil;

/**
 * 骚扰拦截数据库 msgphone.db：黑白名单、拦截的短信和电话、关键词；未读数保存在配置中
 */
public class CursorManager extends SQLiteOpenHelper {

	private static CursorManager sInstance;
	private static final List<OnHarassListener> sListeners = new ArrayList<OnHarassListener>();

	private final Context mContext;
	private final ReadCountSPre mReadCount;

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
		db.execSQL("create table " + CommDefs.HARASS_BLACKTABLE + CommDefs.HARASS_LIST_DBITEM);
		db.execSQL("create table " + CommDefs.HARASS_WHITETABLE + CommDefs.HARASS_LIST_DBITEM);
		db.execSQL("create table " + CommDefs.HARASS_SMSTABLE + CommDefs.HARASS_SMS_ITEM);
		db.execSQL("create table " + CommDefs.HARASS_CALLTABLE + CommDefs.HARASS_CALL_ITEM);
		db.execSQL("create table " + CommDefs.HARASS_KEYWORDTABLE + CommDefs.HARASS_KEYWORD_ITEM);
		db.execSQL("create table " + CommDefs.HARASS_KEYWORDTABLE_WEB + CommDefs.HARASS_KEYWORD_ITEM);
	}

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
		Cursor c = getReadableDatabase().query(table, new String[] { "phone_number" }, null, null,
				null, null, null);
		while (c.moveToNext()) {
			String word = c.getString(0);
			if (word == null || word.length() == 0) {
				continue;
			}
			filter.append(".*");
			for (int i = 0; i < word.length() - 1; i++) {
				filter.append(word.charAt(i));
				filter.append(".{0,2}");
			}
			filter.append(word.charAt(word.length() - 1));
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
		int changed = getWritableDatabase().update(table, values, "read=?",
				new String[] { String.valueOf(CommDefs.READ_NO) });
		mReadCount.setNoReadCount(type, 0);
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
		private String key(int type) {
			return type == 0 ? CommDefs.SMS_NOREAD : CommDefs.CALL_NOREAD;
		}

		public int getNoReadCount(int type) {
			return SharedPreferenceUtil.getIntPref(mContext, key(type), 0);
		}

		public void setNoReadCount(int type, int count) {
			SharedPreferenceUtil.setIntPref(mContext, key(type), count);
		}
	}
}
