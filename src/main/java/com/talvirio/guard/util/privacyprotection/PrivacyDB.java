/*
 * The type argument of query, hide and restore indexes TABLES, so 0 to 3 pick image, audio, video
 * and file, and any other value throws. hide moves the file under a numeric name into the hidden
 * folder, then inserts the row. restore moves the file back, then deletes the row. If a move
 * fails, the database is not touched.
 */
package com.talvirio.guard.util.privacyprotection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talvirio.guard.util.CommDefs;

/**
 * 隐私保护-文件保险箱：privacy.db has one table per type (CommDefs.PRIVACY_IMAGE ... PRIVACY_FILE); a hidden
 * file is moved into the hidden folder and its row keeps the name, the original path and the hidden path.
 */
public class PrivacyDB extends SQLiteOpenHelper {

	/**
	 * Order matters: callers pass positions in this array as the type.
	 */
	private static final String[] TABLES = { CommDefs.PRIVACY_IMAGETABLE, CommDefs.PRIVACY_AUDIOTABLE,
			CommDefs.PRIVACY_VIDEOTABLE, CommDefs.PRIVACY_FILETABLE };

	public PrivacyDB(Context context) {
		super(context, CommDefs.PRIVACY_DBNAME, null, CommDefs.PRIVACY_DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table + CommDefs.PRIVACY_DBITEM);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 隐藏文件夹 */
	public static File getHiddenDir() {
		return new File(Environment.getExternalStorageDirectory(), CommDefs.PRIVACY_FILEPATH);
	}

	/** 已隐藏的文件：id, name, srcpath, prypath */
	public List<ContentValues> query(int type) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		// Every column is read as a string, so id comes back as text.
		Cursor c = getReadableDatabase().query(TABLES[type], null, null, null, null, null, null);
		while (c.moveToNext()) {
			ContentValues value = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++) {
				value.put(c.getColumnName(i), c.getString(i));
			}
			list.add(value);
		}
		c.close();
		return list;
	}

	/** 把文件移入隐藏文件夹并记录 */
	public boolean hide(int type, File src) {
		File dir = getHiddenDir();
		dir.mkdirs();
		// The hidden name is the current time in milliseconds, raised by one until it is free; if
		// 1700 is taken, 1701 is used.
		long id = System.currentTimeMillis();
		while (new File(dir, String.valueOf(id)).exists()) {
			id++;
		}
		File dst = new File(dir, String.valueOf(id));
		// renameTo fails on a missing source or across file systems; then nothing is recorded.
		if (!src.renameTo(dst)) {
			return false;
		}
		ContentValues value = new ContentValues();
		value.put("id", String.valueOf(id));
		value.put("name", src.getName());
		value.put("srcpath", src.getAbsolutePath());
		value.put("prypath", dst.getAbsolutePath());
		getWritableDatabase().insert(TABLES[type], null, value);
		return true;
	}

	/** 把文件移回原来的位置并删除记录；原位置已有文件时不恢复 */
	public boolean restore(int type, ContentValues value) {
		File dst = new File(value.getAsString("srcpath"));
		dst.getParentFile().mkdirs();
		// A file already at the original path blocks the restore, so it is never overwritten; the
		// row stays for a later try.
		if (dst.exists() || !new File(value.getAsString("prypath")).renameTo(dst)) {
			return false;
		}
		getWritableDatabase().delete(TABLES[type], "id = ?", new String[] { value.getAsString("id") });
		return true;
	}
}
