/*
 * Stores one row per download in a SQLite table, looked up by file name, package or state. Records
 * are added whole; after that only position, state and progress change as the transfer runs. Every
 * read goes through query(), which maps columns by position into Info objects in insertion order.
 * Each call opens the database on demand through the helper.
 */
package com.cyvitec.easygame.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 游戏下载记录。状态：1 开始，2 下载中，3 暂停/出错，4 完成，5 暂停，6 稍后下载。
 * close() may be called after every use: the next call opens the database again.
 */
public class MultiDownLoadDBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "download";

	/**
	 * One row of the table. The constructor's argument order matches the column order that query()
	 * reads.
	 */
	public static class Info {
		public long id;
		public String name;
		public String url;
		public long position;
		public int state;
		public int progress;
		public String appname;
		public String appicon;
		public String appsize;
		public String pkname;

		public Info(long id, String name, String url, long position, int state, int progress, String appname,
				String appicon, String appsize, String pkname) {
			this.id = id;
			this.name = name;
			this.url = url;
			this.position = position;
			this.state = state;
			this.progress = progress;
			this.appname = appname;
			this.appicon = appicon;
			this.appsize = appsize;
			this.pkname = pkname;
		}
	}

	public MultiDownLoadDBHelper(Context context) {
		// Version 1, and onUpgrade does nothing, so raising the version leaves the existing table
		// as it is.
		super(context, "multidownload.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the table's own key and column 0. The download's id is a separate column, so
		// several rows may share one id or one name.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT,"
				+ " url TEXT, position INTEGER, state INTEGER, progress INTEGER, appname TEXT, appicon TEXT,"
				+ " appsize TEXT, pkname TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean haveMultiDownLoadRecord(String name) {
		return !query("name=?", name).isEmpty();
	}

	public void delMultiDownLoadRecord(String name) {
		// Deletes every row with this name, not only the first.
		getWritableDatabase().delete(TABLE, "name=?", new String[] { name });
	}

	public void delAllRecord() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	public void addMultiDownLoadRecord(Info in) {
		ContentValues v = new ContentValues();
		v.put("id", in.id);
		v.put("name", in.name);
		v.put("url", in.url);
		v.put("position", in.position);
		v.put("state", in.state);
		v.put("progress", in.progress);
		v.put("appname", in.appname);
		v.put("appicon", in.appicon);
		v.put("appsize", in.appsize);
		v.put("pkname", in.pkname);
		// No check for an existing row of this name. A second add leaves two rows, which later
		// updates and deletes by name treat together.
		getWritableDatabase().insert(TABLE, null, v);
	}

	public void updateStateMultiDownLoadRecord(String name, long position, int state, int progress) {
		ContentValues v = new ContentValues();
		v.put("position", position);
		v.put("state", state);
		v.put("progress", progress);
		getWritableDatabase().update(TABLE, v, "name=?", new String[] { name });
	}

	public ArrayList<Info> getDownLoadRecordList() {
		return query(null);
	}

	public ArrayList<Info> getDownLoadRecordListByState(int state) {
		// The state is passed as text. The column has integer affinity, so SQLite converts it and
		// "2" matches state 2.
		return query("state=?", "" + state);
	}

	/** The first record of this package, or null. */
	public Info getDownLoadRecordListByPkgName(String pkg) {
		ArrayList<Info> list = query("pkname=?", pkg);
		// Rows come in _id order, so this is the earliest record added for the package.
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<Info> query(String where, String... args) {
		ArrayList<Info> list = new ArrayList<Info>();
		Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, "_id");
		while (c.moveToNext()) {
			// Column 0 is _id and is skipped. Indices 1 to 10 follow the CREATE statement, so
			// reordering columns there breaks these reads.
			list.add(new Info(c.getLong(1), c.getString(2), c.getString(3), c.getLong(4), c.getInt(5), c.getInt(6),
					c.getString(7), c.getString(8), c.getString(9), c.getString(10)));
		}
		c.close();
		return list;
	}
}
