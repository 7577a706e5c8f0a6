/*
 * A process-wide SQLite helper built on the application context, so one open database serves both
 * tables and every caller. It also keeps, in its own small preferences file, a flag saying whether
 * the permission table still has to be pushed to the companion app. FoxGuardSync.doSync reads the
 * table for that push.
 */
package com.talvirio.guard.database.notificationmgr;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind VEEContentProvider: table "forbid" holds one permission string per package,
 * table "interceptor" the intercepted notifications (NotificationInterceptorDB).
 */
public class ApplicationForbidDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "forbid.db";
	private static final int DB_VERSION = 1;
	private static final String PREFS_NAME = "forbid_sync";
	private static final String NEED_SYNC = "need_sync";

	private static ApplicationForbidDB instance;
	private Context context;

	private ApplicationForbidDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized ApplicationForbidDB getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the long-lived singleton does not hold on to
			// whichever activity first asked for it.
			instance = new ApplicationForbidDB(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE forbid (package TEXT PRIMARY KEY, perm TEXT)");
		db.execSQL("CREATE TABLE interceptor (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT,"
				+ " time INTEGER, text TEXT, view BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/** 本地数据还没有推送给权限伴侣应用时为 true */
	public boolean checkNeedSync() {
		// Defaults to true, so a fresh install counts as needing a sync until setNeedSync(false)
		// is called.
		return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(NEED_SYNC, true);
	}

	public void setNeedSync(boolean needSync) {
		SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME, 0).edit();
		ed.putBoolean(NEED_SYNC, needSync);
		ed.commit();
	}

	public void set(String pkg, String perm) {
		ContentValues values = new ContentValues();
		values.put("package", pkg);
		values.put("perm", perm);
		// replace works on the package primary key, so setting a package again overwrites its row
		// instead of adding one.
		getDatabase().replace("forbid", null, values);
	}

	public void delete(String pkg) {
		getDatabase().delete("forbid", "package = ?", new String[] { pkg });
	}
}
