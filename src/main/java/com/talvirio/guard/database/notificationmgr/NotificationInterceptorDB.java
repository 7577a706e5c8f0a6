/*
 * Reads and deletes the intercepted notifications through ApplicationForbidDB's shared database,
 * as a process-wide singleton. getAll rebuilds each row and turns the stored bytes back into a
 * RemoteViews.
 */
package com.talvirio.guard.database.notificationmgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * The intercepted notifications, kept in table "interceptor" of ApplicationForbidDB. Rows come in
 * through VEEContentProvider (content://com.talvirio.guard.sbarinterp/interceptor); the view
 * column holds the notification's contentView as a marshalled Parcel.
 */
public class NotificationInterceptorDB {

	private static NotificationInterceptorDB instance;
	private SQLiteDatabase db;

	public static class NotificationInfo {
		public long id;
		public String packageName;
		public long time;
		public String text;
		public RemoteViews contentView;
	}

	private NotificationInterceptorDB(Context context) {
		db = ApplicationForbidDB.getInstance(context).getDatabase();
	}

	public static synchronized NotificationInterceptorDB getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationInterceptorDB(context);
		}
		return instance;
	}

	public int getCount() {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM interceptor", null);
		// COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
		int count = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return count;
	}

	/** 最新的在前 */
	public ArrayList<NotificationInfo> getAll() {
		ArrayList<NotificationInfo> list = new ArrayList<NotificationInfo>();
		Cursor c = db.query("interceptor", new String[] { "_id", "package", "time", "text", "view" },
				null, null, null, null, "time DESC");
		while (c.moveToNext()) {
			NotificationInfo info = new NotificationInfo();
			info.id = c.getLong(0);
			info.packageName = c.getString(1);
			info.time = c.getLong(2);
			info.text = c.getString(3);
			// A null blob leaves contentView null, so callers must handle rows that have no view.
			byte[] view = c.getBlob(4);
			if (view != null) {
				Parcel p = Parcel.obtain();
				p.unmarshall(view, 0, view.length);
				// unmarshall leaves the read position at the end of the data; without rewinding to
				// 0, createFromParcel would have nothing to read.
				p.setDataPosition(0);
				info.contentView = RemoteViews.CREATOR.createFromParcel(p);
				p.recycle();
			}
			list.add(info);
		}
		c.close();
		return list;
	}

	public int deleteAllAdvertisingsByName(String pkg) {
		// Removes every intercepted row from that package and returns how many were deleted.
		return db.delete("interceptor", "package = ?", new String[] { pkg });
	}
}
