/*
 * Persists one row per app, keyed by package name plus app label, in the updateinfo table. Each
 * row holds the listing data fetched for an available update, along with the download position,
 * state and progress. Most lookups key on that pair through getFilterSql. Every write opens the
 * database through checkOpen and swallows its failures, so callers see errors only as null, false
 * or 0 results. Writes that call onChange notify the single static listener, letting a UI redraw
 * after inserts, deletes, state changes and finished downloads. Readers rebuild entities by fixed
 * column position, so the column order here is shared by all of them.
 */
package com.talvirio.guard.util.appmgr.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;

import java.util.ArrayList;
import java.util.List;

public class ApkUpadteDB extends SQLiteOpenHelper {

	/**
	 * Column order fixes the cursor indexes the readers use: appname 0, packagename 1, oldvername
	 * 2, vername 3, vercode 4, oldsize 5, size 6, icon 7, url 8, date 9, des 10, md5 11, state 12,
	 * position 13, progress 14, type 15. Numbers are bound as strings and parsed back, so a
	 * non-numeric value in column 4 or in columns 12 to 15 makes the reader that parses it return
	 * null.
	 */
	public final static String APK_UPDATEDB_ITEM = "(appname,packagename," +
			"oldvername varchar(20),vername varchar(20),vercode varchar(20)," +
			"oldsize varchar(20),size varchar(20),icon,url,date varchar(20),des,md5," +
			"state,position,progress,type)";
	
	protected final static String SQL_Create_APK_UPDATE = "CREATE TABLE " +
			"updateinfo" + APK_UPDATEDB_ITEM;

	/**
	 * Shared instance handed out by getInstance; it keeps the Context of whichever caller created
	 * it first.
	 */
	private static ApkUpadteDB mInstance = null;
	
	private Context context;
	
	public interface OnUpdateListener{
		void onAppUpdateChangeListener();
	}
	/**
	 * Only one listener is held at a time; registering replaces the previous one, and because the
	 * field is static it outlives any single instance.
	 */
	private static OnUpdateListener mListeners;

	public ApkUpadteDB(Context c) {
		super(c, "apkupdate", null, 1);
		context = c;
	}
	
	public static ApkUpadteDB getInstance(Context context){
		if(mInstance == null)
			mInstance = new ApkUpadteDB(context);
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(SQL_Create_APK_UPDATE);
	}
	
	/**
	 * Opens (or creates) the database through SQLiteOpenHelper and turns a null result into an
	 * SQLiteException, so callers can handle both failures in one catch.
	 */
	private SQLiteDatabase checkOpen(boolean writable)
			throws SQLiteException {
		SQLiteDatabase database;
		if (writable) {
			database = this.getWritableDatabase();
		} else {
			database = this.getReadableDatabase();
		}
		if (database == null) {
			throw new SQLiteException("database not opened!");
		}
		return database;
	}

	/**
	 * Applies the single-entity upsert to each element in order; a failure on one element is
	 * swallowed inside that call and does not stop the rest.
	 */
	public void insertOrUpdateInfo(List<ApkUpdateEntity> info,String tableName) {
		int len = info.size();
		for (int i = 0; i < len; i++)
			insertOrUpdateInfo(info.get(i),tableName);
	}

	/**
	 * Inserts a row when package plus name is not stored yet. If the stored version code equals
	 * the new one (or the new one is null), only listing fields are refreshed. Otherwise the whole
	 * row, including download state, is overwritten. A new row without a version code stores 0,
	 * so it reads back. Write errors are swallowed.
	 */
	public void insertOrUpdateInfo(ApkUpdateEntity info,String tableName) {
		SQLiteDatabase db;
		String sql;
		String args[];
		Log.v("adr","");
		// look up with a separate entity so the stored values do not overwrite the new ones
		ApkUpdateEntity key = new ApkUpdateEntity();
		key.setPkgname(info.getPkgname());
		key.setName(info.getName());
		ApkUpdateEntity stored = getEntity(key,tableName);
		if (stored == null) {
			sql = "insert into " + tableName + " (appname,packagename,oldvername,vername,vercode,oldsize,size," +
					"icon,url,date,des,md5,state,position,progress,type) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			args = new String[] { info.getName(), info.getPkgname(), info.oldVerName, info.getVersionname(), 
						info.getVersioncode() == null ? "0" : Long.toString(info.getVersioncode()), "", info.getSize(),  
						"", info.getDownload(), "", "", info.getApkmd5(),
						Integer.toString(info.state),
						Long.toString(info.position),Integer.toString(info.progress),Integer.toString(info.type) };
			onChange();
			try{
				db = checkOpen(true);
				db.execSQL(sql, args);
			}
			catch (Exception e) {
			}
		} 
		else {
			// update 
			if(info.getVersioncode() == null || info.getVersioncode().equals(stored.getVersioncode())){
				// Same version: only listing fields are rewritten and date and des are cleared.
				// md5, state, position, progress and type keep their stored values, so a download
				// in progress survives a fresh server listing. The last two arguments bind the
				// filter's packagename and appname.
				sql = "update " + tableName + " set "
						+ "vername=?,size=?,url=?,date=?,des=?"
						+ getFilterSql();
				args = new String[] { info.getVersionname(), 
						info.getSize(), info.getDownload(), "",
						"", info.getPkgname(),
						info.getName() };
				
				try{
					db = checkOpen(true);
					db.execSQL(sql, args);
				}
				catch (Exception e) {
				}
			}
			else{
				// A new version code resets the download state to whatever the entity carries;
				// getVersioncode is non-null here because the null case took the branch above.
				// oldsize, icon, date and des are cleared.
				sql = "update "
						+ tableName
						+ " set oldvername=?,vername=?,vercode=?,oldsize=?,size=?,icon=?,url=?,date=?,des=?,md5=?," +
						"state=?,position=?,progress=?,type=?"
						+ getFilterSql();
				args = new String[] { info.oldVerName,info.getVersionname(),Long.toString(info.getVersioncode()),
						"",info.getSize(), "",info.getDownload(),
						"","",info.getApkmd5(),Integer.toString(info.state),
						Long.toString(info.position),Integer.toString(info.progress),Integer.toString(info.type),
						info.getPkgname(),info.getName() };
				onChange();
				try{
					db = checkOpen(true);
					db.execSQL(sql, args);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fills the passed entity in place from the stored row and returns that same object, or null
	 * when no row matches or reading fails. Name, package, old version, old size and icon are not
	 * read back.
	 */
	public ApkUpdateEntity getEntity(ApkUpdateEntity c, String tableName) {
		SQLiteDatabase db;
		ApkUpdateEntity info;
		String sql;
		Cursor cursor;
		String[] args;
		try {
			db = checkOpen(true);
			info = c;
			sql = "select * from " + tableName
					+ getFilterSql();
			args = new String[] { c.getPkgname(),
					c.getName() };
			cursor = db.rawQuery(sql, args);
			if (cursor.getCount() < 1) {
				cursor.close();
				info = null;
			} else {
				cursor.moveToFirst();
				info.setVersionname(cursor.getString(3));
				// A stored vercode that is not a number throws here and, through the catch, makes
				// the whole lookup return null, which insertOrUpdateInfo then treats as a missing
				// row.
				info.setVersioncode(Long.parseLong(cursor.getString(4)));
				info.setSize(cursor.getString(6));
				info.setDownload(cursor.getString(8));
				info.setApkmd5(cursor.getString(11));
				info.state = Integer.parseInt(cursor.getString(12));
				info.position = Long.parseLong(cursor.getString(13));
				info.progress = Integer.parseInt(cursor.getString(14));
				info.type = Integer.parseInt(cursor.getString(15));
				cursor.close();
			}
		} catch (Exception err) {
			info = null;
		}
		return info;
	}
	
	/**
	 * Empties the table (which notifies once), then inserts each entity again and notifies again
	 * after the loop.
	 */
	public void deletOrUpdate(List<ApkUpdateEntity> list,String tableName){
		deleteAllInfo(tableName);
		int len = list.size();
		// The table is empty now, so each entity is inserted again; an update would match no row.
		for(int i=0;i<len;i++)
			insertOrUpdateInfo(list.get(i),tableName);
		onChange();
	}

	/**
	 * Rewrites version, size, url, md5 and state of an existing row and clears date and des; it
	 * never inserts and does not notify the listener. The entity must carry a version code, since
	 * Long.toString unboxes it and a null throws before the try.
	 */
	public void deleteOrUpdateInfo(ApkUpdateEntity info,String tableName) {
		SQLiteDatabase db;
		String sql;
		String args[];
		sql = "update " + tableName + " set vername=?,vercode=?,size=?,url=?,date=?,des=?,md5=?,state=?"
				+ getFilterSql();
		args = new String[] { info.getVersionname(), Long.toString(info.getVersioncode()),
				info.getSize(),  info.getDownload(), "", "", info.getApkmd5(),
				Integer.toString(info.state),
				info.getPkgname(), info.getName() };
		try {
			db = checkOpen(true);
			db.execSQL(sql, args);
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps only list entries that have a stored row, overwriting each kept entity's fields with
	 * the stored values. z counts removals so that i-z stays on the current element as the list
	 * shrinks. Example: with three entries where the second has no row, i=1 removes index 1, and
	 * i=2 then reads index 1, the former third entry.
	 */
	public List<ApkUpdateEntity> getAllUpdate(List<ApkUpdateEntity> list,String tableName) {
		int len = list.size(), i;
		int z = 0;
		ApkUpdateEntity info;
		for (i = 0; i < len; i++) {
			info = list.get(i-z);
			info = getEntity(info,tableName);
			if(info == null){
				list.remove(i-z);
				z++;
				continue;
			} 
		}
		return list;
	}
	
	/**
	 * Deletes the row for one package and label in updateinfo only, then notifies; failures are
	 * ignored.
	 */
	public void deleteUninstallDataInfo(String packagename,String appname){
		try {
			String sql = "delete from updateinfo" + getFilterSql();

			String[] syncValues = new String[]{packagename,appname};
			SQLiteDatabase wdb = checkOpen(true);
			wdb.execSQL(sql, syncValues);
			onChange();
		} catch (Exception e) {
			e.toString();
		}
	}	
	
	/**
	 * Deletes every row for the package, regardless of label.
	 */
	public void deleteUninstallDataInfo(String packagename){
		try {
			String sql = "delete from updateinfo where packagename=?";

			String[] syncValues = new String[]{packagename};
			SQLiteDatabase wdb = checkOpen(true);
			wdb.execSQL(sql, syncValues);
			onChange();
		} catch (Exception e) {
			e.toString();
		}
	}
	
	public void deleteDataInfo(String tableName,ApkUpdateEntity info) {
		SQLiteDatabase db;
		try {
			String sql = "delete from " + tableName + getFilterSql();
			String[] syncValues = new String[] { info.getPkgname(),
					info.getName() };
			db = checkOpen(true);
			db.execSQL(sql, syncValues);
			onChange();
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Empties the given table and notifies once on success.
	 */
	public void deleteAllInfo(String tableName) {
		SQLiteDatabase db;
		try {
			String sql = "delete from " + tableName;
			db = checkOpen(true);
			db.execSQL(sql);
			onChange();
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Binds packagename first and appname second, so every args array built with it ends with
	 * those two values in that order.
	 */
	private String getFilterSql() {
		return " where packagename=? and appname=?";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}
	
	// ---------------------------------------------------------------------------------------------------
	// start update
	
	/**
	 * Download states stored in the state column.
	 */
	public static class MultiDownLoadDBState {
		public static final int START = 1;
		public static final int RUNNING = 2;
		public static final int PAUSE = 3;
		public static final int FINISH = 4;
		public static final int ERROR = 5;
		public static final int DELAY = 6;
	}
	
	/**
	 * True only when a row exists and its state is RUNNING or PAUSE; no row, a non-numeric state
	 * or any error gives false.
	 */
	public boolean haveMultiDownLoadRecord(String pkgname,String appname){
		try {
			SQLiteDatabase db = checkOpen(true);
			String sql = "select * from updateinfo" + getFilterSql();
			String[] params = new String[]{pkgname,appname};

			Cursor c = db.rawQuery(sql, params);
			if (c.getCount() < 1) {
				c.close();
				return false;
			} else {
				c.moveToFirst();
				String state = c.getString(12);
				c.close();
				return isBelongDownload(Integer.parseInt(state));
			}
		} catch (Exception err) {
			return false;
		}
	}
	
	/**
	 * Builds a new entity from the stored row instead of filling a caller's object; name and
	 * package stay unset on the result.
	 */
	public ApkUpdateEntity getEntity(String pkgname, String appname) {
		SQLiteDatabase db;
		ApkUpdateEntity info;
		String sql;
		Cursor cursor;
		String[] args;
		try {
			db = checkOpen(true);
			sql = "select * from updateinfo"
					+ getFilterSql();
			args = new String[] { pkgname,
					appname };
			cursor = db.rawQuery(sql, args);
			if (cursor.getCount() < 1) {
				cursor.close();
				info = null;
			} else {
				cursor.moveToFirst();
				info = new ApkUpdateEntity();
				info.setVersionname(cursor.getString(3));
				info.setVersioncode(Long.parseLong(cursor.getString(4)));
				info.setSize(cursor.getString(6));
				info.setDownload(cursor.getString(8));
				info.setApkmd5(cursor.getString(11));
				info.state = Integer.parseInt(cursor.getString(12));
				info.position = Long.parseLong(cursor.getString(13));
				info.progress = Integer.parseInt(cursor.getString(14));
				info.type = Integer.parseInt(cursor.getString(15));
				cursor.close();
			}
		} catch (Exception err) {
			info = null;
		}
		return info;
	}
	
	private boolean isBelongDownload(int state){
		return state == MultiDownLoadDBState.RUNNING 
				|| state == MultiDownLoadDBState.PAUSE;
	}

	/**
	 * Returns null rather than an empty list when the table has no rows or any row fails to parse,
	 * so one bad row discards the whole result. Columns 7, 9 and 10 are not read, and icon stays
	 * null.
	 */
	public ArrayList<ApkUpdateEntity> getAllUpdate(){

		ArrayList<ApkUpdateEntity> appVector;
		try {
			SQLiteDatabase db = checkOpen(false);
			String sql = "select * from updateinfo";

			Cursor c = db.rawQuery(sql, null);

			if (c.getCount() < 1) {
				c.close();
				appVector = null;
			} else {
				c.moveToFirst();
				int len = c.getCount();
				appVector = new ArrayList<ApkUpdateEntity>();
				ApkUpdateEntity info;
				// Bounded by both the row count and isAfterLast, so the loop stops at whichever
				// end comes first.
				for (int i = 0; i < len && !c.isAfterLast(); i++) {
					
					info = new ApkUpdateEntity();
					info.setName(c.getString(0));
					info.setPkgname(c.getString(1));
					info.oldVerName = c.getString(2);
					info.setVersionname(c.getString(3));
					info.setVersioncode(Long.parseLong(c.getString(4)));
					info.oldsize = c.getString(5);
					info.setSize(c.getString(6));
					info.setDownload(c.getString(8));
					info.setApkmd5(c.getString(11));
					info.state = Integer.parseInt(c.getString(12));
					info.position = Long.parseLong(c.getString(13));
					info.progress = Integer.parseInt(c.getString(14));
					info.type = Integer.parseInt(c.getString(15));
					appVector.add(info);
					c.moveToNext();
				}
				c.close();
			}
		} catch (Exception e) {
			appVector = null;
		}
		return appVector;
	
	}
	
	/**
	 * Matches on package alone and uses the first row returned, filling only state, position,
	 * progress and md5.
	 */
	public ApkUpdateEntity getEntity(String pkgname) {
		SQLiteDatabase db;
		ApkUpdateEntity info = null;
		String sql;
		Cursor cursor;
		String[] args;
		try {
			db = checkOpen(true);
			sql = "select * from updateinfo where packagename=?";
				
			args = new String[] { pkgname };
			cursor = db.rawQuery(sql, args);
			if (cursor.getCount() < 1) {
				cursor.close();
				info = null;
			} else {
				cursor.moveToFirst();
				info = new ApkUpdateEntity();
				info.state = Integer.parseInt(cursor.getString(12));
				info.position = Long.parseLong(cursor.getString(13));
				info.progress = Integer.parseInt(cursor.getString(14));
				info.setApkmd5(cursor.getString(11));
				cursor.close();
			}
		} catch (Exception err) {
			info = null;
		}
		return info;
	}
	
	/**
	 * Touches only state and progress, leaving position as stored, and notifies after every
	 * successful write.
	 */
	public void updateState(String pkgname, String appname, int state,int progress) {
		String args[];
		args = new String[] { Integer.toString(state), Integer.toString(progress),
				pkgname, appname };
		String sql = "update updateinfo set state=?,progress=?"
				+ getFilterSql();
		SQLiteDatabase db;
		try {
			db = checkOpen(true);
			db.execSQL(sql, args);
			onChange();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The listener is notified only when the new state is FINISH, so RUNNING or PAUSE progress
	 * writes do not trigger it.
	 */
	public void updateDownload(String pkgname, String appname, long pos,int progress,int state) {
		String args[];
		args = new String[] { Long.toString(pos), Integer.toString(progress)
				, Integer.toString(state), pkgname, appname };
		String sql = "update updateinfo set position=?,progress=?,state=?"
				+ getFilterSql();
		SQLiteDatabase db;
		try {
			db = checkOpen(true);
			db.execSQL(sql, args);
			if(state == MultiDownLoadDBState.FINISH)
				onChange(); //重新绘制界面显示
			
		} catch (Exception e) {
			e.toString();
		}
	}
	
	/**
	 * Counts all rows by loading them with select *; any failure yields 0.
	 */
	public int getCount(){
		try {
			SQLiteDatabase db = checkOpen(false);
			String sql = "select * from updateinfo";

			Cursor c = db.rawQuery(sql, null);
			
			int len = 0;
			if(c != null){
				len = c.getCount();
			}
			c.close();
			return len;
		}catch (Exception e) {
			e.toString();
			return 0;
		}
	
	}
	
	/**
	 * Starts from the count-formatted string and replaces it with the no-updates string when the
	 * count is 0.
	 */
	public String getCountString(){
		int len = getCount();
		
		String content = DataMethod.getString(context, 
				R.string.appmgr_update_detail, getCount());
		if(len == 0){
			content = DataMethod.getString(context, 
					R.string.appmgr_update_detail_none);
		}
		
		return content;
	}
	
	/***** for muti-downloader listener *****/
	public static void registerUpdateListener(OnUpdateListener lis) {
		mListeners = lis;
	}

	public static void unregisterUpdateListener() {
		mListeners = null;
	}
	
	/**
	 * Calls the listener on the caller's thread, which is a background thread when the write comes
	 * from ApkUpdateList's update check.
	 */
	private void onChange(){
		if(mListeners != null){
			mListeners.onAppUpdateChangeListener();
		}
	}
	
}
